/*
 * Watches for recent system-parameter changes by reading the PAHI table from yesterday onward and
 * alerting with the changed names. execute marks the check unavailable and skips it unless the
 * alert setting gives a level of at least 1 or reporting has asked for this check. check then
 * issues a table-read request whose reply goes to loaded. loaded counts rows per day for the
 * measures, collects parameter names, flags partial results when dates fail to parse or the row
 * limit is hit, and queues one alert listing the collected names.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.sap.SAPRFCController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SAPSystemParameters extends RFCCaller
{
	public SAPSystemParameters(SAPRFCController controller)
	{
		super("SAPSystemParameters", controller);
		this.defineCheck("sap.parameter-changes", "System parameter changes", () -> Periods.SAP_SYSTEM_PARAMETERS.time);
	}

	public boolean execute()
	{
		if (AlertSettings.get(system, 230).getType(1L) < 1 && !this.reportingRequested("sap.parameter-changes")) { this.checkUnavailable("sap.parameter-changes", "disabled", "System-parameter change monitoring is disabled in alert settings."); return false; }

		this.check();
		return true;
	}

	private void check()
	{
		this.requestCheck("sap.parameter-changes", "System parameter changes checked.", this::loaded, listener ->
		{
			SAPRFCTableReader reader = new SAPRFCTableReader(connector);
			SAPTime yesterday = new SAPTime().minusDay(1);
			// Reporting raises the row cap from 10 to 251. loaded compares rowCount against the
			// same numbers to detect a truncated result.
			reader.table(SAPRFCTables.PAHI).maxRows(this.reportingRequested("sap.parameter-changes") ? 251 : 10).filter(" PARDATE >= '" + yesterday.day() + "'");

			RFCRequest request = new RFCRequest(reader, listener);
			request.execute(connector);
		});
	}

	private boolean loaded(RFCRequest request)
	{
		if (request.error) return this.checkFailure(request.errorText);

		AlertSetting a = AlertSettings.get(system, 230);
		byte alertLevel = a.getType(1L);

		SAPRFCTableReader tableReader = request.tableReader;
		Map<String, Integer> changesByDay = new TreeMap<>();
		// Seeding today and yesterday with 0 makes a day with no changes still emit a zero
		// measure. The TreeMap emits the days in key order.
		if (this.reportingRequested("sap.parameter-changes")) { for (int day = 0; day < 2; ++day) changesByDay.put("D:" + LocalDate.now().minusDays(day), 0); }

		List<String> changedParameterNames = new ArrayList<>();
		SAPRFCTableRow row;
		while ((row = tableReader.next()) != null)
		{
			try { changesByDay.merge(ReportFacts.day(row.get("PARDATE")), 1, Integer::sum); }
			catch (RuntimeException ignored) { this.checkPartial("Some parameter-history dates could not be interpreted."); }
			String changedParam = row.get("PARNAME");
			// This name is left out of the alert list only; its row was already counted in the day
			// totals above.
			if (changedParam.equals("rdisp/reverse_name_lookup")) continue;
			changedParameterNames.add(changedParam);
		}
		for (Map.Entry<String, Integer> byDay : changesByDay.entrySet()) this.measure("parameter_changes", "returned PAHI rows", byDay.getValue(), byDay.getKey(), "");

		// Reaching the cap, for example 10 rows with reporting off, means more rows may exist
		// beyond it, so the counts are marked partial.
		if (tableReader.rowCount() >= (this.reportingRequested("sap.parameter-changes") ? 251 : 10))
			this.checkPartial("Parameter history reached the configured row limit; counts are incomplete.");

		if (changedParameterNames.isEmpty() || alertLevel < 1) { return true; }

		String changedParameters = Utils.join(",", changedParameterNames);
		this.checkSummary("System parameter changes checked; " + changedParameterNames.size() + " changed parameters found.");

		log("Parameters changed:" + changedParameters);
		String message = "Changed Parameters: " + changedParameters;
		system.manager().alerts.creator.queue(system, alertLevel, 230, a.name, "Please check TU02", message);
		return true;
	}

	private boolean log(String message)
	{
		SRFileLogger.logDaily("sap_system_parameters", "[" + system.getCode() + "] - " + message);
		return true;
	}
}
