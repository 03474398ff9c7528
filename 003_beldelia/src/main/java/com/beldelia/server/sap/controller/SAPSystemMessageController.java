/*
 * Reads the current SAP system messages and turns each active one into an alert. collectMessages
 * runs inside collectCheck. It calls the message-read function, counts rows whose CUROW is 1 as
 * current messages, and records that count with a row summary. It then walks the table again to
 * queue one alert per current message that has a non-blank author. An RFC error or a missing
 * MESSAGES table ends the check as a failure before anything is measured.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;

public class SAPSystemMessageController extends RFCCaller
{
	public SAPSystemMessageController(SAPRFCController controller)
	{
		super("SAPSystemMessageController", controller);
		this.defineCheck("sap.system-messages", "System messages", () -> Periods.SAP_CHECK_SYSTEM_MESSAGES.time);
	}

	@Override
	public boolean execute() { return collectCheck("sap.system-messages", "System messages checked.", this::collectMessages); }

	private boolean collectMessages()
	{
		SAPRFCFunction function = connector.function(SAPRFCFunctions.SM02_READ_MESSAGES);
		function.read();
		function.execute();

		if (function.error)
		{
			checkFailure(function.errorText);
			return Debugger.error("Cannot Read System Messages", instance);
		}

		JCoTable table = function.table("MESSAGES");
		if (table == null)
			return checkFailure("RFC did not return the system messages table.");

		int currentMessages = 0;
		for (int i = 0; i < table.getNumRows(); i++)
		{
			table.setRow(i);
			// Only rows with CUROW equal to 1 are counted; rows with CUROW 1, 0 and 1 give a count
			// of 2.
			if (table.getLong("CUROW") == 1) { ++currentMessages; }
		}
		measure("system_notices", "", currentMessages);
		checkSummary("System messages checked; " + table.getNumRows() + " rows returned.");

		AlertSetting alertSetting = AlertSettings.get(system, 65);

		for (int i = 0; i < table.getNumRows(); i++)
		{
			table.setRow(i);
			long curRow = table.getLong("CUROW");
			String author = table.getString("AUTHOR");

			// Rows without an author are skipped even when current, so there can be fewer alerts
			// than the measured count.
			if (author == null || author.isBlank()) { continue; }

			if (curRow != 1) { continue; }

			String body = table.getString("EMTEXT");
			byte alertLevel = alertSetting.getType(1L);
			if (alertLevel < 1) { continue; }

			String actionBody = author + ":" + body;
			manager.alerts.creator.queue(system, alertLevel, 65, "System message", actionBody, "");
		}

		return true;
	}
}
