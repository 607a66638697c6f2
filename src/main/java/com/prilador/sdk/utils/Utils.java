/*
 * True for null or zero length; whitespace alone counts as non-empty.
 */
package com.prilador.sdk.utils;

public class Utils {

	public static boolean stringIsEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
