/*
 * A plain mutable holder of fields for a job entry, with no behaviour.
 */
package com.beldelia.common.sap.rfc;

public class SAPCancelledJob {
	public String name;
	public long period;
	public int count;
	public int sid;
	public long iid;
	public long hid;
	public long enddate;
}
