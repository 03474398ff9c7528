package com.beldelia.server.host;

/**
 * One CPU/memory sample of a host. Percentages; time is epoch milliseconds. The averages are
 * filled only for the short (in-memory) history.
 */
public class CPUMemoryHistory
{
	public long time = 0;
	public double cpu = 0.0;
	public double memory = 0.0;
	public double swap = 0.0;
	public double virtual = 0.0;
	public double cpu5Min = 0.0;
	public double cpu1Hour = 0.0;
	public double memory5Min = 0.0;
	public double memory1Hour = 0.0;
}
