/*
 * Holds seven identifier fields and converts them to and from a single comma-joined key, with
 * parse() reading the parts in the order key() writes them.
 */
package com.beldelia.server.sap.ccms;

public class ST06TID {
	
	public String MTSYSID="";
	public String MTMCNAME="";
	public String MTNUMRANGE="";
	public String MTUID="";
	public String MTCLASS="";
	public String MTINDEX="";
	public String EXTINDEX="";
	
	public String key() {
		return MTCLASS+","+MTUID+","+MTNUMRANGE+","+MTINDEX+","+EXTINDEX+","+MTSYSID+","+MTMCNAME;
	}
	
	/**
	 * Returns false and leaves every field unchanged on null, blank or fewer than seven parts, and
	 * ignores parts past the seventh; split drops trailing empty strings, so "A,,,,,," yields one
	 * part and is rejected.
	 */
	public boolean parse(String pKey) {
		if(pKey==null)return false;
		if(pKey.isBlank())return false;
		String [] tKey = pKey.split(",");
		if(tKey.length<7)return false;
		MTCLASS=tKey[0];
		MTUID=tKey[1];
		MTNUMRANGE=tKey[2];
		MTINDEX=tKey[3];
		EXTINDEX=tKey[4];
		MTSYSID=tKey[5];
		MTMCNAME=tKey[6];
		return true;
		
		
	}

}
