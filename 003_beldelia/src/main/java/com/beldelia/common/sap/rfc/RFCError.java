/*
 * A plain holder of a function name, a status text and a time.
 */
package com.beldelia.common.sap.rfc;

public class RFCError {
	public String function = "";
	public String statusText = "";
	public long time;
}
