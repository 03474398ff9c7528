/*
 * Runs an on-demand RFC probe against one SAP instance: once activate sets a wait time, each
 * execute call sends the remote function named in check with that wait and two random values, then
 * logs the outcome to a daily file. Nothing runs until activate is called, and execute returns
 * true while inactive. check only dispatches the request through the connector and then reports
 * success. The reply is handled later by loaded, which logs the RET value or the error text.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;

import java.util.Random;

public class SAPRFCBottleneckTester extends RFCCaller
{
	/**
	 * activate writes this before active, so volatile ordering lets a thread that sees active as
	 * true also read the new wait.
	 */
	private volatile long waitSeconds = 10;
	private volatile boolean active = false;

	public SAPRFCBottleneckTester(SAPRFCController controller)
	{
		super("SAPRFCBottleneckTester", controller);
	}

	public boolean execute()
	{
		if (!active) { return true; }

		try
		{
			CallResult r = check();
			if (!r.error) { log("Success"); return true; }

			log("Error - " + r.message);
			manager.alerts.creator.queue(instance, (byte) 1, 232, "RFC Error", "Bottleneck", r.message);
			return false;
		}
		catch (Exception e) { return Debugger.error(e); }
	}

	public boolean disabled() { return !active; }

	public void activate(long waitSeconds)
	{
		this.waitSeconds = waitSeconds;
		this.active = true;
	}

	public boolean active() { return this.active; }

	public long seconds() { return waitSeconds; }

	public String info()
	{
		SRJson json = new SRJson();
		json.add("active", active);
		json.add("seconds", waitSeconds);
		return json.toString();
	}

	private CallResult check()
	{
		SAPRFCFunctionName name = new SAPRFCFunctionName("ZFM_BELDELIA_WAIT_X_SEC");
		RFCRequest request = new RFCRequest(name, new RFCRequestListener()
		{
			public boolean completed(RFCRequest r) { try { return loaded(r); } catch (Exception e) { return error(e.getMessage()); } }
		});

		Random r = new Random();
		request.param("WAITSECONDS", waitSeconds);
		// nextInt(10, 100) excludes the bound, so each value is from 10 to 99.
		request.param("VAL1", r.nextInt(10, 100));
		request.param("VAL2", r.nextInt(10, 100));

		request.execute(connector);
		return CallResult.success();
	}

	private boolean loaded(RFCRequest r)
	{
		if (r.error) { return error(r.errorText); }
		log("Returned : " + r.function.getInt("RET"));
		return true;
	}

	private void log(String message) { SRFileLogger.logDaily("sap_rfc_bottlneck_tester", instance.sCode() + " - " + message); }

	private boolean error(String message)
	{
		log("ERROR - " + message);
		return false;
	}
}
