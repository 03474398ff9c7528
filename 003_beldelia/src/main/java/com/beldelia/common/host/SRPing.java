package com.beldelia.common.host;

/**
 * A ping result that a host's probe reports for one of its ping targets (reply "pings").
 */
public class SRPing {
	/** Target id. */
	public long id = 0;
	/** p: last round-trip time reported by the probe. */
	public int ping = 0;
}
