/*
 * Byte codes for the state of an RFC connection.
 */
package com.beldelia.common.sap.rfc;

public class SAPRFCConnectionStatus
{
	public static final byte 
		UNKNOWN = 0,
		CONNECTED = 1,
		INCORRECT_PASSWORD = 2,
		DISCONNECTED = 2;
		
}
