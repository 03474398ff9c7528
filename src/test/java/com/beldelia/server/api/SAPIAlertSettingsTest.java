/*
 * Tests the alertsettings API: templates with their settings, threshold checks, item assignments
 * and group targets, then defaults read from a thresholds file written through Outside. ok() fails
 * the test, showing the reply, whenever a request comes back with an error. setting() finds one
 * code's entry in a template's list. The first test builds and then removes its own uniquely named
 * template, so it has to undo things in order: settings and item links before the template itself.
 */
package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Outside;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SAPIAlertSettingsTest {

	private final TestServer.Client admin = TestServer.login("admin", "admin");

	/**
	 * Any reply with an error key fails, and the whole reply becomes the failure message.
	 */
	private void ok(String... params) {
		JsonNode reply = admin.json("alertsettings", params);
		assertTrue(!reply.has("error"), reply.toString());
	}

	/**
	 * Returns null if the template has no setting with that code.
	 */
	private JsonNode setting(String template, int code) {
		for (JsonNode s : admin.json("alertsettings", "op", "list", "templateid", template).path("settings"))
			if (s.path("code").asInt() == code)
				return s;
		return null;
	}

	@Test
	void templatesThresholdsAndTargets() {
		String name = "night" + System.nanoTime();
		// A guest may not add templates.
		assertTrue(TestServer.login("guest", "guest").json("alertsettings", "op", "addtemplate", "name", name).has("error"));
		ok("op", "addtemplate", "name", name, "priority", "3", "description", "night shift");
		String id = "";
		// The add reply gives no id, so it is found by the unique name.
		for (JsonNode t : admin.json("alertsettings", "op", "templates").path("templates"))
			if (t.path("name").asText().equals(name))
				id = t.path("id").asText();
		assertEquals("night shift", admin.json("alertsettings", "op", "gettemplate", "templateid", id).path("description").asText());
		assertTrue(admin.json("alertsettings", "op", "availables", "templateid", id, "type", "-1").path("settings").size() > 10);
		ok("op", "addsettingtotemplate", "templateid", id, "code", "42");
		assertEquals("Already exists", admin.json("alertsettings", "op", "addsettingtotemplate", "templateid", id, "code", "42").path("error").asText());
		ok("op", "setthresholds", "templateid", id, "code", "42", "info", "-1", "warning", "0", "critical", "5000", "fatal", "9000", "min", "-1", "max", "10000");
		// A fatal value of 20000 lies outside max 10000, so the error text mentions "between".
		assertTrue(admin.json("alertsettings", "op", "setthresholds", "templateid", id, "code", "42", "info", "0", "warning", "0",
				"critical", "0", "fatal", "20000", "min", "-1", "max", "10000").path("error").asText().contains("between"));
		// The sendsms flag turns up as the sms field of the listed setting.
		ok("op", "set", "templateid", id, "code", "42", "type", "sendsms", "value", "1", "min", "0", "max", "1");
		ok("op", "disable", "templateid", id, "code", "42", "disabled", "true");
		JsonNode s = setting(id, 42);
		assertEquals(5000, s.path("critical").asLong());
		assertTrue(s.path("sms").asBoolean());
		assertEquals(1, s.path("disabled").asInt());

		ok("op", "updatetemplate", "templateid", id, "priority", "9", "description", "quiet nights");
		assertEquals("quiet nights", admin.json("alertsettings", "op", "gettemplate", "templateid", id).path("description").asText());
		// A template can be linked to an item id that does not exist, and it then shows one usage.
		ok("op", "setitemtemplate", "itemtype", "h", "itemid", "999999", "templateid", id);
		assertEquals(1, admin.json("alertsettings", "op", "templateusages", "templateid", id).path("items").size());
		ok("op", "unsetitemtemplate", "itemtype", "h", "itemid", "999999", "templateid", id);
		// A template that still holds a setting cannot be removed, so the setting goes first.
		assertEquals("Template is not empty.", admin.json("alertsettings", "op", "removetemplate", "templateid", id).path("error").asText());
		ok("op", "removesettingfromtemplate", "templateid", id, "code", "42");
		ok("op", "removetemplate", "templateid", id);
		assertTrue(admin.json("alertsettings", "op", "gettemplate", "templateid", id).has("error"));

		// A random group id from 100000 to 199999, so an earlier run's target is not read back.
		String gid = "" + (100000 + System.nanoTime() % 100000);
		// A target without an address form is rejected.
		assertEquals("To address is not valid", admin.json("alertsettings", "op", "setgrouptarget", "gid", gid, "to", "ops").path("error").asText());
		ok("op", "setgrouptarget", "gid", gid, "to", "ops@test.example", "sms", "+49 170 1", "call", "", "smshours", "8-18");
		assertEquals("+49 170 1", admin.json("alertsettings", "op", "getgrouptarget", "gid", gid).path("sms").asText());
	}

	@Test
	void defaultsComeFromTheVendor() throws Exception {
		Outside.start();
		// The thresholds file is written after Outside.start and read by the two requests that
		// follow.
		Files.writeString(Outside.THRESHOLDS, "[{\"code\":1110,\"info\":6000,\"warning\":21000,\"critical\":51000,\"fatal\":101000,"
				+ "\"sendmail\":false,\"sendsms\":false,\"sendcall\":false}]");
		assertEquals(21000, admin.json("alertsettings", "op", "getdefaultsfromcloud").path("rows").get(0).path("warning").asLong());
		assertEquals("1 settings reset to defaults.", admin.json("alertsettings", "op", "resettoclouddefaults").path("message").asText());
		// The reset copies the default into the dwarning field of code 1110 in template "0".
		assertEquals(21000, setting("0", 1110).path("dwarning").asLong());
	}
}
