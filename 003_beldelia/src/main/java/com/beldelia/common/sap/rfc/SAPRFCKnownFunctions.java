/*
 * Turns the SAPRFCFunctions catalog into JSON text shaped as
 * {"functions":[{"nm":name,"ds":description},...]}, ordered by name.
 */
package com.beldelia.common.sap.rfc;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Lists the function modules this program calls (the SAPRFCFunctions catalog), sorted by name.
 */
public class SAPRFCKnownFunctions {

	public String list() {
		ArrayList<SAPRFCFunctionName> functions = SAPRFCFunctions.getAll();
		// Sorts the list that getAll returned, in place, by its name field.
		functions.sort(Comparator.comparing(f -> f.name));
		SRJson json = new SRJson();
		SRJsonNode arr = json.addArray("functions");
		for (SAPRFCFunctionName f : functions) {
			SRJsonNode fncj = new SRJsonNode();
			fncj.add("nm", f.name);
			fncj.add("ds", f.description);
			arr.addToArray(fncj);
		}
		return json.toString();
	}
}
