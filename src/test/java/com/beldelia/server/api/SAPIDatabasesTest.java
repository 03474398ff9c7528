/*
 * Tests the databases job against a local HANA server from TestHana: connection tests with a good
 * and a bad password, adding a tenant plus a second entry with a wrong password, the figures that
 * get reports, editing, the size history and the rights for running SQL. The size history is
 * polled by waitForHistory because it appears only after the monitor has run. The other calls
 * answer at once.
 */
package com.beldelia.server.api;

import com.beldelia.server.TestHana;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SAPIDatabasesTest {

	@Test
	void databasesAnswerFromTheStandIn() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		int port = TestHana.standIn();
		String host = "" + TestHana.hostId(admin), p = "" + port;
		assertTrue(admin.json("databases", "op", "test", "type", "hdb", "name", "DBA", "hostid", host, "port", p, "user", "SYSTEM", "pass", "Manager1").get("success").asBoolean());
		// The database's authentication error text, including its bracketed code, is passed
		// through unchanged in the error field.
		assertEquals("Authentication failed Wrong user name or password [28000-232]", admin.json("databases", "op", "test", "type", "hdb", "name", "DBA",
				"hostid", host, "port", p, "user", "SYSTEM", "pass", "wrong").get("error").asText());
		// The entry other is stored with a wrong password so that setlogin can be shown repairing
		// it below; add still succeeds and returns an id.
		int id = TestHana.add(admin, "DBA", port, "Manager1"), other = TestHana.add(admin, "SYSTEMDB@DBA", port, "wrong");
		// Databases from other tests may share the sid, so only the two ids added here are
		// counted.
		assertEquals(2, admin.json("databases", "op", "list", "sid", "" + TestHana.sid(admin)).findValues("id").stream()
				.filter(i -> i.asInt() == id || i.asInt() == other).count());

		// memory: process memory of the services summed, service CPU summed per host, host figures once
		JsonNode db = admin.json("databases", "op", "get", "id", "" + id);
		assertEquals(400000000000L, db.get("size").asLong());
		assertEquals(300000000000L, db.get("used").asLong());
		assertEquals(280000000000L, db.get("file").asLong());
		assertEquals(127000000000L, db.get("memoryprocess").asLong());
		assertEquals(256000000000L, db.get("memoryhost").asLong());
		assertEquals(31, db.get("cpu").asInt());
		assertEquals(41, db.get("cputotal").asInt());
		assertTrue(db.get("licensevalid").asBoolean());

		assertTrue(admin.json("databases", "op", "setdescription", "id", "" + id, "description", "Tenant A").get("success").asBoolean());
		assertTrue(admin.json("databases", "op", "setport", "id", "" + id, "port", p).get("success").asBoolean());
		// Setlogin checks the credentials before it accepts them: the bad password gets
		// Authentication failed, and the right one succeeds, after which properties reports
		// Healthy.
		assertEquals("Authentication failed", admin.json("databases", "op", "setlogin", "id", "" + other, "user", "SYSTEM", "password", "bad").get("error").asText());
		assertTrue(admin.json("databases", "op", "setlogin", "id", "" + other, "user", "SYSTEM", "password", "Manager1").get("success").asBoolean());
		assertEquals("Healthy", admin.json("databases", "op", "properties", "id", "" + other).get("healthy").asText());
		assertTrue(admin.json("databases", "op", "components", "id", "" + id).get("components").isArray());
		assertTrue(admin.json("databases", "op", "subusages").get("databases").isArray());
		// The first history row's datasize equals the size reported by get above.
		assertEquals(400000000000L, waitForHistory(admin, id).get("datasize").asLong());

		// Admin is refused executeselect. The supervisor made by TestHana.supervisor gets the
		// three M_DISKS rows.
		assertTrue(admin.json("databases", "op", "executeselect", "dbid", "" + id, "query", "select * from M_DISKS").has("error"));
		TestServer.Client support = TestHana.supervisor(admin, "support10");
		assertEquals(3, support.json("databases", "op", "executeselect", "dbid", "" + id, "query", "select * from M_DISKS").get("rowcount").asInt());

		assertTrue(admin.json("databases", "op", "remove", "id", "" + other).get("success").asBoolean());
		// List without a sid covers every database, so the removed id must be absent from all of
		// them.
		assertFalse(admin.json("databases", "op", "list").findValues("id").stream().anyMatch(i -> i.asInt() == other));
	}

	/** The monitor writes the size history through the stats queue. */
	private static JsonNode waitForHistory(TestServer.Client admin, int id) {
		// Polls up to 50 times, 200 ms apart (about 10 seconds), and returns the first row once
		// any exists.
		for (int i = 0; i < 50; i++) {
			JsonNode rows = admin.json("databases", "op", "sizehistory", "id", "" + id).get("rows");
			if (rows.size() > 0)
				return rows.get(0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interruption becomes an unchecked exception, so the helper needs no throws
				// clause.
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("no size history");
	}
}
