/*
 * Holds one SAP lock entry as plain public fields and formats it for logs.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.utils.SAPTime;

public class SAPTableLock
{
	public String gname = "";
	public String user = "";
	public String mode = "";
	public String garg = "";
	public String gtarg = "";
	public String client = "";
	public String object = "";
	public String instanceNR = "";
	public String gtDate = "";
	public String gtTime = "";
	public String lockDateTime = "";
	public String miliseconds = "";
	public long secondsPassed = 0;
	public boolean inWhiteList = false;

	/**
	 * Parses gtDate and gtTime as a dashed date-time and stores the formatted result in
	 * lockDateTime as a side effect. It returns the elapsed seconds but does not write the
	 * secondsPassed field.
	 */
	public long secondsPassed()
	{
		SAPTime time = new SAPTime().parseFromDashedDateTime(gtDate + " " + gtTime);
		lockDateTime = time.dateTimeWithDash();
		return time.secondsPassed();
	}

	@Override public String toString()
	{
		// Backslashes are doubled first. Doubling them after the other replacements would also
		// double the backslashes those replacements insert, so a newline would become two
		// backslashes followed by n.
		return ("SAPTableLock{" + "table='" + gname + '\'' + ", user='" + user + '\'' + ", client='" + client + '\'' + ", object='" + object + '\'' + ", mode='" + mode + '\'' + ", instance='" + instanceNR + '\'' + ", created='" + gtDate + " " + gtTime + '\'' + ", secondsPassed=" + secondsPassed + ", garg='" + garg + '\'' + ", gtarg='" + gtarg + '\'' + '}')
		.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
	}
}
