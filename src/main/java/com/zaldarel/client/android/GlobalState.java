/*
 * Static, unsynchronized values that any code in the app can read and write for the life of the
 * process.
 */
package com.zaldarel.client.android;

public class GlobalState {
	
	public static String clientId = null;
	public static boolean isTablet = false;
	
}//GlobalState
