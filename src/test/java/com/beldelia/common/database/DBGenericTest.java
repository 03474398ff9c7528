/*
 * Runs DBGeneric against the local HANA server from TestHana. A refused logon sets authError, and
 * checkConnection then refuses without a new try until updateInfo gives new credentials. A closed
 * port is a plain connection error that leaves authError false.
 */
package com.beldelia.common.database;

import com.beldelia.common.utils.CallResult;
import com.beldelia.server.TestHana;
import com.beldelia.server.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DBGenericTest {

	@Test
	void refusedLogonIsNotTriedAgainUntilTheCredentialsChange() {
		int port = TestHana.standIn();
		DBGeneric db = new DBGeneric("hdb", "localhost", port, "HA1", "SYSTEM", "wrong");
		CallResult r = db.connect();
		assertEquals("Authentication failed", r.message);
		assertTrue(db.authError);
		// Answered from the authError flag, without another logon attempt.
		assertEquals("Previous auth error", db.checkConnection().message);
		db.updateInfo("SYSTEM", "Manager1", port);
		assertFalse(db.checkConnection().error);
		// The bound parameter 1 fills the ?, and three M_DISKS rows of the sample match.
		assertEquals(3, db.getData("select * from M_DISKS where TOTAL_SIZE > ?", 1).size());
	}

	@Test
	void closedPortIsAConnectionError() {
		// The server is still started, so only the port differs from the first test.
		TestHana.standIn();
		DBGeneric db = new DBGeneric("hdb", "localhost", TestServer.freePort(), "HA1", "SYSTEM", "Manager1");
		assertEquals("Cannot connect to database", db.connect().message);
		assertFalse(db.authError);
		assertTrue(db.getData("select 1").error);
	}
}
