/*
 * Static string helpers: a formatter with a fixed decimal point, HTML entity decoding through a
 * fixed table plus small numeric references, truncation with an ellipsis, cookie value lookup and
 * an e-mail nickname. The entity table is filled once in a static initializer and only read
 * afterwards. The text helpers accept null text, returning null or false.
 */
package com.garnelix.shoppingaio.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class StringUtils {

	private StringUtils() {

	}

	public static DecimalFormat getDecimalFormat(String pattern) {
		// Only the decimal separator is forced to '.', so with pattern "0.00" the value 3.5 prints
		// "3.50" even where the locale uses a comma; grouping and other symbols stay those of the
		// default locale.
		DecimalFormat f = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormatSymbols dfs = f.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		return new DecimalFormat(pattern, dfs);
	}

	// HTML entities and their replacements
	private static HashMap<String, String> htmlEntities;

	static {
		// Keys include the '&' and ';' and match case-sensitively, so "&LT;" is not decoded.
		htmlEntities = new HashMap<String, String>();
		htmlEntities.put("&lt;", "<");
		htmlEntities.put("&gt;", ">");
		htmlEntities.put("&amp;", "&");
		htmlEntities.put("&quot;", "\"");
		htmlEntities.put("&agrave;", "\u00e0");
		htmlEntities.put("&Agrave;", "\u00c0");
		htmlEntities.put("&acirc;", "\u00e2");
		htmlEntities.put("&auml;", "\u00e4");
		htmlEntities.put("&Auml;", "\u00c4");
		htmlEntities.put("&Acirc;", "\u00c2");
		htmlEntities.put("&aring;", "\u00e5");
		htmlEntities.put("&Aring;", "\u00c5");
		htmlEntities.put("&aelig;", "\u00e6");
		htmlEntities.put("&AElig;", "\u00c6");
		htmlEntities.put("&ccedil;", "\u00e7");
		htmlEntities.put("&Ccedil;", "\u00c7");
		htmlEntities.put("&eacute;", "\u00e9");
		htmlEntities.put("&Eacute;", "\u00c9");
		htmlEntities.put("&egrave;", "\u00e8");
		htmlEntities.put("&Egrave;", "\u00c8");
		htmlEntities.put("&ecirc;", "\u00ea");
		htmlEntities.put("&Ecirc;", "\u00ca");
		htmlEntities.put("&euml;", "\u00eb");
		htmlEntities.put("&Euml;", "\u00cb");
		htmlEntities.put("&iuml;", "\u00ef");
		htmlEntities.put("&Iuml;", "\u00cf");
		htmlEntities.put("&ocirc;", "\u00f4");
		htmlEntities.put("&Ocirc;", "\u00d4");
		htmlEntities.put("&ouml;", "\u00f6");
		htmlEntities.put("&Ouml;", "\u00d6");
		htmlEntities.put("&oslash;", "\u00f8");
		htmlEntities.put("&Oslash;", "\u00d8");
		htmlEntities.put("&szlig;", "\u00df");
		htmlEntities.put("&ugrave;", "\u00f9");
		htmlEntities.put("&Ugrave;", "\u00d9");
		htmlEntities.put("&ucirc;", "\u00fb");
		htmlEntities.put("&Ucirc;", "\u00db");
		htmlEntities.put("&uuml;", "\u00fc");
		htmlEntities.put("&Uuml;", "\u00dc");
		htmlEntities.put("&nbsp;", " ");
		htmlEntities.put("&copy;", "\u00a9");
		htmlEntities.put("&apos;", "\'");
		htmlEntities.put("&reg;", "\u00ae");
		htmlEntities.put("&euro;", "\u20ac");
	}

	public static final String unescapeHTML(String source) {
		// Two passes decode double-escaped text. "&amp;lt;" becomes "&lt;" in the first pass and
		// "<" in the second.
		return unescapeHTML(unescapeHTML(source, 0), 0);
	}

	private static final String unescapeHTML(String source, int start) {
		if (source == null) {
			return null;
		}
		// Decodes the first entity at or after start, then recurses past it; recursion depth grows
		// by one per decoded entity.
		int i = source.indexOf("&", start);

		if (i > -1) {
			int j = source.indexOf(";", i);

			// The candidate runs to the first ';' after the '&'; if it is not known, the whole
			// string is returned, so in "a & b &lt;" the candidate "& b &lt;" matches nothing and
			// "&lt;" stays encoded.
			if (j > i) {
				String entityToLookFor = source.substring(i, j + 1);
				String value = htmlEntities.get(entityToLookFor);
				if (value == null) {
					if (entityToLookFor.matches("^&#[0-9]+;$")) {
						String tempValue = entityToLookFor.substring(2, entityToLookFor.length() - 1);
						try {
							long longValue = Long.parseLong(tempValue);
							// Numeric references are decoded only below 255, e.g. "&#65;" becomes
							// "A". Larger numbers stop the scan like unknown entities.
							if (longValue < 255) {
								value = "" + ((char) longValue);
							}
						} catch (Exception e) {/* Ignore */
						}
					}
				}
				if (value != null) {
					// Resuming at i + 1 skips the inserted character, so an '&' produced from
					// "&amp;" is not decoded again in the same pass.
					return unescapeHTML(new StringBuffer().append(source.substring(0, i)).append(value).append(source.substring(j + 1)).toString(), i + 1);
				}
			}
		}

		return source;
	}

	public static boolean isNotEmpty(String data) {
		return data != null && data.trim().length() > 0;
	}

	public static String trimToSize(String data, int length) {
		if (isNotEmpty(data) && data.length() > length) {
			// Keeps length - 3 characters plus "...", so "Hello world" with length 8 gives
			// "Hello..."; a length below 3 gives "...", and blank text is returned unchanged.
			return data.substring(0, Math.max(0, length - 3)) + "...";
		}
		return data;
	}

	public static String unescapeUrl(String value) {
		// Only "&amp;" is replaced; other entities stay.
		return value != null ? value.replace("&amp;", "&") : value;
	}

	public static String readCookieValue(String cookie, String valueName) {
		String ret = null;
		if (cookie != null) {
			// Only a whole cookie name counts, so "id" does not match inside "userid=5".
			int start = ("; " + cookie).indexOf("; " + valueName + "=");
			if (start >= 0) {
				// Skips the name plus its "=".
				start += valueName.length() + 1;
				// start indexes cookie: the added "; " prefix cancels the matched "; ", so for
				// "a=1; id=42" and "id" the match is at 5, start becomes 8 and the value is "42".
				int end = cookie.indexOf(';', start);

				// indexOf returns -1 for the last cookie, so the value then runs to the end.
				if (end < start) {
					end = cookie.length();
				}

				ret = cookie.substring(start, end);
			}
		}
		return ret;
	}

	/**
	 * Returns the part of the e-mail before "@" as nick name
	 * 
	 * @param email
	 * @return
	 */
	public static String getNickName(String email) {
		if (email == null) {
			return null;
		}
		int pos = email.indexOf("@");
		// Cuts at the first '@'; text without one is returned whole.
		return pos != -1 ? email.substring(0, pos) : email;
	}
}
