/*
 * Plain holder of memory figures for one name and job.
 */
package com.beldelia.common.sap.rfc;

public class SRSAPMemory {

	public String name = "";
	public String job = "";
	public long steps = 0;
	public long total = 0;
	public long ext = 0;
	public long max = 0;
	public long averageTotal = 0;
	
}
