/*
 * Scans web-service logs for errors from the last five days and raises an alert when any summary
 * rows come back. check builds the start timestamp and gives requestCheck a lambda that sends the
 * SRTUTIL summary request. The reply arrives in loaded, which records the row count and a summary,
 * then reads alert setting 234 before alerting. log returns true and error returns false, so a
 * boolean method can end with either call.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.sap.SAPRFCController;

public class SAPSrtUtilErrors extends RFCCaller
{
	public SAPSrtUtilErrors(SAPRFCController controller)
	{
		super("SAPSrtUtilErrors", controller);
		this.defineCheck("sap.web-service-errors", "Web-service errors", () -> Periods.SAP_SRTUTIL_ERRORS.time);
	}

	public boolean execute()
	{
		try { check(); return true; }
		catch (Exception e) { return error(e.getMessage()); }
	}

	private void check()
	{
		SAPTime timestamp = new SAPTime();
		// The window starts five days before the moment check runs.
		timestamp.minusDay(5);

		this.requestCheck("sap.web-service-errors", "Web-service error logs checked.", this::loaded, listener ->
		{
			RFCRequest request = new RFCRequest(SAPRFCFunctions.SRTUTIL_LOG_GET_SUMMARY, listener);
			request.param("TIMESTAMP_FROM", timestamp.dateTime()); //Get records after timestamp
			request.execute(connector);
		});
	}

	private boolean loaded(RFCRequest r)
	{
		if (r.error) { return error(r.errorText); }

		JCoTable table = r.function.table("SUMMARY_LIST");
		if (table == null) { return checkFailure("Cannot get table:SUMMARY_LIST"); }
		// The measure and summary are recorded before the alert-level test, so they are kept even
		// when no alert follows.
		measure("web_service_rows", "rolling 5 days", table.getNumRows());
		checkSummary("Web-service error logs checked for the last five days; " + table.getNumRows() + " summary entries found.");

		AlertSetting a = AlertSettings.get(instance, 234);
		byte alertLevel = a.getType(1L);
		// A level below 1 means no alert is raised, although the check has still been measured.
		if (alertLevel < 1) { return true; }

		if (r.error) { return error(r.errorText); }

		if (table.isEmpty()) { log("Checked - No Error logs"); return true; }

		error("Error log entries Found");
		system.manager().alerts.creator.queue(instance, alertLevel, 234, a.name, "There are errors in web service logs. Please check SRTUTIL", "");
		return true;
	}

	private boolean log(String message)
	{
		SRFileLogger.logDaily("sap_srtutil_web_service", "[" + system.getCode() + "] - " + message);
		return true;
	}

	private boolean error(String message)
	{
		SRFileLogger.logDaily("sap_srtutil_web_service", "ERROR in " + system.getCode() + " - " + message);
		return false;
	}
}
