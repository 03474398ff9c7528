/*
 * Plain holder for one client row; SAPClientController fills and reads its package-private fields.
 */
package com.beldelia.server.sap.controller;

public class SAPClient {
	
	String number;
	String changed = "";
	String name = "";
	String changeUser="";
	String role="";
	String CCCORACTIV="";
	String CCNOCLIIND="";
	String CCCOPYLOCK="";
	String CCNOCASCAD="";

}
