package com.zaldarel.client.android.storage;

/*
 * 
 * Type of the message for info output toast
 * 
 */
public enum MessageType {

	/**
	 * Picks the toast background in BaseActivity.
	 */
	info, warning, error
	
}//MessageType
