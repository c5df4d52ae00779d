package com.framework.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public class RegUtil {

	/**
	 * The first part of text that regex matches, or null when nothing matches.
	 */
	public static String regStr(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		return matcher.find() ? matcher.group() : null;
	}
}
