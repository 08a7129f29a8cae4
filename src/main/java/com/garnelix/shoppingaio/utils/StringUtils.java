package com.garnelix.shoppingaio.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class StringUtils {

	private StringUtils() {

	}

	public static DecimalFormat getDecimalFormat(String pattern) {
		// Starts from the default locale's symbols but forces '.' as the decimal separator, so
		// 1234.5 with "0.00" gives "1234.50" in every locale. The grouping separator still follows
		// the locale.
		DecimalFormat f = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormatSymbols dfs = f.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat(pattern, dfs);
		return df;
	}

	// HTML entities and their replacements
	private static HashMap<String, String> htmlEntities;

	static {
		htmlEntities = new HashMap<String, String>();
		htmlEntities.put("&lt;", "<");
		htmlEntities.put("&gt;", ">");
		htmlEntities.put("&amp;", "&");
		htmlEntities.put("&quot;", "\"");
		htmlEntities.put("&agrave;", "\u221a\u2020");
		htmlEntities.put("&Agrave;", "\u221a\u0410");
		htmlEntities.put("&acirc;", "\u221a\u00a2");
		htmlEntities.put("&auml;", "\u221a\u00a7");
		htmlEntities.put("&Auml;", "\u221a\u0414");
		htmlEntities.put("&Acirc;", "\u221a\u0412");
		htmlEntities.put("&aring;", "\u221a\u2022");
		htmlEntities.put("&Aring;", "\u221a\u0415");
		htmlEntities.put("&aelig;", "\u221a\u00b6");
		htmlEntities.put("&AElig;", "\u221a\u0416");
		htmlEntities.put("&ccedil;", "\u221a\u0406");
		htmlEntities.put("&Ccedil;", "\u221a\u0417");
		htmlEntities.put("&eacute;", "\u221a\u00a9");
		htmlEntities.put("&Eacute;", "\u221a\u0419");
		htmlEntities.put("&egrave;", "\u221a\u00ae");
		htmlEntities.put("&Egrave;", "\u221a\u0418");
		htmlEntities.put("&ecirc;", "\u221a\u2122");
		htmlEntities.put("&Ecirc;", "\u221a\u041a");
		htmlEntities.put("&euml;", "\u221a\u0402");
		htmlEntities.put("&Euml;", "\u221a\u041b");
		htmlEntities.put("&iuml;", "\u221a\u0453");
		htmlEntities.put("&Iuml;", "\u221a\u041f");
		htmlEntities.put("&ocirc;", "\u221a\u0456");
		htmlEntities.put("&Ocirc;", "\u221a\u0424");
		htmlEntities.put("&ouml;", "\u221a\u2202");
		htmlEntities.put("&Ouml;", "\u221a\u0426");
		htmlEntities.put("&oslash;", "\u221a\u0404");
		htmlEntities.put("&Oslash;", "\u221a\u0428");
		htmlEntities.put("&szlig;", "\u221a\u042f");
		htmlEntities.put("&ugrave;", "\u221a\u0454");
		htmlEntities.put("&Ugrave;", "\u221a\u0429");
		htmlEntities.put("&ucirc;", "\u221a\u0457");
		htmlEntities.put("&Ucirc;", "\u221a\u042b");
		htmlEntities.put("&uuml;", "\u221a\u0409");
		htmlEntities.put("&Uuml;", "\u221a\u042c");
		htmlEntities.put("&nbsp;", " ");
		htmlEntities.put("&copy;", "\u00a9");
		htmlEntities.put("&apos;", "\'");
		htmlEntities.put("&reg;", "\u00ae");
		htmlEntities.put("&euro;", "\u20a0");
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
		// Each replacement adds one recursive call, so the stack depth grows with the number of
		// entities replaced.
		int i = source.indexOf("&", start);

		if (i > -1) {
			int j = source.indexOf(";", i);

			// An "&" with no later ";", or an unknown entity, stops the scan. The rest of the
			// string is returned unchanged, including any valid entities after it.
			if (j > i) {
				String entityToLookFor = source.substring(i, j + 1);
				String value = (String) htmlEntities.get(entityToLookFor);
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
					// Resuming at i + 1 skips the inserted character, so a decoded "&" is not
					// rescanned in the same pass.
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
		// Blank strings are returned untouched, even when longer than length.
		if (isNotEmpty(data) && data.length() > length) {
			// The result is exactly length characters including "...", so trimToSize("abcdefgh",
			// 6) gives "abc...". A length below 3 gives just "...", which is longer than length.
			return data.substring(0, Math.max(0, length - 3)) + "...";
		}
		return data;
	}

	public static String unescapeUrl(String value) {
		return value != null ? value.replace("&amp;", "&") : value;
	}

	public static String readCookieValue(String cookie, String valueName) {
		String ret = null;
		if (cookie != null) {
			int start = cookie.indexOf(valueName);
			if (start >= 0) {
				// Skips the name plus one separator character. The first match anywhere counts, so
				// "id" also matches inside "userid=5" and yields "5".
				start += valueName.length() + 1;
				int end = cookie.indexOf(';', start);

				// With no ";" after the value, the value runs to the end of the cookie.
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
		// Without an "@", the whole string is returned.
		return pos != -1 ? email.substring(0, pos) : email;
	}
}
