/*
 * Supports inserting a discovered SAP instance or HANA database into the inventory. testDatabase
 * checks a HANA logon before anything is saved. activate runs after saving and loads the group,
 * host, system and item into the Manager in that order, because each step needs the one before it.
 * configureRfc then tests the RFC logon of an inserted instance and stores it. Bad input is
 * reported with IllegalArgumentException and server-side failures with IllegalStateException, both
 * with messages written for the user.
 */
package com.beldelia.server.api.discovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.sap.rfc.SAPRFCConnectionData;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.server.Manager;
import com.beldelia.server.autodiscovery.DiscoveryConfig;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.system.SRGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What happens around the inventory insertion of a discovered item: the HANA connection test
 * before saving, loading the saved group, host, system and item into the running monitor, and the
 * RFC connection of an inserted instance.
 */
final class DiscoveryInsertion {

	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private DiscoveryInsertion() {}

	/** RFC logon data for an inserted instance. The host is optional (default: the instance host). */
	record Rfc(String client, String user, String password, String host, String router) {
		/**
		 * Hides every field, so logging the record prints neither the user nor the password.
		 */
		@Override
		public String toString() {
			return "Rfc[credentials=REDACTED]";
		}

		/**
		 * Example: {"client":"100","user":"U1","password":"p"} gives Rfc("100","U1","p","",""),
		 * and the empty host later means the instance's own host.
		 */
		static Rfc parse(String json) {
			if (json == null || json.isBlank()) throw new IllegalArgumentException("Enter the RFC client, user and password.");
			// The size is checked before parsing, so input over 8192 characters is never parsed.
			if (json.length() > 8_192) throw new IllegalArgumentException("RFC settings are too large.");
			JsonNode node;
			try {
				node = DiscoveryConfig.JSON.readTree(json);
			} catch (Exception e) {
				// The parser's own error is replaced by a fixed message, so nothing from the
				// input, including the password, is echoed back.
				throw new IllegalArgumentException("Invalid RFC settings.");
			}
			if (node == null || !node.isObject()) throw new IllegalArgumentException("Invalid RFC settings.");
			String client = DiscoveryInventory.text(node, "client", "", 3);
			String user = DiscoveryInventory.text(node, "user", "", 40);
			String password = DiscoveryInventory.text(node, "password", "", 256, false);
			String host = DiscoveryInventory.text(node, "host", "", 253);
			String router = DiscoveryInventory.text(node, "router", "", 1_024);
			// Exactly three digits are accepted: "100" passes, while "10" and "1000" fail.
			if (!client.matches("[0-9]{3}")) throw new IllegalArgumentException("The client must be a three-digit number.");
			if (user.isEmpty() || password.isEmpty()) throw new IllegalArgumentException("Enter the RFC user and password.");
			if (!host.isEmpty() && !host.matches("[A-Za-z0-9][A-Za-z0-9._:-]*"))
				throw new IllegalArgumentException("Enter a valid RFC host name or IP address.");
			// The (?s) flag lets "." match line breaks, so a CR or LF anywhere in the router
			// string is caught.
			if (!router.isEmpty() && (!router.startsWith("/H/") || router.matches("(?s).*[\\r\\n].*")))
				throw new IllegalArgumentException("A SAProuter string must start with /H/.");
			return new Rfc(client, user, password, host, router);
		}
	}

	/**
	 * Logs on to the discovered HANA database with the entered credentials, at the host name that
	 * will be monitored (the chosen existing host or the entered name) and the entered port.
	 */
	static void testDatabase(DatabaseSQLite db, DiscoveryInventory.Target target, DiscoveryInventory.Form form) {
		// The target must be a database, and both user and password must be given before any
		// lookup is done.
		if (!target.kind().equals("database")) throw new IllegalArgumentException("Only databases can be tested.");
		if (form.user.isBlank() || form.password.isEmpty())
			throw new IllegalArgumentException("Enter the database user and password to test the connection.");
		// The chosen host wins: an existing host id beats the entered name, which beats the
		// discovered IP. For example, hostId 0 and a blank name lead to target.ip().
		String host = form.hostName.isBlank() ? target.ip() : form.hostName;
		if (form.hostId > 0) {
			// Only a live host may be used; a removed or deleted one is refused.
			GenericTable row = db.getData("SELECT name FROM units WHERE id=? AND removed=0", form.hostId);
			if (row.error) throw new IllegalStateException("Inventory lookup failed.");
			if (!row.next()) throw new IllegalArgumentException("The selected host is no longer available.");
			host = row.getString("name");
		}
		DBGeneric connection = new DBGeneric("hdb", host, form.port, form.name, form.user, form.password);
		try {
			CallResult result = connection.connect();
			// The exception text, when present, is appended after a colon to the connection
			// message.
			if (result.error) throw new IllegalArgumentException(result.message
					+ (result.exception == null || result.exception.isBlank() ? "" : ": " + result.exception));
		} finally {
			// Runs in a finally block, so the test connection is closed whether or not the logon
			// works.
			connection.close();
		}
	}

	/**
	 * Loads what the insertion saved into the running monitor, so collection starts without a
	 * restart. The inventory is already saved, so failures only become warnings.
	 */
	static List<String> activate(Manager manager, DiscoveryInventory.Saved saved, DiscoveryInventory.Target target) {
		// Each step has its own try, so one failure turns into a warning and the later steps still
		// run. LinkageError is caught as well, so a class-loading failure in a collector also
		// becomes a warning.
		List<String> warnings = new ArrayList<>();
		String label = target.host() + " / " + target.number() + ": inventory saved, but ";
		String restart = " A normal BeldeLia restart will load the saved inventory.";
		try {
			// Items already in memory are not loaded again, so running activate twice adds no
			// duplicates.
			if (manager.groups.get(saved.groupId()) == null) loadGroup(manager, saved.groupId());
		} catch (Exception | LinkageError e) {
			warnings.add(label + "the group could not be loaded." + restart);
		}
		try {
			if (manager.hosts.get(saved.hostId()) == null) loadHost(manager, saved.hostId());
		} catch (Exception | LinkageError e) {
			warnings.add(label + "the host could not be started." + restart);
		}
		try {
			// Adds a new system and links the host to it.
			manager.systems.readFromDB();
			// readFromDB can finish without an exception and still leave the system unloaded, so
			// that case is checked separately.
			if (manager.systems.get(saved.systemId()) == null) warnings.add(label + "the system could not be loaded." + restart);
		} catch (Exception | LinkageError e) {
			warnings.add(label + "the system could not be loaded." + restart);
		}
		try {
			if (saved.kind().equals("instance")) {
				// Checked before loading to skip a present instance and again afterwards to
				// confirm the load.
				if (manager.instances.get(saved.itemId()) == null) loadInstance(manager, saved.itemId());
				if (manager.instances.get(saved.itemId()) == null) warnings.add(label + "the instance collectors could not be started." + restart);
			} else {
				// Databases are loaded through readFromDB, the same way
				// SAPIRecycleBin.restoreDatabase does it.
				manager.databases.readFromDB();
				if (manager.databases.get(saved.itemId()) == null) warnings.add(label + "the database monitor could not be started." + restart);
			}
		} catch (Exception | LinkageError e) {
			warnings.add(label + "collector activation failed." + restart);
		}
		return warnings;
	}

	/**
	 * Copies the same fields as SAPIRecycleBin.restoreGroup, but only from a live group row.
	 */
	private static void loadGroup(Manager manager, int id) {
		GenericTable row = manager.database.getData("SELECT id,type,code,name,icon,displayorder FROM groups WHERE id=? AND removed=0", id);
		if (row.error || !row.next()) throw new IllegalStateException("Group is unavailable");
		SRGroup group = new SRGroup(manager);
		group.id = id;
		group.setCode(row.getString("code"));
		group.setIcon(row.getInt("icon"));
		group.name = row.getString("name");
		group.setType(row.getString("type"));
		group.displayOrder = row.getInt("displayorder");
		manager.groups.add(group);
		manager.groups.update();
	}

	/**
	 * Throws when load leaves nothing under the id, which activate turns into a warning.
	 */
	private static void loadHost(Manager manager, int id) {
		manager.hosts.load(id);
		if (manager.hosts.get(id) == null) throw new IllegalStateException("Host is unavailable");
	}

	/**
	 * The host and system must already be in memory, which is why activate loads them first.
	 */
	private static void loadInstance(Manager manager, int id) {
		GenericTable row = manager.database.getData("SELECT environment,hostid,inr,name,port,lastactivity,sid,type FROM instances WHERE id=? AND removed=0", id);
		if (row.error || !row.next()) throw new IllegalStateException("Instance is unavailable");
		Host host = manager.hosts.get(row.getInt("hostid"));
		int sid = row.getInt("sid");
		if (host == null || manager.systems.get(sid) == null) throw new IllegalStateException("Host or system is not loaded");
		Instance instance = new Instance(manager, host, row.getInt("port"), row.getString("inr"));
		instance.id = id;
		instance.name = row.getString("name");
		instance.environment = EnvironmentCode.normalize(row.getString("environment"));
		instance.type = row.getByte("type");
		instance.SID = sid;
		instance.lastActivity = row.getLong("lastactivity");
		manager.instances.add(instance);
	}

	/**
	 * Connects RFC for an inserted instance and, when the logon works, saves the connection the
	 * way the instance RFC settings do. Returns connected, destination or error.
	 */
	static Map<String, Object> configureRfc(Manager manager, DiscoveryInventory.Target target, DiscoveryInventory.Saved saved,
			Rfc credentials) {
		// Both the target and the saved item must be instances, and the instance must be in memory
		// with an RFC connector.
		if (!target.kind().equals("instance") || !saved.kind().equals("instance"))
			throw new IllegalArgumentException("RFC can be configured for SAP instances only.");
		Instance instance = manager.instances.get(saved.itemId());
		if (instance == null || instance.rfc() == null)
			throw new IllegalStateException("The inserted instance is not active yet. Restart BeldeLia, then configure RFC on the instance.");
		SAPRFCConnector rfc = instance.rfc();
		SAPRFCConnectionData data = rfc.getData();
		// An empty host in the credentials means the instance's own host name is used.
		data.host = credentials.host().isEmpty() ? instance.hostName() : credentials.host();
		data.systemNumber = instance.nr;
		data.username = credentials.user();
		data.password = credentials.password();
		data.client = credentials.client();
		data.routerString = credentials.router();
		// The new data is applied before connect, so the logon test uses the entered credentials.
		rfc.update();
		Map<String, Object> status = new LinkedHashMap<>();
		CallResult result = rfc.connect(true);
		// A failed logon is only reported; nothing is written to saprfc.
		if (result.error) {
			status.put("connected", false);
			status.put("error", result.message);
			return status;
		}
		long now = System.currentTimeMillis();
		// The key is derived from the same timestamp that is stored in "changed". A null result
		// stops the call before the database is touched.
		String password = Crypto.encrypt(now + 839725L, data.password);
		if (password == null) throw new IllegalStateException("Could not protect the RFC password.");
		// An existing row for the instance is reused and its removed mark cleared; otherwise a new
		// row is inserted, so each instance keeps one saprfc row.
		long existing = manager.database.selectID("SELECT id FROM saprfc WHERE instanceid=?", instance.id);
		boolean failed = existing > 0
				? manager.database.executeBlocked("UPDATE saprfc SET removed=0,user=?,pass=?,destination=?,client=?,host=?,router=?,changed=? WHERE id=?",
						data.username, password, data.destinationName, data.client, data.host, data.routerString, now, existing).error
				: manager.database.executeBlocked("INSERT INTO saprfc(instanceid,user,pass,destination,client,host,router,changed) VALUES(?,?,?,?,?,?,?,?)",
						instance.id, data.username, password, data.destinationName, data.client, data.host, data.routerString, now).error;
		// At this point the connector already holds the new data in memory; only the stored copy
		// is missing.
		if (failed) throw new IllegalStateException("RFC connected, but its settings could not be saved. Configure RFC on the instance.");
		status.put("connected", true);
		status.put("destination", data.destinationName);
		return status;
	}
}
