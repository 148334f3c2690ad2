package com.bellazo.android.commons.utils;

import java.util.regex.Pattern;

public class Text {
	
	/**
	 * A negated class: each character outside the allowed set is one match, so "a/b" becomes
	 * "a_b".
	 */
	protected static final String API_ILLEGAL_CHARS = "[^-_~!',:;\"\\*\\(\\)\\?\\.\\s\\$A-Za-z0-9]";
	protected static Pattern sApiPattern = Pattern.compile(API_ILLEGAL_CHARS);

	/**
	 * Conforms a name to the characters the API accepts before calling the API.
	 * Every character other than a-z, A-Z, 0-9, whitespace and !',:;"*()?.$_-~
	 * is replaced with an underscore.
	 * @param input
	 * @return the cleaned text
	 */
	public static String apiClean(String input) {
		return sApiPattern.matcher(input).replaceAll("_");
	}
	
}
