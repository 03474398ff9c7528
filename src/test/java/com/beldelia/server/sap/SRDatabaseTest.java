/*
 * Adds a database on a free port where nothing listens and checks that a ping marks it unreachable
 * and raises alert 27 naming that port. It then moves the database to the port from
 * TestHana.standIn and checks that the next ping reaches it.
 */
package com.beldelia.server.sap;

import com.beldelia.server.TestHana;
import com.beldelia.server.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SRDatabaseTest {

	@Test
	void portCheckFollowsThePort() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		int port = TestHana.standIn(), id = TestHana.add(admin, "DBP", TestServer.freePort(), "Manager1");
		SRDatabase db = TestServer.start().databases.get(id);
		db.ping();
		assertFalse(db.reachable());
		assertTrue(admin.json("databases", "op", "get", "id", "" + id).get("pingstatus").asText().contains("Connection refused"));
		assertTrue(TestHana.alert(admin, id, 27).get("details").asText().startsWith("Port is not reachable [{" + db.port + "}] [DBP,"));
		admin.json("databases", "op", "setport", "id", "" + id, "port", "" + port);
		db.ping();
		assertTrue(db.reachable());
	}
}
