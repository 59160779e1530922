/*
 * Formats a count of seconds as hours, minutes and seconds, each padded to two digits, with a day
 * count in front only when it is nonzero.
 */
package com.zaldarel.client.android.storage;

public class TimeFormatter {

	/**
	 * For example, 90061 seconds is 25 whole hours, which gives 1 day and 1 hour, so the result is
	 * 1:01:01:01.
	 */
	public static String formatDuration(final int duration) {
		int seconds = (int)(duration % 60);
		int minutes = (int)((duration / 60) % 60);
		int hours = (int)(duration / 3600) % 24; //excluding days
		int days = (int)(duration / 3600) / 24;
		String s = "";
		if (days > 0) s += days+":";
		s += ((hours < 10) ? "0" : "")+hours+":";
		s += ((minutes < 10) ? "0" : "")+minutes+":"; 
		s += ((seconds < 10) ? "0" : "")+seconds;
		return s;
	}//formatDuration
	
}//TimeFormatter
