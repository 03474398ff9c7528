package com.beldelia.server.database;

/**
 * HANA resource figures read from M_SERVICE_STATISTICS. Memory in bytes, CPU in percent.
 */
public class HanaMemory extends SRMemory
{
	/** Physical memory of the hosts. */
	public volatile long host = 0;
	/** Memory used on the hosts. */
	public volatile long total = 0;
	/** Physical memory of all HANA service processes. */
	public volatile long process = 0;
	/** Process memory minus that of the system database on the same host (tenants only). */
	public volatile long processNonShared = 0;
	/** CPU of the HANA services. */
	public volatile int cpu = 0;
	/** CPU of the whole host. */
	public volatile int cpuTotal = 0;
}
