package com.beldelia.server.statics;

/**
 * All values are milliseconds. They are volatile so a change made at run time is seen by the
 * threads that read them.
 */
public class Timeouts {

	public static volatile int HOST_PING = 5*1000;
	public static volatile int SAP_WS_CONNECTION = 30*1000;
	public static volatile int SAP_WS_READ = 30*1000;
	public static volatile int DATABASE_PORT_CHECK = 30*1000;
	public static volatile int HOST_PORT_CHECK = 30*1000;
	
	/**
	 * 5*60*1000 = 300000 ms, which is five minutes.
	 */
	public static volatile int probeRequestQueueLifespan = 5*60*1000;
	public static volatile int probeRequestTimeout = 60*1000;
	/**
	 * A probe hello whose request time is further than this from the server's clock is refused.
	 */
	public static volatile int probeHelloTimeSkew = 5*60*1000;

	public static volatile int RFCRequestTimeout = 30*1000;
	public static volatile int HTTPRequestTimeout = 40*1000;

}
