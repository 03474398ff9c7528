/*
 * Checks the server's API routing. An unknown API is rejected by name. When the licence check
 * fails, most APIs answer with a no-licence error, while login, settings and the licence manager
 * keep working.
 */
package com.beldelia.server.api;

import static com.beldelia.server.api.SAPILoginTest.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Manager;
import com.beldelia.server.TestServer;
import com.beldelia.server.TestServer.Client;
import com.beldelia.server.license.SRLicense;

import org.junit.jupiter.api.Test;

class APIRouterTest {

	@Test
	void licenceGate() {
		Manager manager = TestServer.start();
		Client admin = TestServer.login("admin", "admin");
		assertEquals("Invalid API Call:nosuch", error(admin.json("nosuch")));
		// the demo ends 30 days after the oldest host was created
		String name = "old" + System.nanoTime();
		// A removed unit created 31 days ago moves the oldest creation date past the 30-day demo,
		// so the next check fails.
		manager.database.executeBlocked("insert into units(name,created,removed) values(?,?,1)", name, System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		try {
			assertFalse(SRLicense.check(manager));
			assertTrue(error(admin.json("company", "op", "info")).startsWith("No license."));
			assertTrue(error(admin.json("systeminfo")).startsWith("No license."));
			// login, settings and the licence manager still answer, so a licence can be activated
			assertFalse(admin.json("settings", "op", "get", "key", "language").has("error"));
			assertFalse(admin.json("licensemanager", "op", "info").path("valid").asBoolean());
			assertTrue(admin.json("licensemanager", "op", "activate").has("error"));
			assertEquals("admin", TestServer.login("admin", "admin").json("login", "op", "self").path("username").asText());
		} finally {
			// The finally block deletes the row and reruns the check, so the licence is valid
			// again for the other tests sharing this server, even when an assertion above failed.
			manager.database.executeBlocked("delete from units where name=?", name);
			SRLicense.check(manager);
		}
		assertTrue(SRLicense.valid());
	}
}
