/*
 * Checks that SDF/Mon produces analyses by calling the analysis-list function for today only and
 * counting the rows of its ANALYSES table. execute wraps check in collectCheck. Any error from
 * check is logged, added to the check summary and offered as an alert, and the lambda returns true
 * whether or not check failed. The row count is recorded as a measure before the empty-table test,
 * so a count of zero is still reported.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.sap.SAPRFCController;

import java.util.Date;

public class SAPSDFMonController extends RFCCaller
{

	public SAPSDFMonController(SAPRFCController controller)
	{
		super("SAPSDFMonController", controller);
		this.defineCheck("sap.sdf-mon", "SDF/Mon analysis", () -> Periods.CHECK_RFC_SDF_MON.time);
	}

	public boolean execute()
	{
		return collectCheck("sap.sdf-mon", "SDF/Mon analysis availability checked.", () ->
		{
			CallResult r = check();
			if (!r.error) { log("Success"); return true; }

			log("Error - " + r.message);
			checkSummary("SDF/Mon checked: " + r.message + ".");
			manager.alerts.creator.offer(instance, 0L, 48, "RFC Error", "SDF/Mon is not working", r.message);
			return true;
		});
	}

	private CallResult check()
	{
		SAPRFCFunction function = connector.function(SAPRFCFunctions.SDF_MON_GET_ANALYSES);
		Date today = new Date();
		function.read();
		function.param("FROM_DATE", today);
		function.param("TO_DATE", today);

		function.execute();

		if (function.error)
		{
			checkFailure(function.errorText);
			return CallResult.error(function.errorText);
		}

		JCoTable table = function.exportTable("ANALYSES");
		if (table == null)
		{
			checkFailure("Cannot get analysis table");
			return CallResult.error("Cannot get analysis table");
		}

		measure("sdf_analyses", "requested source day", table.getNumRows());

		// Both dates are today, so an empty table means no analysis for the current day. check
		// returns this as an error without calling checkFailure.
		if (table.getNumRows() < 1) { return CallResult.error("Analysis table is empty"); }

		return CallResult.success();
	}

	private void log(String message) { SRFileLogger.logDaily("sap_sdf_mon_controller", instance.sCode() + " - " + message); }
}
