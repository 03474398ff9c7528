package com.beldelia.common.sap.rfc;

import java.util.HashMap;

/**
 * Import parameters of SAP FM provided as HashMap
 *
 */
public class RFCParameters {
	public HashMap<String, Object> params = new HashMap<String, Object>();
	
	public RFCParameters(){}
	
	/**
	 * Adding the same key again replaces the earlier value. Returns this for chaining.
	 */
	public RFCParameters add(String key, Object o){
		params.put(key, o);
		return this;
	}
}
