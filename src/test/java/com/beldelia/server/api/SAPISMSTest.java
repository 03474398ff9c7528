/*
 * Sets the SMS and call numbers with their hours, reads them back, checks that the guest account
 * is refused these jobs, then sends a test SMS and a test call through the vendor service that
 * Outside records. Each number ends in the last seven digits of System.nanoTime, so every run
 * stores fresh values.
 */
package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.Outside;
import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class SAPISMSTest {

	@Test
	void numbersAndTestMessagesReachTheVendor() throws Exception {
		Outside.start();
		TestServer.Client admin = TestServer.login("admin", "admin");
		String sms = "+49170" + (System.nanoTime() % 10000000), call = "+49171" + (System.nanoTime() % 10000000);
		assertTrue(admin.json("sms", "op", "setsmsnumbers", "numbers", sms, "hours", "8-18").path("success").asBoolean());
		// An empty hours value is accepted for call numbers.
		assertTrue(admin.json("sms", "op", "setcallnumbers", "numbers", call, "hours", "").path("success").asBoolean());
		JsonNode info = admin.json("sms", "op", "info");
		assertEquals(sms, info.path("sms").asText());
		assertEquals("8-18", info.path("smshours").asText());
		TestServer.Client guest = TestServer.login("guest", "guest");
		assertTrue(guest.json("sms", "op", "setsmsnumbers", "numbers", sms).has("error"));
		assertTrue(guest.json("sms", "op", "testsms", "numbers", sms).has("error"));
		assertTrue(guest.json("sms", "op", "testcall", "numbers", call).has("error"));

		assertEquals("Invalid phone number", admin.json("sms", "op", "testsms", "numbers", "").path("error").asText());
		// Numbers are split on commas and answered one by one: the valid number gets an id, the
		// invalid one gets its own error, and the whole request does not fail.
		JsonNode sent = admin.json("sms", "op", "testsms", "numbers", sms + ",nonumber").path("sms");
		assertTrue(sent.get(0).has("id"));
		assertTrue(sent.get(1).path("error").asText().contains("phone number"));
		// The vendor received the test message for this run's number.
		assertTrue(Outside.sent("sms", "numbers", sms).get(0).path("message").asText().contains("Alarm test"));

		// A successful call entry has an empty error field.
		assertEquals("", admin.json("sms", "op", "testcall", "numbers", call).path("calls").get(0).path("error").asText());
		assertEquals(1, Outside.sent("ivr", "numbers", call).size());
		assertTrue(admin.json("sms", "op", "list").path("list").isArray());
	}
}
