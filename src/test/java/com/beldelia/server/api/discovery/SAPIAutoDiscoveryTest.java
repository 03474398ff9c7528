/*
 * Runs one discovery scan against a single loopback address where a HanaStandIn server and a plain
 * accepting socket listen on the ports of instance number nr. It then inserts the found database
 * and instance through the POST-only insertion operations, and drives a second scan through pause,
 * resume and stop. Data.discoveryLoopback and Data.hanaDriver are static settings changed for the
 * whole JVM. The shared admin client must be logged in before status() or waitState() are used.
 * The steps run in order in one test because later ones need the run id, the saved ids and the
 * open ports of earlier ones.
 */
package com.beldelia.server.api.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Data;
import com.beldelia.server.TestServer;
import com.beldelia.stubs.hana.HanaStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/** A scan of one loopback address where the HANA stand-in and a start-service port listen, and the insertion of what it found. */
class SAPIAutoDiscoveryTest {

	/**
	 * Set at the start of discovery() and read by the helpers; it is null until then.
	 */
	private static TestServer.Client admin;

	/**
	 * path() never returns null, so a reply without a status yields a missing node whose state
	 * text is empty.
	 */
	private static JsonNode status() {
		return admin.json("autodiscovery", "op", "status").path("status");
	}

	/**
	 * Polls at most 60 times, 500 ms apart (about 30 s), and returns the latest status whether or
	 * not the state was reached, so the caller's assertion shows the state actually seen.
	 */
	private static JsonNode waitState(String state) throws InterruptedException {
		for (int i = 0; i < 60 && !status().path("state").asText().equals(state); i++)
			Thread.sleep(500);
		return status();
	}

	/**
	 * Counts down from nr until both the SQL port 30015 + 100·nr and the start-service port 50013
	 * + 100·nr can be bound. For nr 99 these are 39915 and 59913; if either is taken the search
	 * moves to 98 (39815 and 59813). Each socket is closed by try-with-resources, so the ports are
	 * only checked, not held.
	 */
	private static int free(int nr) {
		for (int port : new int[] { 30_015 + 100 * nr, 50_013 + 100 * nr })
			try (ServerSocket s = new ServerSocket(port)) {
				s.getLocalPort();
			} catch (Exception e) {
				return free(nr - 1);
			}
		return nr;
	}

	@Test
	void discovery() throws Exception {
		admin = TestServer.login("admin", "admin");
		// Lets the scan target a loopback address, which DiscoveryTargets rejects while this flag
		// is off.
		Data.discoveryLoopback = true;
		Data.hanaDriver = HanaStandIn.class.getName();
		// The last octet runs from 10 to 209 and changes per run, e.g. nanoTime % 200 = 57 gives
		// 127.0.53.67.
		String ip = "127.0.53." + (10 + System.nanoTime() % 200);
		int nr = free(99);
		HanaStandIn.start(30_015 + 100 * nr, "../../stubs/hana/demo.sql");
		ServerSocket start = new ServerSocket(50_013 + 100 * nr, 5, InetAddress.getByName(ip));
		// Accepts and closes every connection so the scanner finds the port open. The loop ends
		// when accept throws, which happens once start is closed below.
		Thread accept = new Thread(() -> {
			while (true) try { start.accept().close(); } catch (Exception e) { return; }
		});
		// A daemon thread, so a loop still blocked in accept does not keep the JVM alive.
		accept.setDaemon(true);
		accept.start();
		String config = "{\"targets\":[\"" + ip + "\"],\"speed\":\"moderate\",\"timeoutMs\":1000}";

		assertEquals(65536, admin.json("autodiscovery", "op", "settings").path("limits").path("maxHosts").asInt());
		// One target gives 1 host and 200 probes; the two numbers come from two separate estimate
		// calls.
		assertEquals("1/200", admin.json("autodiscovery", "op", "estimate", "config", config).path("estimate").path("hosts").asInt() + "/"
				+ admin.json("autodiscovery", "op", "estimate", "config", config).path("estimate").path("probes").asInt());
		assertEquals(ip, admin.json("autodiscovery", "op", "save", "config", config).path("config").path("targets").get(0).asText());
		assertTrue(admin.json("autodiscovery", "op", "start", "config", config).path("success").asBoolean());
		assertEquals("completed", waitState("completed").path("state").asText());
		Map<Integer, String> ports = new HashMap<>();
		// Keys the found ports by number, each valued "<instance number> <service>", so one
		// assertion checks both fields.
		for (JsonNode port : admin.json("autodiscovery", "op", "results", "ip", ip).path("host").path("ports"))
			ports.put(port.path("port").asInt(), port.path("number").asText() + " " + port.path("service").asText());
		assertEquals(nr + " SAP HANA SQL", ports.get(30_015 + 100 * nr));
		assertEquals(nr + " SAP start service (HTTP)", ports.get(50_013 + 100 * nr));
		start.close();

		// insertion of the database: a new group, system and host, after a connection test
		String run = status().path("runId").asText(), db = "" + (30_015 + 100 * nr), code = "D" + nr;
		// Ids of -1 ask for a new group, system and host. The string stops inside the password
		// value, so each call appends its own password and the closing quote and brace.
		String selection = "{\"groupId\":-1,\"groupCode\":\"AD" + nr + "\",\"groupName\":\"Discovered\",\"systemId\":-1,\"systemCode\":\"" + code
				+ "\",\"systemName\":\"Discovered HANA\",\"hostId\":-1,\"hostName\":\"" + ip + "\",\"name\":\"HDB" + nr + "\",\"user\":\"SYSTEM\",\"password\":\"";
		// Parameters shared by the calls below. The requestId includes nanoTime, so each insertion
		// request is unique.
		String[] item = { "runId", run, "ip", ip, "kind", "database", "itemId", db, "requestId", "req-" + System.nanoTime() + "-0001" };
		// The same parameters over GET are refused before any insertion work.
		assertEquals("Insertion operations require POST.", admin.json("autodiscovery", concat(item, "op", "insert")).path("error").asText());
		assertTrue(admin.postJson("autodiscovery", concat(item, "op", "prepareInsertion", "selection", selection + "Manager1\"}")).path("ready").asBoolean());
		// A wrong password makes testDatabase answer with the database's logon error instead of
		// success.
		assertTrue(admin.postJson("autodiscovery", concat(item, "op", "testDatabase", "selection", selection + "wrong\"}")).path("error").asText()
				.contains("Wrong user name or password"));
		assertEquals("{\"success\":true}", admin.post("autodiscovery", concat(item, "op", "testDatabase", "selection", selection + "Manager1\"}")));
		// saved carries the new ids of the database, group, system and host, which the instance
		// below reuses.
		JsonNode saved = admin.postJson("autodiscovery", concat(item, "op", "insert", "selection", selection + "Manager1\"}")).path("saved");
		assertTrue(saved.path("created").asBoolean());
		// TestServer.start() returns the running server, whose database registry now holds the
		// inserted database under its id.
		assertEquals("HDB" + nr, TestServer.start().databases.get(saved.path("id").asInt()).name);

		// the start service as an instance of the same system and host, then its RFC logon
		String[] instance = { "runId", run, "ip", ip, "kind", "instance", "itemId", "" + (50_013 + 100 * nr), "requestId", "req-" + System.nanoTime() + "-0002",
				"selection", "{\"groupId\":" + saved.path("groupId") + ",\"systemId\":" + saved.path("systemId") + ",\"systemCode\":\"" + code
						+ "\",\"hostId\":" + saved.path("hostId") + "}" };
		// RFC configuration is refused until the instance itself is inserted.
		assertEquals("Insert the instance before configuring RFC.", admin.postJson("autodiscovery", concat(instance, "op", "configureRfc",
				"credentials", "{\"client\":\"001\",\"user\":\"RFCUSER\",\"password\":\"secret\"}")).path("error").asText());
		assertTrue(admin.postJson("autodiscovery", concat(instance, "op", "insert")).path("saved").path("created").asBoolean());
		assertTrue(admin.postJson("autodiscovery", concat(instance, "op", "configureRfc", "credentials",
				"{\"client\":\"001\",\"user\":\"RFCUSER\",\"password\":\"secret\"}")).path("rfcStatus").has("connected"));

		// a slow scan paused, resumed and stopped; its scope cannot change while it runs
		String slow = "{\"targets\":[\"" + ip + "\"],\"speed\":\"gentlest\",\"timeoutMs\":250}";
		admin.json("autodiscovery", "op", "start", "config", slow);
		// A gentlest-speed scan is still running when pause is sent right after start.
		assertEquals("paused", admin.json("autodiscovery", "op", "pause").path("status").path("state").asText());
		// Changing targets is refused while the scan exists, even when it is paused.
		assertEquals("Stop the running scan before changing its targets or scan options.",
				admin.json("autodiscovery", "op", "save", "config", "{\"targets\":[\"10.9.9.9\"]}").path("error").asText());
		assertEquals("running", admin.json("autodiscovery", "op", "resume").path("status").path("state").asText());
		admin.json("autodiscovery", "op", "stop");
		assertEquals("stopped", waitState("stopped").path("state").asText());
		// After stop no scan remains, so pause reports an error.
		assertEquals("No discovery scan is running.", admin.json("autodiscovery", "op", "pause").path("error").asText());
	}

	/**
	 * Returns a new array holding a's elements followed by b's; neither input array is changed.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
