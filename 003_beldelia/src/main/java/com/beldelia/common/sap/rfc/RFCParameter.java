package com.beldelia.common.sap.rfc;

public class RFCParameter
{
	public String key;
	public Object low;
	public Object test;
	public String sign;
	public String option;

	/**
	 * The short form defaults to sign "I" and option "EQ". test is set by neither constructor and
	 * stays null.
	 */
	public RFCParameter(String par_key, Object par_low){
		this.key = par_key;
		this.low = par_low;
		this.sign = "I";
		this.option = "EQ";
	}
	
	public RFCParameter(String par_key, String par_sign, String par_option, Object par_low){
		this.key = par_key;
		this.low = par_low;
		this.option = par_option;
		this.sign = par_sign;
	}
	
}
