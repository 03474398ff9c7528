/*
 * Registers HANA databases on servers from TestHana.standIn() through an admin session and reads
 * the "hana" API back from them. The first test calls each monitoring operation once, then checks
 * single values from the server's preloaded data. The second writes extra rows into one server's
 * tables and checks that only that database's connected applications change. Each
 * TestHana.standIn() call yields its own port, so rows inserted through one port stay out of the
 * other database.
 */
package com.beldelia.server.api.database;

import com.beldelia.server.TestHana;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SAPIHanaTest {

	@Test
	void monitoringViewsAnswerFromTheStandIn() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		// TestHana.add returns an int id; prefixing "" turns it into the string that the request
		// parameters take.
		String dbid = "" + TestHana.add(admin, "DBH", TestHana.standIn(), "Manager1");
		// Every operation must answer without an "error" field. The operation name is the failure
		// message, so a failing run names the op that broke.
		for (String op : ("servicememory backupsummary backups backupsizeestimation licences activestatements systemoverview connections transactions "
				+ "tasks tablelocks users configurationparameters alertchecks currentalerts alerthistory expensivestatements servicethreads sqlplancache "
				+ "biggesttablesbysize biggesttablesbyrecordcount blockedtransactions objectlocks recordlocks lockwaitinghistory systemavailability "
				+ "supportedfeatures systemviews systemmonitors triggers loadhistory").split(" "))
			assertFalse(admin.json("hana", "op", op, "dbid", dbid).has("error"), op);
		// result columns are named by their aliases, as HANA names them
		assertEquals("log_mode", admin.json("hana", "op", "configurationparameters", "dbid", dbid).get("rows").get(1).get("K").asText());
		assertEquals("DDIC", admin.json("hana", "op", "transactions", "dbid", dbid).get("rows").get(0).get("APP_USER").asText());
		assertEquals(1, admin.json("hana", "op", "alerthistory", "dbid", dbid).get("rowcount").asInt());
		assertEquals("K0123456789", admin.json("hana", "op", "systemviewdetails", "dbid", dbid, "view", "M_LICENSES").get("rows").get(0).get("HARDWARE_KEY").asText());
		assertEquals("SELECT,UPDATE", admin.json("hana", "op", "userprivileges", "dbid", dbid, "user", "SAPHA1").get("rows").get(0).get("PRIVILEGES").asText());
		assertEquals("CATALOG READ", admin.json("hana", "op", "usersystemprivileges", "dbid", dbid, "user", "SAPHA1").get("rows").get(0).get("PRIVILEGE").asText());
		assertEquals(2, admin.json("hana", "op", "usereffectiveroles", "dbid", dbid, "user", "SAPHA1").get("rowcount").asInt());
		// The dashboard operation takes the database as "id", while the other operations take
		// "dbid".
		JsonNode dashboard = admin.json("hana", "op", "dashboard", "id", dbid);
		assertEquals(20000000000L, dashboard.get("logused").asLong());
	}

	@Test
	void connectedApplicationsOfEachDatabase() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		int port = TestHana.standIn();
		// Only the first database's port receives the inserts below. The second database comes
		// from a fresh TestHana.standIn() call and keeps only the preloaded applications.
		String one = "" + TestHana.add(admin, "DBC", port, "Manager1"), two = "" + TestHana.add(admin, "DBD", TestHana.standIn(), "Manager1");
		TestHana.sql(port, "INSERT INTO M_CONNECTIONS (HOST, PORT, CONNECTION_ID, CONNECTION_STATUS, USER_NAME) VALUES ('hana1', 30003, 200103, 'IDLE', 'REPORTER')");
		// Uses the same host, port and connection id as the row above; with both rows, "Reports"
		// joins the application list of the first database only.
		TestHana.sql(port, "INSERT INTO M_SESSION_CONTEXT VALUES ('hana1', 30003, 200103, 'APPLICATION', 'Reports')");
		assertEquals("[\"ABAP:HA1\", \"HDBStudio\", \"Reports\"]", applications(admin, one));
		assertEquals("[\"ABAP:HA1\", \"HDBStudio\"]", applications(admin, two));
		// The inserted connection is the third row, after the two preloaded applications, which
		// matches the order of the list checked above.
		assertEquals("REPORTER", admin.json("hana", "op", "connectedapplications", "dbid", one).get("rows").get(2).get("USER_NAME").asText());
	}

	/**
	 * Collects every "APP" field anywhere in the reply, in document order, and renders the list as
	 * JSON text, e.g. ["ABAP:HA1", "HDBStudio"].
	 */
	private static String applications(TestServer.Client admin, String dbid) {
		return admin.json("hana", "op", "connectedapplications", "dbid", dbid).findValues("APP").toString();
	}
}
