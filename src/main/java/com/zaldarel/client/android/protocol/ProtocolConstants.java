package com.zaldarel.client.android.protocol;

/**
 * protocolVersion is not final, so any code can change it at runtime.
 */
public class ProtocolConstants {

	/**
	 * Version of the protocol
	 */
	public static byte protocolVersion = 1;
	
}//ProtocolConstants
