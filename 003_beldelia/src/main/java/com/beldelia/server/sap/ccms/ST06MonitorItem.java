/*
 * Describes one monitored item by object, group and short name plus a ST06TID, and carries the RFC
 * request it is attached to together with its latest reading, averages, extremes, alert status and
 * error text. Code that reads results and code that sets them share these public fields.
 */
package com.beldelia.server.sap.ccms;

import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestAttachment;

public class ST06MonitorItem implements RFCRequestAttachment {
	
	public String objectName="";
	public String groupName="";
	public String shortName="";
	public String category="";
	public ST06TID TID = new ST06TID();
	public long requestTime=0;
	public RFCRequest request = null;
	/**
	 * The result fields are volatile, so a value written on one thread is seen by readers on
	 * another; each field is visible on its own, not as a consistent group.
	 */
	public volatile String error = "";
	public volatile String status = "";
	public volatile long lastVal = 0;
	public volatile long avg1Min = 0;
	public volatile long avg5Min = 0;
	public volatile long avg15Min = 0;
	public volatile long min = 0;
	public volatile long max = 0;
	public volatile byte alertStat = 0;
	public volatile String minDate = "";
	public volatile String maxDate = "";
	
	public String key() {
		return objectName+groupName+shortName+TID;
	}

}
