/*
 * Verifies that the RFC functions listed in SAPRFCFunctions can be called on the connected SAP
 * system, and keeps the latest outcome for each one. init() builds one SAPRFCFunctionCheck per
 * function, with the parameters that call needs. execute() feeds these checks one at a time from a
 * queue that is refilled daily, and request() runs each call and records its status through a
 * listener. checkForAlert() raises an alert from those statuses, and status() merges them with
 * recent database-logged errors into JSON.
 */
package com.beldelia.server.rfc;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.RFCError;
import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.RFCCaller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class SAPRFCFunctionChecker extends RFCCaller {
	/**
	 * Keyed by function name. The status codes used here are 0 unchecked, 1 calling, 2 success, 3
	 * missing function or import parameter error, and 4 any other error.
	 */
	private ConcurrentHashMap<String, SAPRFCFunctionCheck> map = new ConcurrentHashMap<>();
	private Time timerRFCFunctionCheck = new Time();
	private Time timerStatusControl = new Time();
	private Queue<SAPRFCFunctionCheck> queue = new ArrayDeque<>();

	public SAPRFCFunctionChecker(SAPRFCController controller) {
		super("SAPRFCChecker", controller);
		init();
	}

	/**
	 * Each step runs in its own try block, so a failure in the queued check does not skip the
	 * alert check. The method always returns true.
	 */
	@Override
	public boolean execute() {

		try {
			autoCheck();
		} catch (Exception e) {
			log("ERROR - " + Utils.exception(e));
		}

		try {
			// 5*60*1000 = 300,000 ms is the interval between alert evaluations.
			if (timerStatusControl.elapsed(5*60*1000)) {
				checkForAlert();
			}
		} catch (Exception e) {
			log("ERROR - " + Utils.exception(e));
		}

		return true;
	}

	private void log(String line) {
		SRFileLogger.logDaily("rfcfunctionchecker", line);
	}

	/**
	 * Every name looked up below must belong to a registered, non-excluded function, otherwise
	 * map.get returns null and the chained param call throws. Order numbers start at 1, follow the
	 * getAll() list and skip the excluded entries.
	 */
	private void init() {
		ArrayList<SAPRFCFunctionName> functions = SAPRFCFunctions.getAll();
		int order = 1;
		
		for (SAPRFCFunctionName f : functions) {

			// Excluded from checks
			if (f == SAPRFCFunctions.DEST_HTTP_EXT_READ){
				continue;
			}
			
			if (f == SAPRFCFunctions.DEST_HTTP_ABAP_READ){
				continue;
			}
			

			SAPRFCFunctionCheck fc = new SAPRFCFunctionCheck(f);
			fc.order = order++;
			this.map.put(f.name, fc);
		}

		map.get("TH_WPINFO").param("WITH_CPU", "1");
		map.get("SM02_READ_MESSAGES").param("SERVER", "NOSERVER");
		map.get("ENQUE_READ").param("GARG", "NOARG");
		map.get("/SDF/MON_GET_ANALYSES").param("FROM_DATE", "1906-01-01").param("TO_DATE", "1906-01-01");
		map.get("SWNC_COLLECTOR_GET_AGGREGATES").param("PERIODTYPE", "M").param("PERIODSTRT", "1906-01-01");
		map.get("SWNC_COLLECTOR_GET_SYSTEMLOAD").param("PERIODTYPE", "M").param("PERIODSTRT", "1906-01-01");
		
		//Just a date
		map.get("RSAU_API_GET_LOG_DATA").param("IS_INTERVAL.DAT_FROM", "1906-01-01").param("IS_INTERVAL.DAT_TO", "1906-01-01");
		map.get("SUSR_SUIM_API_RSUSR200").param("IV_LOCKED", "X");
		
		//RFC_READ_TRUSTING_SYSTEM_ENTRY
		map.get(SAPRFCFunctions.RFC_READ_TRUSTING_SYSTEM_ENTRY.name).param("AUTHORITY_CHECK", "").param("LLICENSE_NR", "*").param("RFCTRUST_ID", "*").param("RFCTRUST_SY", "*").param("TLICENSE_NR", "*");
		
		map.get(SAPRFCFunctions.RFC_READ_TRUSTED_SYSTEM_ENTRY.name).param("AUTHORITY_CHECK", "").param("LICENSE_NR", "*").param("RFCSYSTEMID", "*");
		
		map.get(SAPRFCFunctions.SSFP_GET_PSEINFO.name).param("ACCEPT_NO_CERT","X").param("APPLIC","DFAULT").param("CONTEXT","SSLS");
		
		map.get(SAPRFCFunctions.SAPTUNE_GET_SUMMARY_STATISTIC.name).enableTables("BUFFER_STATISTIC");
		
		map.get(SAPRFCFunctions.SDF_GET_SYSTEM_LOG.name).param("DATE_FROM","2000-01-01").param("DATE_TO","2000-01-01").param("TIME_FROM", "00:00:00").param("TIME_TO","00:00:01");
	}

	/**
	 * Replaces the fixed dates of /SDF/MON_GET_ANALYSES with the current time and the same time
	 * one month later. The Date values overwrite the earlier strings under the same keys.
	 */
	private void setValues() {

		Date from = new Date();

		Calendar to = Calendar.getInstance();
		to.add(Calendar.MONTH, 1);
		Date dto = to.getTime();

		map.get("/SDF/MON_GET_ANALYSES").param("FROM_DATE", from).param("TO_DATE", dto);

	}

	/**
	 * Refills the queue only when it is empty and the timer reports 24*60*60*1000 = 86,400,000 ms
	 * elapsed. Each call then sends at most one check, so a full round spans as many execute()
	 * calls as there are functions.
	 */
	private void autoCheck() {

		if (queue.isEmpty()) {
			if (timerRFCFunctionCheck.elapsed(24 * 60 * 60 * 1000)) {
				setValues();
				for (SAPRFCFunctionCheck f : map.values()) {
					queue.add(f);
				}
			}
		}

		SAPRFCFunctionCheck f = queue.poll();

		if (f == null) {
			return;
		}

		request(f);

	}

	private void resetStatuses() {
		for (SAPRFCFunctionCheck f : this.map.values()) {
			f.status = 0;
			f.statusText = "";
		}
	}

	/**
	 * Clears all statuses and pending checks, requeues every function and starts the first one at
	 * once. The rest are sent one per later execute() call through autoCheck(). Errors are
	 * returned as JSON rather than thrown.
	 */
	public String reset(){
		try {
			
			resetStatuses();
			queue.clear();
			setValues();
			for (SAPRFCFunctionCheck f : map.values()) {
				queue.add(f);
			}
			SAPRFCFunctionCheck first = queue.poll();

			if(first==null){
				return JsonUtils.error("Nothing to check");
			}
			
			request(first);
			return JsonUtils.success();			
		} catch (Exception e) {
			return JsonUtils.error(Utils.exception(e));
		}
		
		
	}
	
	/**
	 * Unlike reset(), this sends every check immediately after confirming the connection,
	 * bypassing the queue and leaving it as it is.
	 */
	public String checkAll() {
		
		CallResult cr = this.connector.connected();
		if(cr.error){
			return JsonUtils.error(cr.message);
		}
		
		setValues();
		
		this.resetStatuses();
		for (SAPRFCFunctionCheck f : this.map.values()) {
			request(f);
		}
		return JsonUtils.success("message", "Started");
	}

	private void checkForAlert() {
		ArrayList<SAPRFCFunctionCheck> notworking = new ArrayList<>();
		for (SAPRFCFunctionCheck fc : this.map.values()) {
			// Checks that have never finished, including ones still calling, are ignored.
			if (fc.finished < 1) {
				continue;
			}
			if (fc.status == 3 || fc.status == 4) {
				notworking.add(fc);
			}
		}

		if (notworking.isEmpty()) {
			log("AutoStatus ALL OK");
			return;
		}

		log("AutoStatus " + notworking.size() + " functions not working.");
		String p = "";
		for (SAPRFCFunctionCheck fc : notworking) {
			p += fc.function.name + ":" + fc.statusText + "\n";
		}

		AlertSetting setting = AlertSettings.get(this.instance, 229);
		byte ltype = setting.getType(1L);
		// A type below 1 means no alert is queued; the failures have already been logged above.
		if (ltype < 1) {
			return;
		}

		instance.manager().alerts.creator.queue(this.instance, ltype, setting.code, "RFC Function Error",
				"Some RFC functions are not available for monitoring", p);
	}

	private HashMap<String, RFCError> getErrors() {

		HashMap<String, RFCError> errors = new HashMap<>();

		try {

			// 30L keeps the arithmetic in long. Thirty days is 2,592,000,000 ms, which is beyond
			// int's maximum of 2,147,483,647.
			long from = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);
			GenericTable table = super.controller.instance().manager().dbRFCLog.getData(
					"select fnc,tm,status,statustext from srsap_rfc_errors where sid=? and tm>? limit 1000",
					controller.instance().system().id, from);

			while (table.next()) {
				String f = table.getString("fnc");
				RFCError e = new RFCError();
				e.statusText = table.getString("statustext");
				e.time = table.getLong("tm");
				// When one function has several rows, the row read last overwrites the earlier
				// ones.
				errors.put(f, e);
			}

		} catch (Exception e) {
			Debugger.error(
					"Cannot read RFC errros from DB - System : " + this.system.id + " - " + Utils.exception(e));
		}

		return errors;
	}

	public String status() {

		HashMap<String, RFCError> errors = getErrors();

		SRJson json = new SRJson();
		SRJsonNode list = json.addArray("functions");

		for (SAPRFCFunctionCheck f : this.map.values()) {

			SRJsonNode node = new SRJsonNode();

			// Duration stays 0 until the check finishes. A check started at 1,000 and finished at
			// 1,450 reports 450.
			long length = 0;
			if (f.finished > 0) {
				length = f.finished - f.started;
			}

			node.add("nm", f.function.name);
			node.add("ds", f.function.description);
			node.add("st", f.status);
			node.add("stt", f.statusText);
			node.add("end", f.finished);
			node.add("dur", length);
			node.add("len", f.responseLength);
			node.add("ord", f.order);

			// err stays 0 when no logged error exists, or when the error is the suppressed
			// SSF_INVALID case.
			long err = 0;
			RFCError lastError = errors.get(f.function.name);
			if (lastError != null) {
				// SSF_INVALID errors of SSFP_GET_PSEINFO are not reported
				if (!(f.function.name.equals("SSFP_GET_PSEINFO")
						&& lastError.statusText.contains("SSF_INVALID"))) {
					node.add("errorstatus", lastError.statusText);
					err = lastError.time;
				}
			}
			node.add("err", err);
			list.addToArray(node);
		}

		return json.toString();
	}

	/**
	 * A check still calling is skipped if it started less than 10*60*1000 = 600,000 ms ago. A call
	 * stuck for 11 minutes is therefore sent again.
	 */
	private void request(final SAPRFCFunctionCheck fc) {

		long current = System.currentTimeMillis();

		if (fc.status == 1) {
			if (fc.started > current - (10 * 60 * 1000)) {
				return;
			}
		}

		
		fc.status = 1;
		fc.started = System.currentTimeMillis();
		
		fc.finished = 0;
		fc.statusText = "Calling...";
		final RFCRequest req = new RFCRequest(fc.function, new RFCRequestListener() {

			@Override
			public boolean completed(RFCRequest f) {

				fc.finished = System.currentTimeMillis();
				if (f.error) {
					fc.statusText = f.errorText;
					// Missing functions and import parameter errors get status 3, and other
					// failures get status 4. checkForAlert treats both as not working.
					if (fc.statusText.contains("No such function") || fc.statusText.contains("Import parameter error")) {
						fc.status = 3;
					} else {
						fc.status = 4;
					}
				} else {
					fc.status = 2;
					fc.statusText = "Success";
					// f.function is still set here because success() clears it only after this
					// callback returns.
					fc.responseLength = f.function.responseLength();
				}

				log("Checked " + fc.function.name + " : " + fc.statusText);
				return true;
			}
		});

		for (Map.Entry<String, Object> e : fc.params.entrySet()) {
			req.param(e.getKey(), e.getValue());
		}

		if (fc.enableTables != null) {
			if (fc.enableTables.length > 0) {
				req.enableTables(fc.enableTables);
			}
		}
		
		// This flag makes the request run even when the connector has an error recorded for this
		// function.
		req.rfc_check = true;
		req.execute(this.connector);
	}

}
