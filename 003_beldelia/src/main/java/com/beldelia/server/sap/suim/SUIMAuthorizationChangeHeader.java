/*
 * Holds one authorization change header; key() joins object class, object ID and change number.
 */
package com.beldelia.server.sap.suim;

public class SUIMAuthorizationChangeHeader {
	
	public String changeNR="", user="", udate="", utime="", objectClass="", objectID="";
	public String tcode="", chindex="", client="";
	
	public String key() { return objectClass + objectID + changeNR; }
}
