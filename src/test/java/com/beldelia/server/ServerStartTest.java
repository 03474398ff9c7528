/*
 * Checks that the shared test server starts and serves the page shell, that an anonymous client's
 * API calls are refused until it logs in, and that logging in as admin makes the login API report
 * that user.
 */
package com.beldelia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class ServerStartTest {

	@Test
	void pageShellAndLogin() {
		TestServer.Client anonymous = TestServer.client();
		assertTrue(anonymous.page("/").contains("<div id=\"root\"></div>"));
		// every API but login needs a session user
		assertEquals("Please login", anonymous.json("settings", "op", "getall").path("error").asText());

		JsonNode self = TestServer.login("admin", "admin").json("login", "op", "self");
		assertEquals("admin", self.path("username").asText());
	}
}
