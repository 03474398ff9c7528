package com.beldelia.common.sap.rfc;

import java.util.ArrayList;

/**
 * import table definition for SAP Function Module call, this class is not thread safe !
 *
 */
public class RFCImportTableParameters {
	public String tableName = null;
	/**
	 * volatile covers only replacing the list, not its contents.
	 */
	public volatile ArrayList<RFCParameter> params = new ArrayList();
	
	public RFCImportTableParameters(String tableName){
		this.tableName = tableName;
	}
	
	/**
	 * Appends in the given order and keeps duplicates.
	 */
	public RFCImportTableParameters add(RFCParameter... array){
		for(RFCParameter p : array){
			params.add(p);
		}
		return this;
	}
	
	public int size(){
		return params.size();
	}
	
	public boolean isEmpty(){
		return params.isEmpty();
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show here.
	 */
	public void setList(ArrayList<RFCParameter> list){
		params = list;
	}
}
