package com.beldelia.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

	@Test
	void escapeCoversQuotesBackslashAndControlCharacters() {
		assertEquals("a\\\"b\\\\c\\n\\r\\t\\u0001\u00e9", JsonUtils.escape("a\"b\\c\n\r\t\u0001\u00e9"));
		assertEquals("", JsonUtils.escape(null));
	}

	@Test
	void repliesCarrySuccessAndErrorWithExtraPairs() {
		assertEquals("{\"success\":false,\"error\":\"Required field\",\"field\":\"name\"}",
				JsonUtils.error("Required field", "field", "name"));
		assertEquals("{\"success\":true}", JsonUtils.success());
		assertEquals("{\"success\":true,\"id\":12,\"ok\":false}", JsonUtils.success("id", 12, "ok", false));
	}

	@Test
	void callResultReplyMatchesTheJsonUtilsShape() {
		assertEquals(JsonUtils.error("bad"), CallResult.error("bad").json());
		CallResult r = CallResult.success();
		r.value = "5";
		assertEquals("{\"success\":true,\"value\":\"5\"}", r.json());
		assertEquals("java.lang.IllegalStateException: x", CallResult.error(new IllegalStateException("x")).exception);
	}

	@Test
	void jacksonReadsMissingMembersAsEmpty() {
		var node = Jackson.create("{\"success\":true,\"n\":\"42\"}");
		assertTrue(Jackson.readBoolean(node, "success"));
		assertEquals(42L, Jackson.readLong(node, "n"));
		assertEquals("", Jackson.read(node, "error"));
		assertNull(Jackson.create("not json"));
		assertFalse(Jackson.readBoolean(null, "success"));
	}
}
