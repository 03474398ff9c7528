/*
 * Holds one process's values from a probe reply. Only the process id is final; the other fields
 * are public and can be overwritten when a later reply reports the same process, with lastUpdate
 * recording that reply's time.
 */
package com.beldelia.common.host;

/**
 * A process of a host as reported by its probe (processinfo reply).
 */
public class SRProcess {
	/** id: process id. */
	public final int id;
	/** n */
	public String name = "";
	/** pid: parent process id. */
	public int parentID = 0;
	/** m: memory, bytes. */
	public long memory = 0;
	/** v: virtual memory / swap, bytes. */
	public long swap = 0;
	/** s: state text; containing RUNNING means active. */
	public String status = "";
	/** tc: thread count. */
	public int threads = 0;
	/** u */
	public String user = "";
	/** cpu: percent. */
	public double cpu = 0;
	/** ut: up time. */
	public long uptime = 0;
	/** Time of the reply that last reported the process. */
	public long lastUpdate = 0;

	public SRProcess(int id) {
		this.id = id;
	}
}
