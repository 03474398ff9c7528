/*
 * Tests the host-related API names against a probe connected from a loopback address as a real
 * host. @BeforeAll starts the probe, finds the host id and waits until the server takes CPU
 * figures from the probe. The tests share that id and the admin client, and read figures the probe
 * reports; OS family and logical CPU count are expected to match the machine running the tests.
 * Asynchronous jobs such as disk listing, port and network scans are waited on with
 * ProbeFixture.until. One test marks the shared host as Windows in server memory, and one connects
 * and disconnects a second probe.
 */
package com.beldelia.server.api;

import static com.beldelia.server.host.ProbeFixture.find;
import static com.beldelia.server.host.ProbeFixture.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.TestServer;
import com.beldelia.server.host.ProbeFixture;
import com.beldelia.stubs.probe.ProbeStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import oshi.SystemInfo;

/** The host jobs through the test server and a stand-in probe on 127.0.6.1 (host name "127.0.6.1"). */
class ProbeJobsTest {
	/**
	 * The probe is expected to report the machine it runs on, so its values are compared with what
	 * oshi reads locally.
	 */
	private static final String FAMILY = new SystemInfo().getOperatingSystem().getFamily();
	private static final int CPUS = new SystemInfo().getHardware().getProcessor().getLogicalProcessorCount();
	private static ProbeStandIn probe;
	private static String id;
	private static TestServer.Client admin;

	@BeforeAll
	static void connect() throws Exception {
		probe = ProbeFixture.probe("127.0.6.1");
		id = "" + ProbeFixture.hostId("127.0.6.1");
		// No test can run usefully until the first probe figures arrive, so connect blocks here.
		admin = TestServer.login("admin", "admin");
		// the host's collector sends its first requests 10 s after the host appears
		until(() -> admin.json("unit", "op", "cpumemory", "id", id), j -> j.path("cpusource").asText().equals("probe"));
	}

	@AfterAll
	static void close() {
		probe.close();
	}

	@Test
	void hostsShowTheProbesFigures() {
		JsonNode unit = find(admin.json("hosts", "op", "list").path("units"), "id", id);
		assertEquals(1, unit.path("connected").asInt());
		assertEquals("1.0-standin", unit.path("pv").asText());
		JsonNode info = admin.json("hosts", "op", "info", "id", id);
		assertEquals(FAMILY, info.path("os.family").asText());
		assertTrue(info.path("memory.total").asLong() > 0);
		assertEquals(FAMILY, find(admin.json("hosts", "op", "oslist").path("hosts"), "id", id).path("fam").asText());
		assertTrue(admin.json("hosts", "op", "connections", "hostid", id).path("connections").size() > 0);
		assertTrue(admin.json("hosts", "op", "logs", "hostid", id, "limit", "5").path("logs").size() > 0);
		// The probe refuses an update request, and the server passes its error through.
		assertEquals("The probe stand-in does not replace its own program", admin.json("hosts", "op", "updateprobe", "id", id).path("error").asText());
	}

	@Test
	void hostsAddUpdateAndRemove() {
		String sid = admin.json("systems", "op", "addsystem", "sid", "HJT", "name", "Host jobs", "environment", "DEV").path("id").asText();
		// checkadd resolves the name to an address before the add.
		assertEquals("127.0.6.70", admin.json("hosts", "op", "checkadd", "name", "127.0.6.70").path("ip").asText());
		assertTrue(admin.json("hosts", "op", "add", "name", "127.0.6.70", "ip", "127.0.6.70", "sid", sid, "machine", "1", "environment", "DEV").path("success").asBoolean());
		String host = find(admin.json("hosts", "op", "basiclist").path("hosts"), "name", "127.0.6.70").path("id").asText();
		assertTrue(admin.json("hosts", "op", "updatehostalias", "hostid", host, "alias", "jobs").path("success").asBoolean());
		assertTrue(admin.json("hosts", "op", "updatehostname", "hostid", host, "name", "127.0.6.71").path("success").asBoolean());
		assertTrue(admin.json("hosts", "op", "updateenvironment", "hostid", host, "environment", "QAS").path("success").asBoolean());
		assertTrue(admin.json("hosts", "op", "addport", "hostid", host, "port", "7", "name", "echo").path("success").asBoolean());
		assertEquals("echo", admin.json("hosts", "op", "port", "hostid", host, "port", "7").path("name").asText());
		assertTrue(admin.json("hosts", "op", "removeport", "hostid", host, "port", "7").path("success").asBoolean());
		assertTrue(admin.json("hosts", "op", "setmaintenance", "id", host, "value", "1").path("success").asBoolean());
		// An hours value in this form is rejected for sms.
		assertEquals("Incorrect parameter", admin.json("hosts", "op", "setalerthours", "id", host, "type", "sms", "value", "08:00-18:00").path("error").asText());
		// The new host has no probe, so a probe-backed call fails.
		assertEquals("Probe is not connected", admin.json("hosts", "op", "connections", "hostid", host).path("error").asText());
		JsonNode got = admin.json("hosts", "op", "get", "hostid", host);
		// Name, alias and environment are joined so that one assertion checks all three updates.
		assertEquals("127.0.6.71 jobs QAS", got.path("name").asText() + " " + got.path("alias").asText() + " " + got.path("env").asText());
		assertTrue(admin.json("hosts", "op", "remove", "id", host).path("success").asBoolean());
		assertEquals("Host is not found", admin.json("hosts", "op", "get", "hostid", host).path("error").asText());
	}

	@Test
	void unitFiguresAndCores() {
		JsonNode dashboard = admin.json("unit", "op", "dashboard", "id", id);
		assertEquals("probe", dashboard.path("cpusource").asText());
		assertTrue(dashboard.path("memory.total").asLong() > 0);
		assertTrue(admin.json("unit", "op", "cpumemoryshorthistory", "id", id).path("history").size() > 0);
		assertTrue(admin.json("unit", "op", "cpumemoryhistory", "id", id).has("history"));
		// The server reports one core entry per logical processor.
		assertEquals(CPUS, admin.json("unit", "op", "cores", "id", id).path("cores").size());
		assertTrue(admin.json("unit", "op", "ping", "id", id).path("probeConnected").asBoolean());
	}

	@Test
	void unitDisksListTheStores() {
		JsonNode disks = until(() -> admin.json("unitdisks", "id", id), j -> j.path("stores").size() > 0);
		assertTrue(disks.path("stores").path(0).path("size").asLong() > 0);
	}

	@Test
	void hardwareAndSystemInfoComeFromTheProbe() {
		assertEquals(FAMILY, admin.json("unithardwareinfo", "id", id).path("os.family").asText());
		assertEquals(CPUS, admin.json("unitsysteminfo", "id", id).path("cpu.logical.processor.count").asInt());
	}

	@Test
	void processListAndDetails() {
		String self = "" + ProcessHandle.current().pid();
		// Waits until this JVM's own process is listed, since the process list can lag behind.
		JsonNode list = until(() -> admin.json("unitprocessinfo", "op", "list", "id", id), j -> !find(j.path("processes"), "id", self).isMissingNode());
		assertEquals("java", find(list.path("processes"), "id", self).path("n").asText());
		assertEquals(self, admin.json("unitprocessinfo", "op", "details", "hostid", id, "processid", self).path("id").asText());
	}

	@Test
	void applicationsOfAWindowsHost() {
		// programs are asked of Windows hosts only: this host is taken for one
		TestServer.start().hosts.get(Integer.parseInt(id)).os().type = 1;
		// Applications arrive asynchronously, so the reply is polled until it has an apps field.
		assertTrue(until(() -> admin.json("hostapplications", "id", id), j -> j.has("apps")).path("apps").size() > 0);
	}

	@Test
	void servicesAndAlarms() {
		JsonNode services = until(() -> admin.json("unitservices", "op", "list", "id", id), j -> j.path("services").size() > 0);
		// Takes any service the probe reported, so the test does not depend on a particular one.
		String name = services.path("services").path(0).path("nm").asText();
		assertTrue(admin.json("unitservices", "op", "setalarm", "id", id, "name", name, "value", "true").path("success").asBoolean());
		assertEquals("No such service", admin.json("unitservices", "op", "setalarm", "id", id, "name", "no-such-service", "value", "true").path("error").asText());
	}

	@Test
	void fileBrowserListsADirectory() {
		assertTrue(admin.json("unitbrowser", "op", "roots", "id", id).path("roots").size() > 0);
		// The data directory under the working directory holds monitor.db, so the listing must
		// show it with a nonzero size.
		JsonNode list = admin.json("unitbrowser", "op", "list", "id", id, "path", new File("data").getAbsolutePath());
		assertTrue(find(list.path("files"), "nm", "monitor.db").path("sz").asLong() > 0);
		// asBoolean(true) treats a missing success field as true, so only an explicit false
		// passes.
		assertFalse(admin.json("unitbrowser", "op", "list", "id", id, "path", "/no/such/dir").path("success").asBoolean(true));
	}

	@Test
	void scheduledTasksAndEvents() {
		assertTrue(admin.json("scheduledtasks", "op", "add", "id", id, "name", "nightly-backup").path("success").asBoolean());
		// Adding a task name that already exists is refused.
		assertEquals("Already defined", admin.json("scheduledtasks", "op", "add", "id", id, "name", "nightly-backup").path("error").asText());
		assertEquals("nightly-backup", admin.json("scheduledtasks", "op", "list", "id", id).path("tasks").path(0).path("nm").asText());
		assertTrue(admin.json("scheduledtasks", "op", "events", "id", id).path("error").asText().startsWith("No task scheduler event log"));
		assertTrue(admin.json("scheduledtasks", "op", "remove", "id", id, "name", "nightly-backup").path("success").asBoolean());
	}

	@Test
	void eventViewerReadsTheJournal() {
		assertEquals("No such event log: Security", admin.json("eventviewer", "id", id, "log", "Security").path("error").asText());
		JsonNode system = admin.json("eventviewer", "id", id);
		// Accepts either events or an error that names journalctl, since the journal may not be
		// readable on the test machine.
		assertTrue(system.has("events") || system.path("error").asText().contains("journalctl"), system.toString());
	}

	@Test
	void probeListAndDisconnect() throws Exception {
		ProbeStandIn other = ProbeFixture.probe("127.0.6.20");
		String otherId = "" + ProbeFixture.hostId("127.0.6.20");
		// A second probe shows up connected in the probe list.
		assertTrue(find(admin.json("probe", "op", "list").path("probes"), "id", otherId).path("connected").asBoolean());
		// A guest user may not disconnect probes.
		assertEquals("Insufficient user privileges", TestServer.login("guest", "guest").json("probe", "op", "disconnect", "id", otherId).path("error").asText());
		assertTrue(admin.json("probe", "op", "disconnect", "id", otherId).path("success").asBoolean());
		assertFalse(admin.json("probe", "op", "get", "id", otherId).path("probes").path(0).path("connected").asBoolean());
		other.close();
	}

	@Test
	void portScanFindsTheWebPort() {
		// The test server's own HTTP port is known to be open, so the scan must find it.
		String web = "" + TestServer.start().httpServerPort;
		// A range whose start is above its end is rejected.
		assertEquals("Incorrect port range", admin.json("scanports", "op", "start", "hostid", id, "from", "9", "to", "1").path("error").asText());
		assertTrue(admin.json("scanports", "op", "start", "hostid", id, "from", web, "to", web).path("success").asBoolean());
		JsonNode status = until(() -> admin.json("scanports", "op", "status", "hostid", id), j -> !j.path("running").asBoolean());
		assertEquals(web, status.path("ports").path(0).path("number").asText());
	}

	@Test
	void networkScanFindsTheProbeHost() {
		// A two-octet subnet is rejected, and the reply names the field at fault.
		assertEquals("subnet", admin.json("scannetwork", "op", "start", "subnet", "127.0").path("field").asText());
		assertTrue(admin.json("scannetwork", "op", "start", "subnet", "127.0.6").path("success").asBoolean());
		JsonNode status = until(() -> admin.json("scannetwork", "op", "status"), j -> !j.path("running").asBoolean());
		// The scan links the address it found to the probe's existing host id.
		assertEquals(id, find(status.path("hosts"), "ip", "127.0.6.1").path("hostid").asText());
	}
}
