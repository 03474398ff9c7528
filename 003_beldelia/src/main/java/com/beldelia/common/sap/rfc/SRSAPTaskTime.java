/*
 * Plain holder of timing and volume figures for one task type and period.
 */
package com.beldelia.common.sap.rfc;

public class SRSAPTaskTime {

	public String taskName = "";
	public String time = "";
	public long steps = 0;
	public long responseTime = 0;
	public long processingTime = 0;
	public long cpuTime = 0;
	public long DBTime = 0;
	public long rfcTime = 0;
	public long bytes = 0;
	public long waitTime = 0;
	public long averageResponseTime = 0;
	
}
