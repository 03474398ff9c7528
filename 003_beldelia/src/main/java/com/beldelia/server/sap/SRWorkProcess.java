/*
 * Holds one work process as read from the process list, plus fields that WPTable fills with the
 * utilization and saturation state of the process's type.
 */
package com.beldelia.server.sap;

public class SRWorkProcess {

	public int no = 0;
	public long duration = 0;
	public long pid = 0;					//Process ID
	public String type = "";
	public String typeName = "";
	public String status = "Unknown";
	public String user = "";
	public String client = "";
	public String program = "";
	public String reason = "";
	public String start = "";
	public String error = "";
	public String cpu = "";
	public String time="";
	public String action="";
	public String table="";
	public String semStat="";
	public String from="";

	public int typeIndex=0;

	/**
	 * Filled by WPTable.setStats after each refresh from the statistics of this process's type.
	 */
	public volatile int typeUtilization=0;
	public volatile long typeFullStart=0;
	public volatile long typeFullCheckTime=0;
	public volatile int typeFullAlert=0;


	/**
	 * Maps the type code to a WPType index, sets typeName and caches the index in typeIndex;
	 * BTC/BGD, SPO/SP0 and UPD2/UP2 are accepted alike, and an unmatched code yields UNKNOWN (0)
	 * with typeName left unchanged.
	 */
	public int index() {

		int index = 0;

		switch (type) {
		case "DIA":
			index = WPType.DIA;
			typeName = "dialog";
			break;
		case "BTC":
		case "BGD":
			index = WPType.BACKGROUND;
			typeName = "background";
			break;
		case "UPD":
			index = WPType.UPD;
			typeName = "update";
			break;
		case "UPD2":
			index = WPType.UPD2;
		case "UP2":
			index = WPType.UPD2;
			typeName = "update";
			break;	
		case "SPO":
		case "SP0":
			index = WPType.SP0;
			typeName = "spool";
			break;
		case "ENQ":
			index = WPType.ENQ;
			typeName = "enqueue";
			break;
		}

		typeIndex=index;

		return index;
	}

}
