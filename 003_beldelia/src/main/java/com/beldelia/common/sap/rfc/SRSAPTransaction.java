/*
 * Holds per-transaction timing figures and derives code, job, type and a combined key from one
 * fixed-column text line.
 */
package com.beldelia.common.sap.rfc;

public class SRSAPTransaction {
	public String tcode = "";
	public String job = "";
	public String key = "";
	public String type = "";
	public String user = "";	
	public int steps = 0;		
	public long responseTime =0;
	public long processingTime = 0;
	public long cpuTime = 0;
	public long dbTime = 0;
	public long averageResponseTime = 0;
	public long averageCPUTime = 0;
	public long averageDBTime = 0;	
	
	
	public SRSAPTransaction() {
		
	}
	
	/**
	 * Uses the same layout as the workload parser: 0–40 code, 40–72 job, 72 on type. Lines of 72
	 * characters or fewer leave job and type unchanged.
	 */
	public void parse(String s) {
		if (s.length() > 71) {
			this.tcode = s.substring(0, 40).trim();
			this.job = s.substring(40,72).trim();
			this.type = s.substring(72).trim();			
		} else if (s.length() > 40)	this.tcode = s.substring(0,40).trim();
		else this.tcode = s;
		
		// The key joins code and job with no separator, for example "AB" and "C" give "ABC". It is
		// rebuilt on every call, even when job was left unchanged.
		this.key = this.tcode+this.job;
	}
}
