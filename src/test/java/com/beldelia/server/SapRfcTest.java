package com.beldelia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The RFC jobs against the stand-in SAP system of stubs/sap-sample: one system with one instance,
 * added and connected as a user would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SapRfcTest {
	static TestServer.Client admin;
	static String sid, iid;

	@BeforeAll
	static void connect() {
		admin = TestServer.login("admin", "admin");
		sid = admin.json("systems", "op", "addsystem", "sid", "R8S", "name", "RFC test", "environment", "DEV").path("id").asText();
		admin.json("hosts", "op", "add", "name", "r8host", "ip", "127.0.0.1", "sid", sid, "machine", "1", "ostype", "1", "environment", "DEV");
		String hostid = "";
		for (JsonNode h : admin.json("hosts", "op", "basiclist").path("hosts"))
			if (h.path("name").asText().equals("r8host")) hostid = h.path("id").asText();
		iid = admin.json("instances", "op", "add", "hostid", hostid, "nr", "00", "name", "D00", "sid", sid, "environment", "DEV").path("id").asText();
		// what the sapcontrol answer (ABAPGetWPTable) tells the program
		TestServer.start().instances.get(Integer.parseInt(iid)).abap = true;
		admin.json("sapcustomrfm", "op", "add", "sid", sid, "name", "TH_USER_LIST", "period", "60000");
		JsonNode wrong = rfc("connect", "host", "localhost", "client", "100", "user", "MONITOR", "password", "wrong");
		assertEquals("Name or password is incorrect (repeat logon)", wrong.path("error").asText());
		assertTrue(rfc("connect", "host", "localhost", "client", "100", "user", "MONITOR", "password", "mon-pass").path("success").asBoolean());
	}

	static JsonNode call(String api, String key, String value, String op, String... more) {
		String[] p = new String[4 + more.length];
		System.arraycopy(new String[] { "op", op, key, value }, 0, p, 0, 4);
		System.arraycopy(more, 0, p, 4, more.length);
		return admin.json(api, p);
	}

	static JsonNode rfc(String op, String... more) {
		return call("saprfc", "id", iid, op, more);
	}

	static JsonNode sap(String api, String op, String... more) {
		return call(api, "sid", sid, op, more);
	}

	/** Polls until the reply holds (the collectors run on the controller's 5 s ticks). */
	static JsonNode until(Supplier<JsonNode> call, Predicate<JsonNode> done) throws InterruptedException {
		JsonNode r = call.get();
		for (int i = 0; i < 60 && !done.test(r); i++) {
			Thread.sleep(2000);
			r = call.get();
		}
		assertTrue(done.test(r), r.toString());
		return r;
	}

	@Test
	void saprfcOps() {
		assertTrue(rfc("isconnected").path("success").asBoolean());
		assertEquals("MONITOR", rfc("connectiondata").path("user").asText());
		assertEquals("RFC_READ_TABLE", rfc("searchfunctions", "search", "RFC_READ*").path("functions").get(0).path("nm").asText());
		assertTrue(rfc("functiondetails", "name", "NO_SUCH_FM").path("error").asText().startsWith("No such function"));
		JsonNode t000 = rfc("readtable", "table", "T000");
		assertEquals("100", t000.path("rows").get(1).get(0).asText());
		JsonNode exec = rfc("execute", "name", "GET_SYSTEM_TIME_REMOTE");
		assertEquals(LocalDate.now().toString(), exec.path("exports").path("K_DATE").get(0).path("K_DATE").asText());
	}

	@Test
	void sapOps() throws InterruptedException {
		String today = LocalDate.now().toString().replace("-", "");
		JsonNode jobs = sap("sap", "jobs", "start", today, "end", today, "status", "A");
		assertEquals("Z_BILLING_RUN", jobs.path("jobs").get(0).path("nm").asText().trim());
		assertEquals("DEVCLNT100", sap("sap", "clients").path("clients").get(1).path("LOGSYS").asText());
		assertEquals(2, sap("sap", "tablelocks", "limit", "100").path("locks").size());
		assertEquals("BASIS", sap("sap", "systemmessages", "limit", "5").path("messages").get(0).path("usr").asText());
		JsonNode profile = sap("sap", "profiles").findParents("name").stream().filter(n -> n.path("name").asText().trim().equals("DEFAULT")).findFirst().get();
		assertEquals("000003", profile.path("version").asText());
		assertEquals(LocalDate.now().minusDays(2).toString().replace("-", ""), profile.path("mdate").asText());
		assertEquals("DDIC /usr/sap/DEV/SYS/profile/DEFAULT.PFL D", profile.path("muser").asText().trim() + " " + profile.path("file").asText().trim() + " " + profile.path("type").asText());
		assertEquals("CN=DEV SSL Server Standard,O=Sample,C=DE", until(() -> sap("sap", "trustmanager"),
				r -> r.path("certificates").size() == 3).findValues("sub").stream().filter(v -> v.asText().contains("DEV")).findFirst().get().asText());
		// collected in the background into the SAP databases
		until(() -> sap("sap", "abapruntimeerrors", "start", "0", "end", "99999999", "limit", "10"), r -> r.path("rowcount").asInt() == 3);
		until(() -> sap("sap", "mailerrors", "start", "0", "end", "99999999", "limit", "10"), r -> r.path("mails").size() == 2);
	}

	@Test
	void performanceTuneCcms() throws InterruptedException {
		String month = LocalDate.now().withDayOfMonth(1).toString();
		JsonNode users = sap("sapperformance", "userworkload", "start", month, "period", "M", "component", "TOTAL");
		// ALICE: 2880000 ms response time over 3600 steps
		assertTrue(users.path("rows").toString().contains("{\"nm\":\"ALICE\",\"st\":3600,\"rt\":2880000"), users.toString());
		assertEquals(4, sap("saptune", "summary").path("tables").path("BUFFER_STATISTIC").size());
		until(() -> sap("sapccms", "items"), r -> r.path("items").size() == 7);
	}

	@Test
	void users() throws InterruptedException {
		assertEquals("CAROL", sap("sapusers", "customfilter", "IV_LOCKED", "X", "limit", "10").path("users").get(0).path("usr").asText());
		assertEquals(2, sap("sapusers", "userswithadminprofile").path("users").size());
		until(() -> sap("sapusers", "inactiveusers", "limit", "100", "days", "90"), r -> r.path("total").asInt() == 1);
		until(() -> sap("saptablelocks", "recent_locks", "limit", "5"), r -> r.path("rows").size() > 0);
	}

	@Test
	void audit() {
		JsonNode live = sap("audit", "rfc-logs-real-time", "limit", "10");
		assertEquals("AU1", live.path("logs").get(0).path("id").asText());
		assertEquals("Logon failed (reason &B, type &A, method &C)", admin.json("audit", "op", "definition", "mid", "AU2").path("rows").get(0).path("description").asText());
	}

	@Test
	void report() throws Exception {
		String month = LocalDate.now().withDayOfMonth(1).minusMonths(1).toString().substring(0, 7);
		assertTrue(sap("sapreport", "create", "start", month).path("success").asBoolean());
		JsonNode p = until(() -> sap("sapreport", "progress", "start", month), r -> r.path("completed").asBoolean());
		p.path("steps").forEach(s -> assertEquals("OK", s.path("text").asText(), s.toString()));
		assertTrue(Files.size(Path.of("reports", p.path("filename").asText())) > 1000);
		JsonNode stored = until(() -> sap("sapreport", "check", "start", month), r -> r.path("status").asText().equals("completed"));
		assertEquals(p.path("filename").asText(), stored.path("filename").asText());
		assertTrue(stored.path("fileexist").asBoolean());
		assertEquals("Report is not found", sap("sapreport", "check", "start", "2001-01").path("error").asText());
	}

	@Test
	void dashboards() throws InterruptedException {
		// the sample has 2 of 3 dialog and 1 of 1 background work processes busy
		JsonNode h = until(() -> admin.json("sapdashboard", "op", "wptablestats", "id", iid), r -> r.path("history").size() > 0);
		assertEquals("67-100", h.path("history").get(0).path("u").asText().substring(0, 6));
		assertEquals(iid, sap("sapsystemdashboard", "overview").path("instances").get(0).path("id").asText());
		// the sample's Z_BILLING_RUN ran 15 minutes: 900 s, in the bin from 15 minutes up
		JsonNode jobs = until(() -> admin.json("systemdashboard", "sid", sid, "tab", "jobs").path("sections").path("jobs"),
				r -> r.path("data").path("slowest").size() > 0).path("data");
		assertEquals(900, jobs.path("slowest").get(0).path("durationSeconds").asInt());
		assertTrue(jobs.path("bins").get(3).path("cancelled").asInt() > 0, jobs.toString());
	}

	@Test
	void rfcDestinationChecks() throws InterruptedException {
		JsonNode listed = until(() -> sap("sap", "rfc_destinations"), r -> r.path("destinations").size() == 3);
		for (JsonNode d : listed.path("destinations")) {
			sap("sap", "rfc_destination_ping", "hash", d.path("hash").asText());
			sap("sap", "rfc_destination_logon", "hash", d.path("hash").asText());
		}
		JsonNode checked = until(() -> sap("sap", "rfc_destinations"), r -> r.findValues("lst").stream().noneMatch(v -> v.asText().isEmpty() || v.asText().equals("Checking...")));
		for (JsonNode d : checked.path("destinations")) {
			boolean working = !d.path("nm").asText().equals("PRD_BACKEND");
			assertEquals(working, d.path("ps").asBoolean(), d.toString());
			assertEquals(working, d.path("ls").asBoolean(), d.toString());
		}
	}

	@Test
	void routerDiscovery() throws InterruptedException {
		JsonNode job = sap("saprfc", "saproutertest", "host", "localhost", "instance", "00", "client", "100", "user", "MONITOR",
				"password", "mon-pass", "router", "/H/127.0.0.1/S/3299/H/", "environment", "DEV", "ostype", "1").path("job");
		JsonNode done = until(() -> sap("saprfc", "saprouterstatus", "id", job.path("id").asText()),
				r -> !r.path("job").path("state").asText().equals("checking"));
		assertEquals(2, done.path("job").path("result").path("rows").size(), done.toString());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void customFunctionModuleRunsOnItsPeriod() throws InterruptedException {
		JsonNode fm = until(() -> sap("sapcustomrfm", "list"), r -> !r.path("fms").get(0).path("info").asText().isEmpty()).path("fms").get(0);
		assertEquals(0, fm.path("sev").asInt());
		assertTrue(fm.path("det").asText().contains("USRLIST"));
		assertEquals("Insufficient user privileges", TestServer.login("guest", "guest").json("sapcustomrfm", "op", "remove", "sid", sid, "name", "TH_USER_LIST").path("error").asText());
		assertFalse(rfc("disable", "disabled", "true").has("error"));
		assertEquals("Disabled", rfc("isconnected").path("error").asText());
	}
}
