/*
 * Fills the transaction code, report and type from one fixed-column text line.
 */
package com.beldelia.common.sap.rfc;

public class SAPWorkloadUserTransaction {
	public String tcode = "";
	public String report = "";
	public String type = "";
	public String user = "";	
	public long steps = 0;		
	public long responseTime =0;
	public long processTime =0;
	public long cpuTime = 0;
	
	public SAPWorkloadUserTransaction() {
		
	}
	
	/**
	 * Columns are 0–40 code, 40–72 report, 72 on type. A line of 41–71 characters yields only the
	 * trimmed code; 40 or fewer is kept whole and untrimmed. A line of exactly 72 characters gives
	 * an empty type.
	 */
	public void parse(String s) {
		if (s.length() > 71) {
			this.tcode = s.substring(0, 40).trim();
			this.report = s.substring(40,72).trim();
			this.type = s.substring(72).trim();
		} else if (s.length() > 40)	this.tcode = s.substring(0,40).trim();
		else this.tcode = s;
	}
}
