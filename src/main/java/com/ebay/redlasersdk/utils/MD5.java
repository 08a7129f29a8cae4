/*
 * Converts bytes to lowercase hex, two characters per byte with the high nibble first, and uses
 * that to render the MD5 digest of a string's UTF-8 bytes.
 */
package com.ebay.redlasersdk.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 { 
	
	private static final byte[] HEXES = "0123456789abcdef".getBytes();
	
	private static String calculateChecksum(String str)
	{
		String checksumString = "";
		try 
		{
			byte[] checksumBytes = null;
			MessageDigest mdEnc;
			mdEnc = MessageDigest.getInstance("MD5");
			checksumBytes = mdEnc.digest(str.getBytes("UTF-8"));
			checksumString = toHexString(checksumBytes);
		} 
		catch (NoSuchAlgorithmException e)
		{
			// should never go here
		}
		catch (UnsupportedEncodingException uee)
		{
			// should never go here
		}
		// This is an empty string if either exception was caught.
		return checksumString;
	}

	public static String toHexString( byte[] raw )
	{
	    if( raw == null )
	    {
	      return null;
	    }

	    final StringBuilder hex = new StringBuilder( 2 * raw.length );
	    for( final byte b : raw )
	    {
	    	// Masking before the shift keeps a negative byte's sign bits out. For example, (byte)
	    	// 0xA7 gives "a7".
	    	hex.append((char) HEXES[(b & 0xF0) >> 4]).append((char) HEXES[b & 0x0F]);
	    }

	    return hex.toString();
	}
}
