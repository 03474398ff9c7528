/*
 * Monitors the SAP trust relationships of the connected system. When timeGetList reports that
 * 3,600,000 ms (one hour) have passed, it reads the trusted and trusting entry tables over RFC and
 * merges their rows into the shared systems map. After each read it drops any entry of that type
 * that the latest read did not return. Every execute call then takes at most one entry from a
 * queue and runs an RFC trust check on its destination, which updates that entry's status fields
 * and raises or deactivates alerts. json renders the map split into trusted and trusting arrays.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.sap.SAPRFCController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SAPTrustedSystems extends RFCCaller {

	/**
	 * Limits how often the status queue is refilled with every known entry.
	 */
	private Time timeCheckStatus = new Time();
	private Time timeGetList = new Time();
	/**
	 * Keyed by SAPTrustedSystem.hash(). Holds both trusted and trusting entries, told apart by
	 * their type field.
	 */
	public ConcurrentHashMap<String, SAPTrustedSystem> systems = new ConcurrentHashMap<String, SAPTrustedSystem>();
	/**
	 * Pending status checks. One entry is polled per execute call, so a full round takes as many
	 * calls as there are entries.
	 */
	private Queue<SAPTrustedSystem> queue = new ArrayDeque<>();

	public SAPTrustedSystems(SAPRFCController controller) {
		super("SAPTrustedSystems", controller);
		
		// This interval is the same as the list-reload interval used in execute.
		defineCheck("sap.trusted-systems", "Trusted systems", 3600000L);
		defineCheck("sap.trusting-systems", "Trusting systems", 3600000L);
	}

	@Override
	public boolean execute() {

		if (!controller.connected()) {
			return false;
		}

		if (timeGetList.elapsed(3600000L)) {
			// Separate try blocks, so a failure reading the trusted list does not stop the
			// trusting list from being read.
			try {
				checkTrusted();
			} catch (Exception e) {
				error("TRUSTED " + e.getMessage());
			}

			try {
				checkTrusting();
			} catch (Exception e) {
				error("TRUSTING " + e.getMessage());
			}
		}

		// Runs on every call, whether or not the lists were reloaded.
		try {
			checkStatuses();
		} catch (Exception e) {
			error("CHECKSATUSES " + e.getMessage());
		}

		return true;
	}

	private void checkTrusted() {
		// The "*" wildcards for license number and system ID request every entry.
		requestCheck("sap.trusted-systems", "Trusted-system entries read.", this::trustedLoaded, listener -> new RFCRequest(SAPRFCFunctions.RFC_READ_TRUSTED_SYSTEM_ENTRY, listener)
				.param("AUTHORITY_CHECK", "")
				.param("LICENSE_NR", "*")
				.param("RFCSYSTEMID", "*")
				.execute(connector));
	}

	private boolean trustedLoaded(RFCRequest request) {
		if (request.error) {
			return error(request.errorText);
		}

		// Prefers the newer table name and falls back to the older one. It fails only if neither
		// table is present.
		JCoTable table = request.function.table("RFCSYSACL_NEW_TABLE");

		if (table == null) {
			table = request.function.table("RFCSYSACL_TABLE");
		}

		if (table == null) {
			return checkFailure("Cannot get table:RFCSYSACL_TABLE");
		}
		return tableLoaded(table, "trusted");
	}

	private void checkTrusting() {
		requestCheck("sap.trusting-systems", "Trusting-system entries read.", this::trustingLoaded, listener -> new RFCRequest(SAPRFCFunctions.RFC_READ_TRUSTING_SYSTEM_ENTRY, listener)
				.param("AUTHORITY_CHECK", "")
				.param("LLICENSE_NR", "*")
				.param("RFCTRUST_ID", "*")
				.param("RFCTRUST_SY", "*")
				.param("TLICENSE_NR", "*")
				.execute(connector));
	}

	private boolean trustingLoaded(RFCRequest request) {
		if (request.error) {
			return error(request.errorText);
		}

		// Same newer-then-older table fallback as trustedLoaded.
		JCoTable table = request.function.table("RFCTRUST_NEW_TABLE");

		if (table == null) {
			table = request.function.table("RFCTRUST_TABLE");
		}

		if (table == null) {
			return checkFailure("Cannot get table:RFCTRUST_TABLE");
		}

		return tableLoaded(table, "trusting");
	}

	private boolean tableLoaded(JCoTable table, String type) {
		measure(type.equals("trusted") ? "trusted_systems" : "trusting_systems", "returned relationships", table.getNumRows());
		// One timestamp is stamped on every row of this load. The sweep below uses it to find
		// entries that were not returned.
		long time = System.currentTimeMillis();
		JCOTableReader r = new JCOTableReader(table);
		for (int i = 0; i < table.getNumRows(); i++) {
			// Selects the row that the following reader calls read from.
			table.setRow(i);
			SAPTrustedSystem system = new SAPTrustedSystem(type);
			system.destination = r.getString("RFCDEST");
			system.createdUser = r.getString("RFCCREUSER");
			system.changedUser = r.getString("RFCATRUSER");
			system.scode = r.getString("RFCTRUSTSY");
			system.dateUpdated = r.getString("RFCATRDATE");
			system.host = r.getString("RFCMSGSRV");
			system.LLicense = r.getString("LLICENSE_NR");
			system.TLicense = r.getString("TLICENSE_NR");
			system.version = r.getString("RFCVERSION");
			system.read = time;

			String id = system.hash();

			// Re-defined for each row on every load. The id comes from type and destination, so it
			// stays the same across loads.
			defineCheck(statusCheckId(system), "Trust status: " + system.destination, () -> Periods.SAP_TRUSTED_SYSTEMS.time);

			// An existing entry keeps its object, with its status, error time and alert hash, and
			// only gets a new read stamp. Unknown ids are inserted.
			SAPTrustedSystem oldSys = systems.get(id);
			if (oldSys == null) {
				systems.put(id, system);
			}
			else {
				oldSys.read = time;
			}
		}

		log(type + " list loaded. record count:" + table.getNumRows());
		checkSummary("Read " + table.getNumRows() + " " + type + " system entries.");
		// Sweep: an entry of this type whose read stamp differs from this load's time was not
		// returned, for example one still stamped with the previous hour's time. Its check is
		// removed, it is dequeued, and it is dropped from the map. Entries of the other type are
		// skipped, so a trusted load never purges trusting entries.
		Iterator<Map.Entry<String, SAPTrustedSystem>> i = systems.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry<String, SAPTrustedSystem> entry = i.next();
			SAPTrustedSystem s = entry.getValue();
			if (!s.type.equals(type))
				continue;
			if (s.read != time) {
				removeCheck(statusCheckId(s));
				queue.remove(s);
				try {
					i.remove();
				} catch (Exception e) {
				}
			}
		}

		return true;
	}

	private boolean checkStatuses() {

		// Nothing to check until a list has been loaded.
		if (systems.isEmpty())
			return false;

		// Refills only once the previous round has been fully drained and the period has elapsed.
		if (queue.isEmpty() && this.timeCheckStatus.elapsed(Periods.SAP_TRUSTED_SYSTEMS)) {
			for (SAPTrustedSystem m : systems.values()) {
				queue.add(m);
			}
		}

		SAPTrustedSystem system = queue.poll();

		if (system == null) {
			return false;
		}

		checkStatus(system);

		return true;
	}

	private boolean checkStatus(final SAPTrustedSystem system) {
		// Uses the same check id that tableLoaded defined. The callback captures the entry so its
		// result lands on that object.
		return requestCheck(statusCheckId(system), "Trust status checked: " + system.destination + ".", r -> statusLoaded(r, system), listener -> new RFCRequest(SAPRFCFunctions.RFC_TRUSTED_CHECK, listener)
				.param("RFCDEST", system.destination)
				.execute(connector));
	}

	private String statusCheckId(SAPTrustedSystem system) {
		// A name-based UUID of "type|destination" gives a stable id, so "trusted|X" maps to the
		// same check id on every load.
		return "sap.trust-status." + UUID.nameUUIDFromBytes((system.type + "|" + system.destination).getBytes(StandardCharsets.UTF_8));
	}

	private boolean statusLoaded(RFCRequest request, SAPTrustedSystem system) {

		if (request.error) {
			return error("STATUSCHECK " + request.errorText);
		}
		// A blank ERROR_MESSAGE counts as a pass. It is measured as 1.0, and a failure as 0.0.
		String status = request.function.get("ERROR_MESSAGE").trim();
		measure("trust_test_ok", system.type + " / " + system.destination, status.isBlank() ? 1.0 : 0.0);
		checkSummary(system.destination + ": " + (status.isBlank() ? "trust check passed." : status));
		system.statusCheched = System.currentTimeMillis();
		if (status.isBlank()) {
			system.statusError = "";
			log("Status OK - " + system.scode + " " + system.destination);
			// Deactivates only when a failure run was open, using the hash stored when the alert
			// was created.
			if (system.statusErrorTime > 0) {
				manager.alerts.deactivate(system.statusAlertHash);
			}
			system.statusErrorTime = 0;
		}
		else {
			// Keeps the time of the first failure in an unbroken run, so the failure duration
			// grows until a pass resets it to 0.
			if (system.statusErrorTime < 1) {
				system.statusErrorTime = System.currentTimeMillis();
			}

			system.statusError = status;
			error("STATUS ERROR - " + system.scode + " " + system.destination + " -- " + status);

			// When trusted() is true, the failure is logged and recorded but no alert is raised.
			if (system.trusted())
				return true;

			// Whole minutes since the first failure. For example, 45.5 minutes gives d = 45, which
			// is passed to the setting-228 thresholds.
			long d = (System.currentTimeMillis() - system.statusErrorTime) / 60000;
			// this.system is the monitored system inherited from the superclass, not the parameter
			// that shadows it.
			AlertSetting settings = AlertSettings.get(this.system, 228);
			byte type = settings.getType(d);

			if (type > 0) {
				String message = system.scode + " - " + system.destination;
				SRAlert alert = manager.alerts.creator.create(this.system, type, settings.code, settings.name, message, status);
				// Stored so that a later passing check can deactivate this alert.
				system.statusAlertHash = alert.generateStatusHash();
				manager.alerts.queue(alert);
			}
		}

		return true;
	}

	/**
	 * Returns false so callers can return error(...) as a failed result. log returns true for the
	 * same pattern.
	 */
	private boolean error(String message) {
		SRFileLogger.logDaily("sap_trusted_systems_" + system.getCode(), "ERROR - " + message);
		return false;
	}

	private boolean log(String message) {
		SRFileLogger.logDaily("sap_trusted_systems_" + system.getCode(), message);
		return true;
	}

	// JSON
	public String json() {
		// Errors are logged and returned as an error JSON string instead of being thrown.
		try {
			return _json();
		} catch (Exception e) {
			error("JSON creation error:" + e.getMessage());
			return JsonUtils.error(e.getMessage());
		}
	}

	private String _json() {
		SRJson json = new SRJson();
		json.add("sid", system.id);
		json.add("scode", system.getCode());
		SRJsonNode jTrusted = json.addArray("trusted");
		SRJsonNode jTrusting = json.addArray("trusting");

		for (SAPTrustedSystem t : systems.values()) {
			SRJsonNode j = new SRJsonNode();
			j.add("version", t.version);
			j.add("scode", t.scode);
			j.add("destination", t.destination);
			j.add("user", t.changedUser);
			j.add("date", t.dateUpdated);
			j.add("statuserror", t.statusError);
			j.add("host", t.host);
			j.add("tlicense", t.TLicense);
			j.add("llicense", t.LLicense);
			j.add("checked", t.statusCheched);
			// Any type other than "trusted" goes into the trusting array.
			if (t.type.equals("trusted")) {
				jTrusted.addToArray(j);
			}
			else {
				jTrusting.addToArray(j);
			}
		}

		return json.toString();
	}
}
