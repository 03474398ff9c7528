/*
 * Exercises the administration APIs as admin on the shared server. Each test asserts replies and
 * the exact error texts for bad input. Every test instance gets a tag derived from the clock, used
 * in keys, names and codes, so rows from other tests or earlier runs on the same database don't
 * collide. addHost builds a system and a host under such names and looks up the host's id in the
 * units table. Some tests insert rows straight into the database to set up cases that the APIs
 * only read.
 */
package com.beldelia.server.api;

import static com.beldelia.server.api.SAPILoginTest.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Manager;
import com.beldelia.server.TestServer;
import com.beldelia.server.TestServer.Client;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

import org.junit.jupiter.api.Test;

class AdminJobsTest {

	private final Manager manager = TestServer.start();
	private final Client admin = TestServer.login("admin", "admin");
	/**
	 * nanoTime modulo 10^8 keeps the tag short, such as t12345678, while still differing between
	 * instances.
	 */
	private final String tag = "t" + System.nanoTime() % 100000000;

	/** Adds a host (on a new system) at a loopback address and returns its id. */
	private String addHost(String alias) {
		String sid = admin.json("systems", "op", "addsystem", "sid", alias, "name", alias, "environment", "DEV").path("id").asText();
		// A random 127.x.y.z address, each part from 1 to 250, so hosts from repeated calls rarely
		// share an address while staying on loopback.
		String ip = "127";
		for (int i = 0; i < 3; i++)
			ip += "." + (int) (Math.random() * 250 + 1);
		// the address as the name: the host checks resolve it without a name server
		admin.json("hosts", "op", "add", "name", ip, "ip", ip, "alias", alias, "sid", sid, "machine", "1", "ostype", "1", "environment", "DEV");
		// Finds the host id by alias among units not marked removed, since the add reply is not
		// read.
		return "" + manager.database.selectID("select id from units where alias=? and removed=0", alias);
	}

	/**
	 * True if any entry under rows has the field equal to the value. A reply without rows gives
	 * false.
	 */
	private static boolean hasRow(JsonNode rows, String field, String value) {
		for (JsonNode row : rows.path("rows"))
			if (row.path(field).asText().equals(value))
				return true;
		return false;
	}

	@Test
	void userSettingsJob() {
		// Setting the same key twice must keep only the last value, so value 1 must be absent in
		// the check below.
		admin.json("usersettings", "op", "set", "key", tag + "a", "value", "1");
		admin.json("usersettings", "op", "set", "key", tag + "a", "value", "2");
		admin.json("usersettings", "op", "set", "key", tag + "b", "value", "3");
		JsonNode all = admin.json("usersettings", "op", "getall");
		assertTrue(hasRow(all, "value", "2") && hasRow(all, "key", tag + "b") && !hasRow(all, "value", "1"));
		assertEquals("Incorrect Operation", error(admin.json("usersettings", "op", "remove")));
	}

	@Test
	void settingsJob() {
		assertEquals("1", admin.json("settings", "op", "set", "name", tag + ".a", "value", "1").path("value").asText());
		admin.json("settings", "op", "set", "name", tag + ".b", "value", "two");
		assertEquals("two", admin.json("settings", "op", "get", "key", tag + ".b").path("value").asText());
		// Exactly two keys were set with the tag prefix, so startswith counts 2.
		assertEquals(2, admin.json("settings", "op", "startswith", "key", tag).path("rowcount").asInt());
		assertTrue(hasRow(admin.json("settings", "op", "getall"), "key", "stylesheet"));
		// With type long and bounds 1 to 10, the value 11 is refused with the range message.
		assertEquals("Value must be between 1 and 10", error(admin.json("settings", "op", "set", "name", tag + ".a", "value", "11", "type", "long", "min", "1", "max", "10")));
		assertTrue(error(admin.json("settings", "op", "set", "name", "autodiscovery.config", "value", "x")).startsWith("Use the Autodiscovery"));
	}

	@Test
	void itemSettingsJob() {
		// An item id from 1 to 1,000,000. The same id under types 1 and 2 must keep separate
		// values, and the second set for type 2 replaces the first.
		int item = (int) (System.nanoTime() % 1000000) + 1;
		admin.json("itemsettings", "op", "set", "type", "2", "itemid", "" + item, "key", "folder", "value", "/a");
		admin.json("itemsettings", "op", "set", "type", "2", "itemid", "" + item, "key", "folder", "value", "/b");
		admin.json("itemsettings", "op", "set", "type", "1", "itemid", "" + item, "key", "folder", "value", "/c");
		assertEquals("/b", admin.json("itemsettings", "op", "get", "type", "2", "itemid", "" + item, "key", "folder").path("folder").asText());
		assertEquals("/c", admin.json("itemsettings", "op", "get", "type", "1", "itemid", "" + item, "key", "folder").path("folder").asText());
		assertEquals("Incorrect item id", error(admin.json("itemsettings", "op", "set", "type", "1", "itemid", "0", "key", "k", "value", "v")));
	}

	@Test
	void companyJob() {
		admin.json("company", "op", "set", "name", "Firm " + tag, "code", tag);
		assertEquals("Firm " + tag, admin.json("company", "op", "info").path("name").asText());
		// The set also updates the company code held by the Manager, not just the stored row.
		assertEquals(tag, manager.company.code);
		// A code with a non-ASCII character is refused.
		assertEquals("Code contains unsupported character.", error(admin.json("company", "op", "set", "name", "x", "code", "çx")));
	}

	@Test
	void licenseManagerJob() {
		JsonNode info = admin.json("licensemanager", "op", "info");
		// The test database runs in demo mode, and only the full info includes the hardware key.
		assertTrue(info.path("valid").asBoolean() && info.path("demo").asBoolean() && !info.path("hwkey").asText().isEmpty());
		assertFalse(admin.json("licensemanager", "op", "infobasic").has("hwkey"));
		// activation asks the vendor address, here a closed port: refused, and the demo stays
		assertTrue(admin.json("licensemanager", "op", "activate").has("error"));
		assertTrue(admin.json("licensemanager", "op", "infobasic").path("demo").asBoolean());
		// A refused activation leaves no licence file in the working folder.
		assertFalse(new File("beldelia.lic").exists());
	}

	@Test
	void applicationJob() {
		assertEquals(manager.httpServerPort, admin.json("application", "op", "info").path("webport").asInt());
		assertTrue(admin.json("application", "op", "logs", "limit", "2").path("logs").size() <= 2);
		String file = admin.json("application", "op", "logfiles").path("files").path(0).path("n").asText();
		assertTrue(file.endsWith(".txt"));
		assertTrue(admin.json("application", "op", "readlogfile", "name", file).path("lines").size() > 0);
		// A name that climbs out of the log folder is refused.
		assertEquals("Incorrect file name", error(admin.json("application", "op", "readlogfile", "name", "../pom.xml")));
		assertEquals("data/monitor.db", admin.json("application", "op", "usagestatistics").path("databases").path(0).path("name").asText());
	}

	@Test
	void systemInfoAndAddProbeJobs() {
		assertEquals(System.getProperty("java.version"), admin.json("systeminfo").path("java.version").asText());
		// addprobe reports the process id of the server, which runs in this test JVM.
		assertEquals(ProcessHandle.current().pid(), admin.json("addprobe").path("pid").asLong());
	}

	@Test
	void infoJob() {
		String first = addHost(tag + "i1"), second = addHost(tag + "i2");
		assertEquals(tag + "i1", admin.json("info", "op", "item", "type", "2", "id", first).path("Description").asText());
		assertEquals(tag + "i2", admin.json("info", "op", "item", "type", "2", "id", second).path("Description").asText());
		// A host id of 999999 is not expected in the test database.
		assertEquals("Incorrect host", error(admin.json("info", "op", "item", "type", "2", "id", "999999")));
		assertEquals("Incorrect item type", error(admin.json("info", "op", "item", "type", "9", "id", first)));
	}

	@Test
	void recycleBinJob() {
		String host = addHost(tag + "r");
		String group = admin.json("groups", "op", "add", "code", tag, "name", tag).path("id").asText();
		// Removed items go to the recycle bin and can be listed and restored from it. Once a group
		// is restored, a second restore of it fails because it is no longer removed.
		admin.json("hosts", "op", "remove", "id", host);
		admin.json("groups", "op", "remove", "gid", group);
		assertTrue(hasRow(admin.json("recyclebin", "op", "list", "type", "hosts"), "id", host));
		assertTrue(hasRow(admin.json("recyclebin", "op", "list", "type", "groups"), "id", group));
		assertTrue(admin.json("recyclebin", "op", "restore", "type", "hosts", "id", host).path("success").asBoolean());
		assertTrue(admin.json("recyclebin", "op", "restore", "type", "groups", "id", group).path("success").asBoolean());
		assertEquals(tag + "r", admin.json("info", "op", "item", "type", "2", "id", host).path("Description").asText());
		assertEquals("No such removed group", error(admin.json("recyclebin", "op", "restore", "type", "groups", "id", group)));
	}

	@Test
	void notificationsJob() {
		// Three ids from the clock. alert and alert + 1 are alert rows, and the SMS and mail ids
		// reuse alert + 1 and alert + 2 in their own tables.
		long alert = System.nanoTime() % 1000000000, sms = alert + 1, mail = alert + 2;
		manager.database.executeBlocked("insert into alerts(id,message) values(?,?),(?,?)", alert, "cpu", alert + 1, "disk");
		manager.database.executeBlocked("insert into sms(id,type,phonenumber) values(?,1,'+100')", sms);
		manager.database.executeBlocked("insert into mon_mails(id,mail_to) values(?,'ops@example.org')", mail);
		// Type 1 links the SMS to both alerts and type 3 links the mail to the first one. So the
		// SMS id has two SMS alerts, and asked as a mail id it has none.
		manager.database.executeBlocked("insert into alertnotifications(type,nid,aid) values(1,?,?),(1,?,?),(3,?,?)", sms, alert, sms, alert + 1, mail, alert);
		assertEquals("+100", admin.json("notifications", "op", "alertsms", "id", "" + alert).path("rows").path(0).path("phonenumber").asText());
		assertEquals("ops@example.org", admin.json("notifications", "op", "alertmails", "id", "" + alert).path("rows").path(0).path("mail_to").asText());
		assertEquals(2, admin.json("notifications", "op", "smsalerts", "id", "" + sms).path("rowcount").asInt());
		assertEquals(0, admin.json("notifications", "op", "mailalerts", "id", "" + sms).path("rowcount").asInt());
		assertTrue(admin.json("notifications", "op", "smserrors").has("errors"));
		assertEquals("Incorrect operation", error(admin.json("notifications", "op", "all")));
	}
}
