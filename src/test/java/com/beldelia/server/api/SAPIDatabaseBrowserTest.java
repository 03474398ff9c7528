/*
 * Registers a database on the local HANA server that TestHana.standIn starts, then walks the
 * databasebrowser job over it: listing, reading back, a connection test, the object tree, the
 * table list and row data, and finally removal. Row data is fetched with a supervisor client made
 * by TestHana.supervisor, while admin handles the rest.
 */
package com.beldelia.server.api;

import com.beldelia.server.TestHana;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SAPIDatabaseBrowserTest {

	@Test
	void browsesTheStandIn() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		// The port from standIn goes to add, which returns the new database id; that id ties
		// listdatabases, get, gettree and the removal together.
		int port = TestHana.standIn(), id = TestHana.add(admin, "DBB", port, "Manager1");
		String dbid = "" + id;
		// The check runs on raw JSON text, so the order id, ip, port within the reply is part of
		// what is asserted.
		assertTrue(admin.get("databasebrowser", "op", "listdatabases").contains("{\"id\":" + id + ",\"ip\":\"127.0.0.1\",\"port\":" + port));
		assertEquals("DBB", admin.json("databasebrowser", "op", "get", "databaseid", dbid).get("rows").get(0).get("dbname").asText());
		assertTrue(admin.json("databasebrowser", "op", "test", "type", "hdb", "ip", "localhost", "port", "" + port, "dbname", "DBB", "user", "SYSTEM",
				"pass", "Manager1").get("success").asBoolean());
		assertTrue(admin.get("databasebrowser", "op", "gettree", "dbid", dbid).contains("{\"n\":\"M_DISKS\",\"t\":\"table\"}"));
		JsonNode tables = admin.json("databasebrowser", "op", "listtables", "dbid", dbid, "catalog", "default", "schema", "SYS", "type", "BASE TABLE");
		assertTrue(tables.get("tables").findValuesAsText("n").contains("M_LICENSES"));

		TestServer.Client support = TestHana.supervisor(admin, "support10b");
		JsonNode data = support.json("databasebrowser", "op", "listdata", "dbid", dbid, "catalog", "null", "schema", "SYS", "table", "M_LICENSES");
		assertEquals("K0123456789", data.get("rows").get(0).get("HARDWARE_KEY").asText());

		assertTrue(admin.json("databasebrowser", "op", "removedatabase", "databaseid", dbid).get("success").asBoolean());
		// After removal the id is also gone from the databases map of the running server that
		// TestServer.start returns, not only from the API reply.
		assertNull(TestServer.start().databases.get(id));
	}
}
