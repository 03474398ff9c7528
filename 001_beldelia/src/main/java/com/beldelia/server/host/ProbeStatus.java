/*
 * Byte codes for a probe's unavailable, connected or disconnected state.
 */
package com.beldelia.server.host;

public class ProbeStatus 
{
	public static final byte UNAVAILABLE=0;
	public static final byte CONNECTED=1;
	public static final byte DISCONNECTED=2;
}
