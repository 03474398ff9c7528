/*
 * Starts SAPControlStandIn on a random loopback address, registers a system, a host at that
 * address and two instances numbered 00 and 01, then drives the instances, javainstance,
 * databases, hosts and sapscanner jobs against it. Some jobs are answered by direct web service
 * calls, others through a pipe opened by PipeProbe on the port in the beldelia.probePort system
 * property; sapHost waits until a piped call answers before any test runs. The static fields are
 * filled once in sapHost and shared by every test, which is why startStopAndProcessAlert starts
 * again what it stops.
 */
package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.saphostcontrol.GetComputerSystemResponse;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.TestServer;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.stubs.SAPControlStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The instance jobs against the SAP web services stand-in: directly, and piped through a probe. */
class SAPInstancesTest {

	private static final TestServer.Client admin = TestServer.login("admin", "admin");
	private static String address;
	private static SAPControlStandIn sap;
	private static String sid, hostId, abap, java;

	@BeforeAll
	static void sapHost() throws Exception {
		Random random = new Random();
		// Every 127.x.x.x address is loopback, so a random one gives each run its own host; the
		// host is later found by that address used as its name.
		address = "127.0." + (1 + random.nextInt(250)) + "." + (2 + random.nextInt(250));
		// The data file path is resolved against the working directory of the test run.
		sap = new SAPControlStandIn(new File("../../stubs/sapcontrol-data.json"));
		sap.start(address);
		sid = admin.json("systems", "op", "addsystem", "sid", "S" + random.nextInt(99999), "name", "SAP test", "environment", "DEV").path("id").asText();
		admin.json("hosts", "op", "add", "name", address, "ip", address, "sid", sid, "machine", "1", "environment", "DEV");
		// The host's id is found by scanning basiclist for the address used as its name.
		for (JsonNode host : admin.json("hosts", "op", "basiclist").path("hosts"))
			if (host.path("name").asText().equals(address))
				hostId = host.path("id").asText();
		abap = admin.json("instances", "op", "add", "hostid", hostId, "nr", "00", "sid", sid, "name", "PAS", "environment", "DEV").path("id").asText();
		java = admin.json("instances", "op", "add", "hostid", hostId, "nr", "01", "sid", sid, "name", "Java", "environment", "DEV").path("id").asText();
		// The probe object is not kept; the wait below shows that piped calls answer before any
		// test starts.
		new PipeProbe(Integer.getInteger("beldelia.probePort"), address);
		// pipedCalls reads this same queue statistic, so the statistics field appearing means the
		// pipe is up.
		waitFor(() -> instances("instancequeuestatistic", abap), r -> r.has("statistics"));
	}

	@AfterAll
	static void stop() {
		sap.stop();
	}

	/**
	 * Puts op and id in front of the extra name and value pairs, so callers pass only the pairs
	 * for that op.
	 */
	private static JsonNode instances(String op, String id, String... more) {
		String[] params = new String[4 + more.length];
		params[0] = "op";
		params[1] = op;
		params[2] = "id";
		params[3] = id;
		System.arraycopy(more, 0, params, 4, more.length);
		return admin.json("instances", params);
	}

	/**
	 * Calls once, then retries every 500 ms up to 60 more times (about 30 seconds) until done
	 * accepts the reply; the last reply is printed if it never does.
	 */
	private static JsonNode waitFor(java.util.function.Supplier<JsonNode> call, Predicate<JsonNode> done) throws InterruptedException {
		JsonNode reply = call.get();
		for (int i = 0; i < 60 && !done.test(reply); i++) {
			Thread.sleep(500);
			reply = call.get();
		}
		assertTrue(done.test(reply), reply.toString());
		return reply;
	}

	@Test
	void instanceItems() {
		assertEquals(2, admin.json("instances", "op", "getlist", "hostid", hostId).path("instances").size());
		assertTrue(admin.json("instances", "op", "all").toString().contains("\"hn\":\"" + address + "\""));
		assertEquals(50013, instances("get", abap).path("port").asInt());
		// An unknown instance id gets Incorrect parameter, and an unknown sid in setInstanceSID
		// gets System is not found.
		assertEquals("Incorrect parameter", instances("get", "999999").path("error").asText());
		assertTrue(instances("updateinstancename", java, "name", "Java AS").path("success").asBoolean());
		assertEquals("Java AS", instances("get", java).path("name").asText());
		assertEquals("System is not found", instances("setInstanceSID", java, "sid", "999999").path("error").asText());
		assertTrue(instances("setInstanceSID", java, "sid", sid).path("success").asBoolean());
		assertEquals(sid, instances("getSystemsForInstance", java).path("systems").path(0).path("id").asText());
		instances("putsetting", abap, "key", "note", "value", "kept");
		// A setting stored by putsetting under id is read back by getsetting under itemid;
		// getsettings takes a comma-separated key list and returns each value as a field.
		assertEquals("kept", admin.json("instances", "op", "getsetting", "itemid", abap, "key", "note").path("value").asText());
		assertEquals("kept", instances("getsettings", abap, "keys", "note,other").path("note").asText());
		assertTrue(instances("instanceABAPWPTable", abap).has("processes"));
		assertTrue(instances("wptablestats", abap, "start", "0").has("history"));
		// A third instance is added and removed, so the shared abap and java instances stay in
		// place; afterwards instanceprocesses reports Instance is not found.
		String spare = admin.json("instances", "op", "add", "hostid", hostId, "nr", "02", "sid", sid, "name", "AAS", "environment", "DEV").path("id").asText();
		assertTrue(instances("remove", spare).path("success").asBoolean());
		assertEquals("Instance is not found", instances("instanceprocesses", spare).path("error").asText());
	}

	@Test
	void directCalls() {
		JsonNode processes = instances("instanceprocesses", abap).path("processes");
		assertEquals(3, processes.size());
		assertEquals("disp+work", processes.path(0).path("name").asText());
		assertEquals(1, processes.path(0).path("ds").asInt());
		assertEquals("NodeWebmethod", instances("instanceproperties", abap).path("properties").path(3).path("type").asText());
	}

	@Test
	void pipedCalls() {
		assertEquals("DIAG", instances("instanceaccesspoints", abap).path("ports").path(1).path("protocol").asText());
		assertEquals("ABAP/DIA", instances("instancequeuestatistic", abap).path("statistics").path(1).path("type").asText());
		assertEquals("IGS.DEV", instances("instancegatewayclients", abap).path("clients").path(1).path("TP").asText());
		JsonNode enqueue = instances("instanceenqueuestatistics", abap).path("statistics");
		assertEquals(2, enqueue.path(2).path("state").asInt());
		assertEquals(31.75, enqueue.path(17).path("value").asDouble());
		assertEquals("Dialog", instances("instancealerttree", abap).path("alerts").path("c").path(0).path("c").path(0).path("n").asText());
		// In the Java string each double backslash is one backslash in the tid sent.
		assertEquals(2, instances("instancealertdetails", abap, "tid", "DEV\\MON\\1").path("alerts").path(0).path("sc").asInt());
		JsonNode logs = instances("instancesystemlogs", abap);
		assertEquals(3, logs.path("logs").size());
		assertEquals("3", logs.path("endcookie").asText());
	}

	@Test
	void startStopAndProcessAlert() throws Exception {
		// The debug flag and the process-check period are changed here and restored in finally;
		// the period of 1000 lets the monitor notice the stopped instance within waitFor's limit,
		// and 60000 is written back so other tests do not see frequent checks.
		boolean debug = Debugger.debug;
		Debugger.debug = true;
		admin.json("settings", "op", "set", "name", "param-period-sap-process-check", "value", "1000");
		try {
			// Pause is not an accepted operation type.
			assertEquals("Incorrect operation type", instances("start", abap, "type", "pause").path("error").asText());
			assertTrue(instances("start", abap, "type", "stop").path("success").asBoolean());
			// After stop, the first process's ds is 0; after start below, it is back to 1.
			assertEquals(0, instances("instanceprocesses", abap).path("processes").path(0).path("ds").asInt());
			// The alert comes from the periodic process check, so it is polled, not read once.
			JsonNode alerts = waitFor(() -> admin.json("alerts", "op", "alerts", "inid", abap), r -> r.path("alerts").size() > 0);
			assertEquals(16, alerts.path("alerts").path(0).path("cd").asInt());
			assertTrue(instances("start", abap, "type", "start").path("success").asBoolean());
			assertEquals(1, instances("instanceprocesses", abap).path("processes").path(0).path("ds").asInt());
			assertTrue(instances("start", java, "type", "restart").path("success").asBoolean());
		} finally {
			admin.json("settings", "op", "set", "name", "param-period-sap-process-check", "value", "60000");
			Debugger.debug = debug;
		}
	}

	@Test
	void javaInstance() throws Exception {
		// The ICM URL is filled in after the monitor has read it, so it is polled until it is not
		// empty.
		assertEquals("http://sapdev:50100", waitFor(() -> admin.json("javainstance", "op", "geticmurl", "id", java), r -> !r.path("url").asText().isEmpty()).path("url").asText());
		assertEquals("01", admin.json("javainstance", "op", "info", "id", java).path("nr").asText());
		JsonNode components = admin.json("javainstance", "op", "components", "id", java).path("components");
		assertEquals(3, components.path(1).path("ds").asInt());
		assertEquals("SAPControl-GREEN", admin.json("javainstance", "op", "processes", "id", java).path("processes").path(0).path("state").asText());
		assertEquals(4294967296L, admin.json("javainstance", "op", "heap", "id", java).path("heaps").path(0).path("maxSize").asLong());
		assertEquals(75.0, admin.json("javainstance", "op", "caches", "id", java).path("caches").path(0).path("hr").asDouble());
		assertEquals(2, admin.json("javainstance", "op", "threads", "id", java).path("threads").path(0).path("ds").asInt());
		// The ICM connection, cache and proxy calls use the ABAP instance, while the J2EE calls
		// use the Java one.
		assertEquals(8000, admin.json("javainstance", "op", "icmconnections", "id", abap).path("connections").path(0).path("lp").asInt());
		assertEquals("Available", admin.json("javainstance", "op", "icmthreads", "id", java).path("threads").path(0).path("st").asText());
		assertTrue(admin.json("javainstance", "op", "icmcache", "id", abap).path("caches").path(0).path("va").asBoolean());
		assertEquals("webgui", admin.json("javainstance", "op", "icmproxyconnections", "id", abap).path("connections").path(0).path("prt").asText());
		// the ABAP instance has no J2EE engine: its fault comes back through the pipe
		assertTrue(admin.json("javainstance", "op", "components", "id", abap).path("error").asText().startsWith("PIPE - Invalid function"));
	}

	@Test
	void hostControl() {
		JsonNode byIp = admin.json("sapscanner", "ip", address);
		assertEquals(2, byIp.path("instances").size());
		assertEquals("SAPHostControl-DB-RUNNING", byIp.path("databases").path(0).path("status").asText());
		// Scanning by ip and by hostid gives identical JSON for the same host.
		assertEquals(byIp, admin.json("sapscanner", "hostid", hostId));
		assertEquals("HDB", admin.json("hosts", "op", "sapinfo", "hostid", hostId).path("databases").path(0).path("name").asText());
		// Both databases sit on the shared host with number 00; their components come from the
		// host agent, as the comment below says.
		String db = admin.json("databases", "op", "add", "type", "hdb", "environment", "DEV", "name", "HDB", "sid", sid, "hostid", hostId, "nr", "00").path("id").asText();
		String syb = admin.json("databases", "op", "add", "type", "syb", "environment", "DEV", "name", "SYB", "sid", sid, "hostid", hostId, "nr", "00").path("id").asText();
		// the host agent's components of each database, on the first call too
		JsonNode components = admin.json("databases", "op", "components", "id", db).path("components");
		assertEquals(2, components.size());
		assertTrue(components.toString().contains("{\"name\":\"Backup\",\"description\":\"Last data backup\",\"status\":\"SAPHostControl-DB-WARNING\","
				+ "\"statusdescription\":\"Last data backup is 3 days old\"}"), components.toString());
		// The SYB database has a single component, Server.
		assertEquals("[\"Server\"]", admin.json("databases", "op", "components", "id", syb).findValues("name").toString());
		JsonNode properties = admin.json("databases", "op", "properties", "id", db);
		assertEquals("SAPHostControl-DB-WARNING", properties.path("components").path(1).path("status").asText());
		// The port found by properties is stored, so get then reports the same port.
		assertEquals(30015, properties.path("foundport").asInt());
		assertEquals(30015, admin.json("databases", "op", "get", "id", db).path("port").asInt());
	}

	@Test
	void faults() {
		var fault = new SAPWSClient(address).request("GetComputerSystem", GetComputerSystemResponse.class, null);
		assertTrue(fault.errorMessage.contains("500 : Invalid function or parameter: GetComputerSystem"), fault.errorMessage);
		// Nothing listens on this loopback address, so the scan fails with Connection refused.
		assertTrue(admin.json("sapscanner", "ip", "127.254.254.254").path("error").asText().startsWith("Connection refused"));
	}
}
