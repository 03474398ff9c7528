/*
 * Holds one SAP system report's identity, period, status and error texts. Setting the period also
 * derives a display month and a numeric period. fileName gives a default PDF name built from the
 * system id, code and period until one is set explicitly.
 */
package com.beldelia.server.sap.report;

import com.beldelia.common.utils.Utils;

public class SAPSystemReport {

	public long			id,sid;
	public String		scode="",sname="";
	private String		period;
	private String		month="";
	public String		mailErrors="";
	public String		errors="";
	private String		fileName="";
	public String		status="";
	public long			periodLong=0;
	
	public String period() {
		return period;
	}
	
	public void period(String p) {
		// The period is split on "-". For "12-34", month becomes "12 34" and periodLong becomes
		// 1234. A value without "-" becomes month as given and leaves periodLong unchanged. A null
		// or blank value resets all three to empty or zero.
		this.period=p;
		if (period==null || period.isBlank()) {
			period="";
			month="";
			periodLong=0;
			return ;
		}
		String[] s=period.split("-");
		if (s.length<2) {month=period;return;}
		month=s[0]+" "+s[1];
		periodLong=Utils.toLong(s[0]+s[1]);
	}
	
	public String fileName() {
		// A blank stored name falls back to the generated one, so setting an empty name restores
		// the default.
		if (fileName.isBlank()) return "SAPSystemReport_"+sid+"_"+scode+"_"+period+".pdf";
		return fileName;
	}
	
	public void fileName(String s) {
		this.fileName=s;
	}
	
	public String month() {
		return month;
	}
	
	
	
}
