/*
 * Strips a set of leading characters; null text gives "", and an empty chars string leaves the
 * text unchanged.
 */
package com.beldelia.common.utils;

public class StringUtils {

	/** Removes leading characters that appear in chars, for example ltrim("\\\\a\\b", "\\") gives "a\\b". */
	public static String ltrim(String text, String chars) {
		if (text == null) return "";
		int i = 0;
		while (i < text.length() && chars.indexOf(text.charAt(i)) >= 0) i++;
		return text.substring(i);
	}
}
