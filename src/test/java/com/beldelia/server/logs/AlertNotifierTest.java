/*
 * Drives the alert notifier end to end against Outside, which records the mails, SMS and calls the
 * server sends. The @BeforeAll method builds four hosts whose URL checks fail, and gives each its
 * own group target and an alert template for code 14. It shortens the host-check period, then
 * waits for the expected mails and A's call plus one more notifier round. The tests then only read
 * what Outside and the alert APIs recorded. Every name and number carries RUN, so records from
 * earlier runs on the same server cannot match. The @AfterAll method sets the check period back
 * and removes the SMTP setting.
 */
package com.beldelia.server.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Outside;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Four hosts (URL checks of closed local ports) stop answering; each sits in its own group and
 * system with its own mail, SMS and call target. A: all levels at 0, so fatal: mail, SMS and call.
 * B: like A, but SMS hours of its target and call hours of the host exclude this hour. C: like A, in
 * maintenance. D: only the warning level is on: mail only.
 */
class AlertNotifierTest {

	/**
	 * Up to eight digits of nanoTime, appended to codes, names, mail addresses and phone numbers.
	 */
	private static final String RUN = "" + System.nanoTime() % 100000000;
	private static final Map<String, String> HOST = new HashMap<>();
	private static TestServer.Client admin;
	private static String smtp;

	private static String to(String h) {
		return "ops" + h + RUN + "@test.example";
	}

	private static String sms(String h) {
		// The letter's index becomes one digit, e.g. "B" gives "+49171" followed by RUN. Calls use
		// +4918, so an SMS number never equals a call number.
		return "+4917" + (h.charAt(0) - 'A') + RUN;
	}

	private static String call(String h) {
		return "+4918" + (h.charAt(0) - 'A') + RUN;
	}

	private static JsonNode ok(String api, String... params) {
		JsonNode reply = admin.json(api, params);
		// success is read as text, so a missing field (empty text) passes; only an error field or
		// an explicit false fails.
		assertTrue(!reply.has("error") && !reply.path("success").asText().equals("false"), api + " " + reply);
		return reply;
	}

	private static String template(String warning, String other) {
		String name = "t" + warning + other + RUN, id = "";
		ok("alertsettings", "op", "addtemplate", "name", name);
		// The template is found by its unique name after adding it. id stays empty if no template
		// matches.
		for (JsonNode t : admin.json("alertsettings", "op", "templates").path("templates"))
			if (t.path("name").asText().equals(name))
				id = t.path("id").asText();
		ok("alertsettings", "op", "addsettingtotemplate", "templateid", id, "code", "14");
		// Code 14 gets the given warning level, with "other" used for info, critical and fatal; -1
		// turns a level off.
		ok("alertsettings", "op", "setthresholds", "templateid", id, "code", "14", "info", other, "warning", warning, "critical", other,
				"fatal", other, "min", "-1", "max", "0");
		// Mail, SMS and call sending are all switched on; whether each one happens depends on
		// levels, hours and maintenance.
		for (String type : new String[] { "sendmail", "sendsms", "sendcall" })
			ok("alertsettings", "op", "set", "templateid", id, "code", "14", "type", type, "value", "1", "min", "0", "max", "1");
		return id;
	}

	@BeforeAll
	static void hostsStopAnswering() throws Exception {
		Outside.start();
		admin = TestServer.login("admin", "admin");
		ok("smtpsettings", "op", "add", "host", "127.0.0.1", "port", Outside.smtpPort(), "from", "monitor@test.example", "to", to("A"),
				"user", "u", "password", "p");
		// The setting is found by its unique to-address to learn its id.
		for (JsonNode row : admin.json("smtpsettings", "op", "list").path("rows"))
			if (row.path("mail_to").asText().equals(to("A")))
				smtp = row.path("id").asText();
		int hour = LocalTime.now().getHour();
		// A window two to four hours ahead that never holds the current hour, e.g. at hour 22 it
		// is "0-2".
		String notNow = (hour + 2) % 24 + "-" + (hour + 4) % 24;
		for (String h : new String[] { "A", "B", "C", "D" }) {
			String gid = ok("groups", "op", "add", "code", h + RUN, "name", "Group " + h).path("id").asText();
			String sid = ok("systems", "op", "addsystem", "sid", h + RUN, "name", "System " + h, "environment", "PRD", "gid", gid).path("id").asText();
			// A free port with nothing listening, so the URL check fails; the path makes each
			// host's name unique.
			String url = "http://127.0.0.1:" + TestServer.freePort() + "/" + h + RUN;
			ok("hosts", "op", "add", "name", url, "machine", "5", "sid", sid, "environment", "PRD");
			// The host's id is taken from the list, where the host is found by its URL.
			for (JsonNode u : admin.json("hosts", "op", "list").path("units"))
				if (u.path("name").asText().equals(url))
					HOST.put(h, u.path("id").asText());
			// Only B's target gets SMS hours, set outside the current hour; the others get none.
			ok("alertsettings", "op", "setgrouptarget", "gid", gid, "to", to(h), "sms", sms(h), "call", call(h), "smshours", h.equals("B") ? notNow : "");
		}
		ok("hosts", "op", "setmaintenance", "id", HOST.get("C"), "value", "1");
		// B's calls are limited by the host's own call hours; A's are not.
		ok("hosts", "op", "setalerthours", "id", HOST.get("B"), "type", "call", "value", notNow);
		// the hosts get their groups from their systems within a few seconds
		assertTrue(Outside.await(30, () -> {
			int grouped = 0;
			for (JsonNode u : admin.json("hosts", "op", "list").path("units"))
				if (HOST.containsValue(u.path("id").asText()) && !u.path("gids").asText().isEmpty())
					grouped++;
			return grouped == 4;
		}));
		// The fatal template sets all four levels to 0, while the warning template sets only
		// warning to 0. D gets the warning template, the others the fatal one.
		String fatal = template("0", "0"), warning = template("0", "-1");
		for (String h : HOST.keySet())
			ok("alertsettings", "op", "setitemtemplate", "itemtype", "h", "itemid", HOST.get(h), "templateid", h.equals("D") ? warning : fatal);
		// Host checks run every 2 s, so failures and alerts come quickly.
		ok("settings", "op", "set", "name", "param-period-host-ping", "value", "2000");

		// Waits up to 90 s for the mails to A, B and D and for A's call. C is left out because it
		// is in maintenance and gets nothing.
		assertTrue(Outside.await(90, () -> !Outside.mailsTo(to("A")).isEmpty() && !Outside.mailsTo(to("B")).isEmpty()
				&& !Outside.mailsTo(to("D")).isEmpty() && !Outside.sent("ivr", "numbers", call("A")).isEmpty()));
		Thread.sleep(11000); // one more round of the notifier
	}

	@AfterAll
	static void restore() {
		ok("settings", "op", "set", "name", "param-period-host-ping", "value", "60000");
		ok("smtpsettings", "op", "remove", "smtpid", smtp);
	}

	@Test
	void alertReachesMailSmsAndCall() {
		// Mails start with the level name and a tab.
		assertTrue(Outside.mailsTo(to("A")).get(0).startsWith("Fatal\t"));
		// The SMS text holds host A's URL path followed by the alert's message.
		assertTrue(Outside.sent("sms", "numbers", sms("A")).get(0).path("message").asText().contains("/A" + RUN + "-Ping error"));
		assertEquals("6158", Outside.sent("ivr", "numbers", call("A")).get(0).path("template").asText());
	}

	@Test
	void levelsAndHoursHoldBackSmsAndCalls() {
		assertTrue(Outside.mailsTo(to("B")).get(0).startsWith("Fatal\t"));
		// B's mail went out, but its SMS and call were both held back by their hours.
		assertEquals(0, Outside.sent("sms", "numbers", sms("B")).size() + Outside.sent("ivr", "numbers", call("B")).size());
		// D only reaches the warning level and gets neither SMS nor call.
		assertTrue(Outside.mailsTo(to("D")).get(0).startsWith("Warning\t"));
		assertEquals(0, Outside.sent("sms", "numbers", sms("D")).size() + Outside.sent("ivr", "numbers", call("D")).size());
	}

	@Test
	void maintenanceSuppressesAlerts() {
		assertEquals(0, Outside.mailsTo(to("C")).size() + Outside.sent("sms", "numbers", sms("C")).size());
		boolean announced = false;
		for (JsonNode a : admin.json("alerts", "op", "alerts", "hid", HOST.get("C")).path("alerts")) {
			// Any code-14 alert of the maintenance host must have t below 2, and a code-200 alert
			// must be among its alerts.
			assertTrue(a.path("cd").asInt() != 14 || a.path("t").asInt() < 2, a.toString());
			announced |= a.path("cd").asInt() == 200;
		}
		// the alert that tells of the maintenance itself is raised
		assertTrue(announced);
	}

	@Test
	void notificationsTellWhatWasSent() {
		// The first alert of host A. Each notification list below must link it to what was sent.
		String aid = admin.json("alerts", "op", "alerts", "hid", HOST.get("A")).path("alerts").get(0).path("id").asText();
		assertEquals(to("A"), admin.json("notifications", "op", "alertmails", "id", aid).path("rows").get(0).path("mail_to").asText());
		assertEquals(sms("A"), admin.json("notifications", "op", "alertsms", "id", aid).path("rows").get(0).path("phonenumber").asText());
		assertEquals(call("A"), admin.json("notifications", "op", "alertcalls", "id", aid).path("rows").get(0).path("phonenumber").asText());
		String mid = admin.json("mails", "op", "list", "to", to("A")).path("mails").get(0).path("id").asText();
		assertEquals(aid, admin.json("notifications", "op", "mailalerts", "id", mid).path("rows").get(0).path("id").asText());
		String nid = "";
		// Calls are listed among SMS under their phone number, so the call's id is found there.
		for (JsonNode s : admin.json("sms", "op", "list").path("list"))
			if (s.path("pn").asText().equals(call("A")))
				nid = s.path("id").asText();
		assertEquals(aid, admin.json("notifications", "op", "smsalerts", "id", nid).path("rows").get(0).path("id").asText());
		// No mail failed during the run.
		assertEquals(0, admin.json("notifications", "op", "mailerrors").path("errors").size());
		assertEquals("Incorrect operation", admin.json("notifications", "op", "nothing").path("error").asText());
	}

	@Test
	void alertsAreListedIgnoredAndRemoved() {
		String hid = HOST.get("D");
		JsonNode alert = admin.json("alerts", "op", "alerts", "hid", hid).path("alerts").get(0);
		String aid = alert.path("id").asText();
		// D's alert has t 2, the level its warning-only template allows.
		assertEquals(2, alert.path("t").asInt());
		assertEquals("Host is not reachable", admin.json("alerts", "op", "get", "id", aid).path("details").asText());
		assertEquals(14, admin.json("alerts", "op", "details", "id", aid).path("alerts").get(0).path("code").asInt());
		assertEquals("Ping error", admin.json("alerts", "op", "basic", "id", aid).path("message").asText());
		assertTrue(admin.json("alerts", "op", "hostalerts").path("groups").toString().contains("\"hid\":" + hid));
		assertTrue(admin.json("alerts", "op", "report", "start", "0", "finish", "" + Long.MAX_VALUE, "warning", "true").toString()
				.contains("\"id\":" + aid + ","));
		assertTrue(admin.json("alerts", "op", "trend", "type", "total", "period", "hour").path("alerts").isArray());
		assertTrue(admin.json("alerts", "op", "summary").path("alerts").asInt() > 0);
		// D is a URL-checked host without a probe, so probe alerts are refused.
		assertEquals("Probe is not found", admin.json("alerts", "op", "probealerts", "id", hid).path("error").asText());

		// A negative duration is refused.
		assertEquals("Incorrect duration value", admin.json("alerts", "op", "ignore", "aid", aid, "days", "-1").path("error").asText());
		ok("alerts", "op", "ignore", "aid", aid, "days", "1");
		assertTrue(admin.json("alerts", "op", "ignoreds").toString().contains("\"id\":" + aid + ","));
		ok("alerts", "op", "clear-ignoreds");
		// After clear-ignoreds, the alert shows up among removed alerts within 20 s.
		assertTrue(Outside.await(20, () -> admin.json("alerts", "op", "removeds", "length", "500").toString().contains("\"id\":" + aid + ",")));

		// the host still does not answer: a new alert comes, and is removed by its hash
		assertTrue(Outside.await(20, () -> admin.json("alerts", "op", "alerts", "hid", hid).path("alerts").size() > 0));
		// The hash identifies the new alert for removal.
		String hash = admin.json("alerts", "op", "alerts", "hid", hid).path("alerts").get(0).path("hash").asText();
		assertEquals("No such alert.", admin.json("alerts", "op", "remove", "hash", "none").path("error").asText());
		ok("alerts", "op", "remove", "hash", hash);
		ok("alerts", "op", "clear");
	}
}
