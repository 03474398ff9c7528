/*
 * Measures how far the SAP clock is from this server's local clock and stores the offset. execute
 * returns false without sending anything until timerCheck reports that the SAP_SYSTEM_TIME period
 * has elapsed. check sends the remote time request, and loaded parses the returned K and L
 * date-time pairs. The offset in seconds is written to system.timeDiffSec, measured, and queued as
 * a database update. Its absolute value is then checked against alert setting 236.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.sap.SAPRFCController;

public class SAPSystemTimeChecker extends RFCCaller
{
	private Time timerCheck = new Time();

	public SAPSystemTimeChecker(SAPRFCController controller)
	{
		super("SAPSystemTimeChecker", controller);
		this.defineCheck("sap.system-time", "System clock difference", () -> Periods.SAP_SYSTEM_TIME.time);
	}

	public boolean execute()
	{
		if (!timerCheck.elapsed(Periods.SAP_SYSTEM_TIME)) { return false; }
		check();
		return true;
	}

	private void check()
	{
		this.requestCheck("sap.system-time", "SAP system clock compared with BeldeLia.", this::loaded, listener -> new RFCRequest(SAPRFCFunctions.GET_SYSTEM_TIME_REMOTE, listener).execute(connector));
	}

	public boolean loaded(RFCRequest request)
	{
		if (request.error) { return error("RFCE:" + request.errorText + " " + request.debug); }

		SAPTime localTime = new SAPTime();
		// Dashes and colons are stripped so that date and time join into one digit string; for
		// example, time 12:30:05 becomes 123005 after the date digits.
		SAPTime kTime = new SAPTime(request.function.get("K_DATE").replace("-", "") + request.function.get("K_TIME").replace(":", ""));
		SAPTime lTime = new SAPTime(request.function.get("L_DATE").replace("-", "") + request.function.get("L_TIME").replace(":", ""));

		// sapDiffMs (L minus K) is only logged. sysDiffMs is BeldeLia time minus L, so a positive
		// value means BeldeLia is ahead of SAP.
		long sapDiffMs = lTime.epoch() - kTime.epoch();
		long sysDiffMs = localTime.epoch() - lTime.epoch();

		// Integer division truncates toward zero, so 5999 ms gives 5 seconds and -5999 ms gives
		// -5.
		system.timeDiffSec = sysDiffMs / 1000;
		this.measure("clock_offset_seconds", "", system.timeDiffSec);
		this.checkSummary("SAP system clock differs from BeldeLia by " + system.timeDiffSec + " seconds.");
		system.manager().database.queue(new SRQuery("update systems set timediff=? where id=?", system.timeDiffSec, system.id));

		log("Check Completed - DIFF " + sapDiffMs + " / " + sysDiffMs + "    ----   Beldelia/OS/SAP - " + localTime.dateTimeLong() + "/" + kTime.dateTime + "/" + lTime.dateTime);

		AlertSetting a = AlertSettings.get(system, 236);
		// Using the absolute value gives the same alert level whether SAP runs ahead or behind by
		// the same amount.
		byte alertLevel = a.getType(Math.abs(system.timeDiffSec));
		if (alertLevel > 0)
		{
			String actionTitle = "SAP system time is different from BeldeLia local OS time.";
			String actionDetails = "SAP System Time:" + lTime.dateTimeWithDash() + " - BeldeLia Local OS Time:" + localTime.dateTimeWithDash();
			system.manager().alerts.creator.queue(system, alertLevel, a.code, "Different System Time", actionTitle, actionDetails);
		}
		return true;
	}

	private boolean error(String message)
	{
		SRFileLogger.logDaily("sap_system_time", "ERROR in " + system.getCode() + " - " + message);
		return false;
	}

	private boolean log(String message)
	{
		SRFileLogger.logDaily("sap_system_time", "[" + system.getCode() + "] - " + message);
		return true;
	}
}
