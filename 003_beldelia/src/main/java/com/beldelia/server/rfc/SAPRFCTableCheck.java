/*
 * Holds one SAP table's check status, status text, response length, and start and finish times in
 * volatile fields for reads from other threads.
 */
package com.beldelia.server.rfc;

import com.beldelia.common.sap.rfc.SAPRFCTableName;

public class SAPRFCTableCheck {

	public SAPRFCTableName table;
	public volatile String statusText = "";
	public volatile int responseLength = 0;
	public volatile byte status = 0;
	public volatile long started = 0;
	public volatile long finished = 0;	
	
	public SAPRFCTableCheck(SAPRFCTableName table) {
		this.table = table;
	}
	
}
