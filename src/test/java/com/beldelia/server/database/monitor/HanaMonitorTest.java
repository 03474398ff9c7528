/*
 * Adds HANA databases on TestHana servers and checks what the server's background monitoring reads
 * from them: connection state, disk and log percentages, alerts raised from the data, and licence
 * status. Two tests change the server's tables through TestHana.sql before adding the database, so
 * the first collection already sees the changed values.
 */
package com.beldelia.server.database.monitor;

import com.beldelia.server.TestHana;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HanaMonitorTest {

	@Test
	void controllerCollectsInTheBackground() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		int id = TestHana.add(admin, "DBM", TestHana.standIn(), "Manager1");
		// the connection check marks it connected; rated HANA alerts become alerts of code 225
		JsonNode alert = TestHana.alert(admin, id, 225);
		assertTrue(alert.get("details").asText().matches("Disk usage \\(2\\)|License expiry \\(31\\)"), alert.toString());
		// Waits up to 60 TestHana.sleep() rounds for the server's database object to report
		// connected.
		for (int i = 0; i < 60 && !TestServer.start().databases.get(id).connected(); i++)
			TestHana.sleep();
		// findParents("id") returns every object in the reply that has an id field; the one with
		// this database's id is picked.
		JsonNode db = admin.json("databases", "op", "list").findParents("id").stream().filter(d -> d.get("id").asInt() == id).findFirst().get();
		assertTrue(db.get("connected").asBoolean());
		// Both percentages are computed from the server's preloaded disk rows.
		assertEquals(75, db.get("dpc").asInt());
		assertEquals(20, db.get("lpc").asInt());
	}

	@Test
	void dataUsageAboveTheThresholdRaisesAnAlert() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		int port = TestHana.standIn();
		// Set before adding the database, so the first read gives 380,000,000,000 bytes used.
		TestHana.sql(port, "update SYS.M_DISKS set USED_SIZE=380000000000 where USAGE_TYPE='DATA'");
		int id = TestHana.add(admin, "DBU", port, "Manager1");
		assertEquals(380000000000L, admin.json("databases", "op", "get", "id", "" + id).get("used").asLong());
		JsonNode alert = TestHana.alert(admin, id, 25);
		assertEquals(4, alert.get("t").asInt());
		// The details name the database right after the opening bracket.
		assertTrue(alert.get("details").asText().startsWith("Data usage is above 95% [DBU,"), alert.toString());
	}

	@Test
	void expiredLicenceIsReadAsInvalid() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		int port = TestHana.standIn();
		// Set before adding the database, so the first licence read already sees it invalid with
		// this expiry.
		TestHana.sql(port, "update SYS.M_LICENSES set VALID='FALSE', EXPIRATION_DATE=TIMESTAMP '2024-03-01 00:00:00'");
		JsonNode db = admin.json("databases", "op", "get", "id", "" + TestHana.add(admin, "DBL", port, "Manager1"));
		assertFalse(db.get("licensevalid").asBoolean());
		assertTrue(db.get("license").asText().startsWith("Invalid, expires 2024-03-01 00:00:00"), db.toString());
	}
}
