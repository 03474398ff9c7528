/*
 * Mutable connection settings, with language EN, destination TEST and the other fields empty.
 */
package com.beldelia.common.sap.rfc;

public class SAPRFCConnectionData 
{
	public String client = "";
	public String host = "";
	public String username = "";
	public String password = "";
	public String language = "EN";
	public String systemNumber = "";
	public String destinationName = "TEST";
	public String routerString = "";
}
