/*
 * Data holder for an SAP update record, with an identifying hash and a text label for each known
 * return code.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.Utils;

public class SAPUpdateError {

	public SAPTime date;
	public int status;
	public int returnCode = 0;
	public String from;
	public String hash = "";
	public String key = "";
	public String user = "";
	public String program = "";
	public String tcode = "";
	public String clientNumber = "";
	public String clientName = "";
	public String description = "";
	
	public long sid;
	public long iid;
	public long hid;
	public String inr;
	public String query;
	public String host = "";

	/**
	 * Values for status. These are static but not final.
	 */
	public static byte UNKNOWN = 0;
	public static byte WAITING = 1;
	public static byte ERROR = 2;

	public void hash() {
		// Concatenates date time, key, user, client number, client name and sid. date must be set
		// first.
		hash = Utils.hash(date.dateTime + key + user + clientNumber + clientName + sid);
	}
	
	public String returnCodeMessage() {
		// Codes without a case keep this default, so code 5 gives " Error 5". Several codes share
		// the same label.
		String m = " Error " + returnCode;
	
		switch (returnCode) {
		case 0:
			m = "Processed";
			break;
		case 1:
			m = " V1 Processed";
			break;
		case 19:
			m = "Cancelled";
			break;
		case 241:
			m = "To Delete";
			break;
		case 242:
			m = "Started";
			break;
		case 244:
			m = "Prepared";
			break;
		case 245:
			m = "V2 Processed";
			break;
		case 246:
			m = "Started";
			break;
		case 247:
			m = "Processed";
			break;
		case 248:
			m = "To Delete";
			break;
		case 249:
			m = "Started";
			break;
		case 250:
			m = "Started";
			break;
		case 253:
			m = "Auto(Dia)";
			break;
		case 254:
			m = "Auto(Sys)";
			break;
		case 255:
			m = "Initial";
			break;
		case 200:
			m = "Error in V2 Part";
			break;
		case 201:
			m = "Error in Collect.Run";
			break;
		case 12:
			m = "Stopped (No retry)";
			break;
		case 21:
			m = "Enqueues Deleted";
			break;
		}

		return m;
	}

}
