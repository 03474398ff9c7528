/*
 * Plain holder for system details, each defaulting to an empty string.
 */
package com.beldelia.common.sap.rfc;

public class SAPSystemInformation {

	public String kernelVersion = "";
	public String os = "";
	public String product = "";
	public String release = "";
	public String databaseType = "";
	public String databaseName = "";
	public String instance = "";
	public String databaseHost = "";
}
