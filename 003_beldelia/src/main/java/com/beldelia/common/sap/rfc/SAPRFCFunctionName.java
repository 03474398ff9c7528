/*
 * Holds an RFC function's remote name, a description and sample test parameters; testparam adds to
 * those parameters and returns this for chaining, and toString returns the name.
 */
package com.beldelia.common.sap.rfc;

public class SAPRFCFunctionName {
	public String name;
	public String description = "";
	public RFCParameters testparams = new RFCParameters();
	public SAPRFCFunctionName(String name) {
		this.name = name;
	}
	public SAPRFCFunctionName(String name,String description) {
		this.name = name;
		this.description = description;
	}
	public SAPRFCFunctionName testparam(String key,Object val) {
		testparams.add(key, val);
		return this;
	}
	@Override
	public String toString() {
		return name;
	}
	
}
