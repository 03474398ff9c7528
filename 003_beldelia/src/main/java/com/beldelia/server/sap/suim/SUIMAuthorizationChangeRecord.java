/*
 * Holds one authorization change item and reads the object name and authorization field from
 * fixed-width positions in tabKey. parse() picks the layout by object class and, on failure,
 * returns false with a reason left in parseError. headerKey() matches the header's key().
 */
package com.beldelia.server.sap.suim;

public class SUIMAuthorizationChangeRecord {
	
	public int sid;
	public String scode="";
	public String changeNR="", user="", udate="", utime="", objectClass="", objectID="";
	public String tcode="", chindex="", client="";
	
	public String tabName="", tabKey="", oldValue="", newValue="", fieldName="";
	
	public String action="", objectName="" , authField="";

	public boolean blackListed = false;
	public String parseError = "";

	public String headerKey() { return objectClass + objectID + changeNR; }
	
	private boolean error(String error) { this.parseError = error; return false; }
	
	public boolean parse() {
		String key = tabKey;
		if( key==null || key.isBlank() ) return error("Line is null");		
		if( key.length()<10 ) return error("Incorrect line length");
		
		//remove client
		if( !client.isBlank() ) 
			if( key.startsWith(client) ) key = tabKey.substring(3);		
		
		if( objectClass.equals("SUSR_PROF") ) return parseSUSRProf(key);
		return parsePFCG(key);		
	}
	
	private boolean parseSUSRProf(String oKey) {
		// SUSR_PROF keys carry the name in characters 0–10 and the field in 22–32; other classes
		// use 30–40 and 52–62.
		if( oKey.length()<32 ) return error("Incorrect line length");
		objectName = oKey.substring(0, 10).trim();
		authField = oKey.substring(22, 32).trim();
		return true;
	}
	
	private boolean parsePFCG(String oKey) {		
		if( oKey.length()<62 ) return error("Incorrect line length");
		objectName = oKey.substring(30, 40).trim();
		authField = oKey.substring(52, 62).trim();
		return true;
	}
	
	/**
	 * Combines identity and values, so two changes to the same field differ only when their values
	 * differ.
	 */
	public String hash() {return sid+"_"+client+"_"+objectClass+objectID+changeNR+tabKey+fieldName+oldValue+newValue;}
	
}
