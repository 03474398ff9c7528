/*
 * Starts a RelayStandIn on a free port and points the server's remote connector at it through the
 * beldelia.remotePort system property. The relay then exchanges frames with the server: the HELLO
 * on connect, pings, status and relayed API calls, including one answered later by a probe. After
 * switching the connector off and seeing the connection close, the test turns it on again with the
 * relay closed and waits for alert 1000.
 */
package com.beldelia.server.api.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.TestServer;
import com.beldelia.server.host.ProbeFixture;
import com.beldelia.stubs.RelayStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import java.io.IOException;

/** The monitoring-center relay: connection, HELLO, relayed calls, switching off, and alert 1000 while it is down. */
class RemoteConnectorTest {

	@Test
	void relay() throws Exception {
		TestServer.Client admin = TestServer.login("admin", "admin");
		// A per-run key, so the HELLO check below matches only this run's key.
		String key = "key-" + System.nanoTime();
		try (RelayStandIn relay = RelayStandIn.start(0, "standin")) {
			System.setProperty("beldelia.remotePort", "" + relay.port());
			admin.json("application", "op", "enablemonitoringcenter", "enabled", "true");
			assertTrue(admin.json("settings", "op", "set", "name", "apiKey", "value", key).path("success").asBoolean());
			// Waits up to 40 s for the connector's first frame, which must be HELLO followed by
			// JSON carrying the key just set.
			String hello = relay.accept(40000);
			assertTrue(hello.startsWith("HELLO|{") && hello.contains("\"apiKey\":\"" + key + "\""), hello);
			// Each send returns the server's reply frame: "PING|<number>" for remoteping and
			// "<number>|<json>" for relayed API calls.
			assertTrue(relay.send("remoteping").matches("PING\\|\\d+"));
			assertTrue(relay.send("remotestatus").matches("STATUS\\|\\{\"systems\":\\[.*\"lr\":\\d+}"));
			String info = relay.send("application", "op", "info");
			assertTrue(info.matches("\\d+\\|\\{\"name\":\"BeldeLia\".*\"remoteconnected\":true.*"), info);
			// the relay's user is a remote guest, refused by the local-only APIs
			assertTrue(relay.send("autodiscovery", "op", "settings").endsWith("|{\"success\":false,\"error\":\"Autodiscovery requires a local administrator account\"}"));
			JsonNode status = admin.json("remote", "op", "status");
			// The exact JSON also fixes the field order. The target is the loopback address and
			// the relay's port.
			assertEquals("{\"apikeyset\":true,\"enabled\":true,\"created\":true,\"connected\":true,\"target\":\"127.0.0.1:" + relay.port() + "\"}",
					status.toString());
			// A guest login gets an error, so only the admin can switch the connector.
			assertTrue(TestServer.login("guest", "guest").json("application", "op", "enablemonitoringcenter", "enabled", "false").has("error"));
			// a reply that comes later from a probe goes out without waiting for the relay's next frame
			ProbeFixture.probe("127.0.7.50");
			// The unit id of the probe's host, found from its source address.
			String cores = relay.send("unit", "op", "cores", "id", "" + ProbeFixture.hostId("127.0.7.50"));
			assertTrue(cores.matches("\\d+\\|\\{.*\"cores\".*"), cores);
			assertTrue(admin.json("application", "op", "enablemonitoringcenter", "enabled", "false").path("success").asBoolean());
			assertEquals(false, admin.json("remote", "op", "status").path("connected").asBoolean());
			// Once switched off the connection is closed, so the next send fails.
			assertThrows(IOException.class, () -> relay.send("remoteping"));
		}
		// relay down, alert 1000 from the first status check of a new connector (info threshold 0 minutes)
		admin.json("alertsettings", "op", "setthresholds", "code", "1000", "min", "-1", "max", "100", "info", "0", "warning", "5", "critical",
				"20", "fatal", "-1");
		// The relay is closed by now, so the new connector cannot connect.
		admin.json("application", "op", "enablemonitoringcenter", "enabled", "true");
		admin.json("settings", "op", "set", "name", "apiKey", "value", key);
		JsonNode alert = null;
		// Checks once a second for up to 30 s, keeping the last alert of code 1000 in the list.
		for (int i = 0; i < 30 && alert == null; i++) {
			Thread.sleep(1000);
			for (JsonNode a : admin.json("alerts", "op", "alerts").path("alerts"))
				if (a.path("cd").asInt() == 1000) alert = a;
		}
		// String.valueOf prints "null" as the message when no alert came.
		assertTrue(alert != null && alert.path("details").asText().startsWith("Cannot connect to 127.0.0.1:"), String.valueOf(alert));
		admin.json("application", "op", "enablemonitoringcenter", "enabled", "false");
	}
}
