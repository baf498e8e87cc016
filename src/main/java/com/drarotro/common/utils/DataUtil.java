/*
 * Each run of characters outside A-Z, a-z and 0-9 becomes one replacement: "a--b c" with "_" gives
 * "a_b_c", and null gives "".
 */
package com.drarotro.common.utils;

/** Text helpers. */
public final class DataUtil {

	public static String replaceAllNonAlphanum(String text, String replacement) {
		return text == null ? "" : text.replaceAll("[^A-Za-z0-9]+", replacement);
	}
}
