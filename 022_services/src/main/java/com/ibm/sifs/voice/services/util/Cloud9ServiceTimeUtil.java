/*
 * Converts the gap between two nanosecond readings to milliseconds, for example 2,500,000 ns gives
 * 2.5.
 */
package com.ibm.sifs.voice.services.util;

public class Cloud9ServiceTimeUtil {

	private static final double convertNanoToMilli = 1_000_000.0;

	public static double convertNanoToMillSecs(long starttime, long endtime) {
		return (endtime - starttime) / convertNanoToMilli;
	}
}
