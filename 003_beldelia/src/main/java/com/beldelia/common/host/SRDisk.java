package com.beldelia.common.host;

/**
 * A physical disk of a host as reported by its probe ("disks" of the stores|disks reply). The
 * counters are cumulative since the host started.
 */
public class SRDisk {
	/** Probe's id of the disk (hash). */
	public String hash = "";
	/** nm */
	public String name = "";
	/** md */
	public String model = "";
	/** sr */
	public String serial = "";
	/** sz, bytes */
	public long size = 0;
	/** ql */
	public long queueLength = 0;
	/** rd: read operations */
	public long reads = 0;
	/** rb */
	public long readBytes = 0;
	/** wr: write operations */
	public long writes = 0;
	/** wb */
	public long writeBytes = 0;
	/** Time of the reply that last reported the disk. */
	public long updated = 0;
}
