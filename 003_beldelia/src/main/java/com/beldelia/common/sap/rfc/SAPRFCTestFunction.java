/*
 * Plain holder for a test call; params starts empty on every new instance and, being a HashMap,
 * keeps no order of parameters.
 */
package com.beldelia.common.sap.rfc;

import java.util.HashMap;

/**
 * Function module offered for ad hoc test calls, with the import parameters set before the call.
 */
public class SAPRFCTestFunction {
	public String name;
	public String description;
	public HashMap<String,String> params = new HashMap<>();
	public SAPRFCTestFunction(String name, String description) {
		this.name = name;
		this.description = description;
	}
}
