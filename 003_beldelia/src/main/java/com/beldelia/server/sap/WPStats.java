/*
 * One work-process sample: per-type totals, busy counts, utilization percents and alert levels,
 * each array indexed by the WPType constants 0 to 6.
 */
package com.beldelia.server.sap;

public class WPStats {

	public long time=0;
    public byte[] utilization = new byte[7];
	public int[] total = new int[7];
	public int[] busy = new int[7];
	public int[] alerts = new int[7];

	public WPStats(long time)
	{
		this.time=time;
	}

	public WPStats copyUtilizationFrom(WPStats wp)
	{
		for (int i = 0; i < utilization.length; i++)
			utilization[i]=wp.utilization[i];

		return this;
	}

}
