/*
 * Keeps a fixed registry of three diagnostic functions keyed by short ids, lists them as JSON and
 * runs one by id through the connector. test() must call read() before setting parameters and
 * execute() after them, and it stops with a JSON error at the first failure.
 */
package com.beldelia.common.sap.rfc;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SAPRFCTester {

	SAPRFCConnector connector;
	private HashMap<String,SAPRFCTestFunction> functions = new HashMap<>();
	
	public SAPRFCTester(SAPRFCConnector connector) {
		this.connector = connector;
		functions.put("user_list",new SAPRFCTestFunction("TH_USER_LIST","User List"));
		functions.put("sdf_sys_log",new SAPRFCTestFunction("/SDF/GET_SYS_LOG","SDF System Logs"));
		functions.put("sdf_app_log",new SAPRFCTestFunction("/SDF/GET_APP_LOG","SDF App Logs"));
	}
	
	/**
	 * HashMap order means the functions can appear in any order.
	 */
	public String list() {
		SRJson json = new SRJson();
		
		SRJsonNode arr = json.addArray("functions");
		
		Iterator<Map.Entry<String, SAPRFCTestFunction>> it = functions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, SAPRFCTestFunction> entry = it.next();
			SAPRFCTestFunction fnc = entry.getValue();			
			SRJsonNode fncj = new SRJsonNode();
			fncj.add("id",entry.getKey());
			fncj.add("nm",fnc.name);
			fncj.add("ds",fnc.description);
			arr.addToArray(fncj);
		}
		
		return json.toString();
	}
	
	/**
	 * An unknown id returns an error without contacting the connector; on success it returns
	 * func.json(0).
	 */
	public String test(String id) {
		SAPRFCTestFunction tfnc = this.functions.get(id);
		if (tfnc==null) return JsonUtils.error("No such function");
		
		SAPRFCFunction func = new SAPRFCFunction(this.connector,new SAPRFCFunctionName(tfnc.name));
		func.read();
		
		if (func.error) return JsonUtils.error(func.errorText);
		Iterator<Map.Entry<String, String>> it = tfnc.params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			func.param(entry.getKey(), entry.getValue());
		}
		
		func.execute();
		if (func.error) return JsonUtils.error(func.errorText);
		return func.json(0);
	}
	
}
