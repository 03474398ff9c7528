/*
 * Drives one blacklist entry through its whole life as the admin user: a refused add, a real add,
 * a list, an update, a refused update and a removal, each read back with op list filtered by key.
 * The key ends in System.nanoTime, so entries left by other runs do not match the filter and
 * get(0) is always this run's entry.
 */
package com.beldelia.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.server.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class SAPIBlackListTest {

	@Test
	void entriesAreAddedUpdatedAndRemoved() {
		TestServer.Client admin = TestServer.login("admin", "admin");
		String key = "SAPSuimAuthorizationChanges_test" + System.nanoTime();
		// An empty rules array is refused, so the list below sees only the entry added next.
		assertEquals("No rule is defined", admin.json("blacklist", "op", "add", "key", key, "rules", "[]").path("error").asText());
		assertTrue(admin.json("blacklist", "op", "add", "key", key, "type", "auth", "description", "debug rights", "enabled", "true",
				"alerttype", "3", "rules", "[{\"n\":\"object\",\"o\":\"contains\",\"v\":\"S_DEVELOP\"}]").path("success").asBoolean());
		// The rules come back as parsed JSON objects with n, o and v fields, not as the string
		// that was sent.
		JsonNode entry = admin.json("blacklist", "op", "list", "key", key).path("entries").get(0);
		assertEquals("S_DEVELOP", entry.path("rules").get(0).path("v").asText());

		String id = entry.path("id").asText();
		// Update replaces the whole rule set, so the S_DEVELOP rule is gone afterwards, as the
		// size-one check below shows.
		assertTrue(admin.json("blacklist", "op", "update", "key", key, "entryid", id, "type", "auth", "description", "table rights",
				"enabled", "false", "alerttype", "4", "rules", "[{\"n\":\"newvalue\",\"o\":\"equals\",\"v\":\"SE16\"}]").path("success").asBoolean());
		// Entry id 0 matches no stored entry, so the update is refused instead of creating an
		// entry.
		assertEquals("No such entry", admin.json("blacklist", "op", "update", "key", key, "entryid", "0", "rules", "[{\"n\":\"x\"}]").path("error").asText());
		entry = admin.json("blacklist", "op", "list", "key", key).path("entries").get(0);
		assertEquals("table rights", entry.path("description").asText());
		assertEquals("SE16", entry.path("rules").get(0).path("v").asText());
		assertEquals(1, entry.path("rules").size());

		// After remove, the keyed list is empty, so the entry is deleted and not only disabled.
		assertTrue(admin.json("blacklist", "op", "remove", "key", key, "entryid", id).path("success").asBoolean());
		assertEquals(0, admin.json("blacklist", "op", "list", "key", key).path("entries").size());
	}
}
