package com.beldelia.common.host;

/**
 * A Windows event of a failed scheduled task, as reported by the probe (scheduledtasks events).
 */
public class SRWinEvent {
	/** rid: event record id. */
	public long recordID = 0;
	/** tm: epoch milliseconds. */
	public long time = 0;
	/** tn */
	public String taskName = "";
	/** eid */
	public long eventID = 0;
	/** cat */
	public String category = "";
}
