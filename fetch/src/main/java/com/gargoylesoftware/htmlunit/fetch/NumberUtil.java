/*
 * Number helpers that tolerate null and treat null or empty input as zero.
 */
package com.gargoylesoftware.htmlunit.fetch;

public class NumberUtil {
	
	
	/**
	 * Compares the int value, so fractions are truncated: isZero(0.9) is true.
	 */
	public static boolean isZero(Number number) {
		return number==null||number.intValue()==0;
	}
	
	
	public static double doubleValue(Number number) {
		if (number==null)
			return 0;
		return Double.valueOf(number.doubleValue());
	}
	
	/**
	 * Null or empty text gives 0; any other text that is not a number throws
	 * NumberFormatException.
	 */
	public static double doubleValue(String d) {
		if (d==null||"".equals(d))
			return 0;
		return Double.parseDouble(d);
	}

	
	public static int  intValue(Number number) {
		return number==null?0:number.intValue();
	}
	
	
	public static int intValue(String i) {
		if (i==null||"".equals(i))
			return 0;
		return Integer.parseInt(i);
	}
	
	
	/**
	 * Compares as doubles, so equals(1, 1.0) is true; two nulls count as equal.
	 */
	public static boolean equals(Number a,Number b) {
		if (a==null&&b==null)
			return true;
		if (a==null||b==null)
			return false;
		return a.doubleValue()==b.doubleValue();
	}

}
