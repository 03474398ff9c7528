package com.beldelia.server;

import com.beldelia.stubs.hana.HanaStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * HANA databases for the tests: the HANA stand-in on a free port, filled from stubs/hana/demo.sql
 * (user SYSTEM, password Manager1), and databases added on it through the API.
 */
public final class TestHana {

	/**
	 * Zero means not yet created. sid and hostId set these once per JVM and are synchronized, so
	 * tests running in parallel share one system and one host instead of adding duplicates.
	 */
	private static int sid, hostId;

	private TestHana() {
	}

	/** Starts a stand-in with the demo data and returns its port. */
	public static int standIn() {
		Data.hanaDriver = HanaStandIn.class.getName();
		int port = TestServer.freePort();
		try {
			HanaStandIn.start(port, "../../stubs/hana/demo.sql");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return port;
	}

	/** Adds a HANA database on the port, on the host localhost, and returns its id. */
	public static int add(TestServer.Client admin, String name, int port, String pass) {
		JsonNode reply = admin.json("databases", "op", "add", "type", "hdb", "environment", "PRD", "name", name, "sid", "" + sid(admin),
				"hostid", "" + hostId(admin), "nr", "00", "port", "" + port, "user", "SYSTEM", "pass", pass);
		if (!reply.has("id"))
			throw new IllegalStateException("add " + name + ": " + reply);
		return reply.get("id").asInt();
	}

	public static synchronized int sid(TestServer.Client admin) {
		if (sid == 0)
			sid = admin.json("systems", "op", "addsystem", "sid", "T10", "name", "HANA tests", "environment", "PRD").get("id").asInt();
		return sid;
	}

	public static synchronized int hostId(TestServer.Client admin) {
		if (hostId == 0) {
			// The add reply is not read for an id. The id is found by listing hosts and matching
			// the name, so if several hosts are named localhost, the last one listed wins.
			admin.json("hosts", "op", "add", "name", "localhost", "ip", "127.0.0.1", "sid", "" + sid(admin), "machine", "1", "environment", "PRD");
			for (JsonNode host : admin.json("hosts", "op", "basiclist").get("hosts"))
				if (host.get("name").asText().equals("localhost"))
					hostId = host.get("id").asInt();
		}
		return hostId;
	}

	/** Runs an update on the stand-in's database, as the program's HANA user would. */
	public static void sql(int port, String sql) {
		Properties p = new Properties();
		p.setProperty("user", "SYSTEM");
		p.setProperty("password", "Manager1");
		try (Connection c = new HanaStandIn().connect("jdbc:sap://localhost:" + port + "/", p)) {
			c.createStatement().executeUpdate(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits up to a minute for an alert of the code on the database (the alerts thread queues them). */
	public static JsonNode alert(TestServer.Client admin, int dbid, int code) {
		// 120 rounds with a 500 ms sleep between them make the one-minute limit.
		for (int i = 0; i < 120; i++) {
			for (JsonNode a : admin.json("alerts", "op", "alerts").get("alerts"))
				if (a.get("dbid").asInt() == dbid && a.get("cd").asInt() == code)
					return a;
			sleep();
		}
		throw new AssertionError("no alert " + code + " on database " + dbid);
	}

	public static void sleep() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A logged-in supervisor: a user that admin adds, made type 99 in the users table. */
	public static TestServer.Client supervisor(TestServer.Client admin, String name) {
		admin.json("login", "op", "adduser", "name", name, "fullname", name, "pass", "Support123");
		// TestServer.start returns the already running Manager, so this update hits the same
		// database that the login below is checked against.
		TestServer.start().database.executeBlocked("update sr_users set type=99 where user=?", name);
		return TestServer.login(name, "Support123");
	}
}
