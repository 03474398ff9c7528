/*
 * Turns JSON text into a Jackson tree and reads one member at a time, turning every failure into a
 * default instead of an exception. create gives null for blank or unparsable text. Each read
 * method goes through member, which also accepts a null node. So a chain such as
 * read(create(text), "error") never throws, and gives "" when the text or the member is missing.
 */
package com.beldelia.common.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Parses JSON text with one shared ObjectMapper and reads single members. Missing or null members
 * (and a null node) read as "", 0 or false.
 */
public class Jackson {

	/**
	 * An ObjectMapper can be shared between threads once configured, and this one is never
	 * reconfigured after creation.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/** The parsed tree, or null when the text is null, empty or not JSON. */
	public static JsonNode create(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		try {
			JsonNode node = mapper.readTree(text);
			return node == null || node.isMissingNode() ? null : node;
		} catch (Exception e) {
			return null;
		}
	}

	private static JsonNode member(JsonNode node, String key) {
		if (node == null) {
			return null;
		}
		JsonNode m = node.get(key);
		return m == null || m.isNull() ? null : m;
	}

	public static String read(JsonNode node, String key) {
		JsonNode m = member(node, key);
		return m == null ? "" : m.asText();
	}

	public static boolean readBoolean(JsonNode node, String key) {
		JsonNode m = member(node, key);
		return m != null && m.asBoolean();
	}

	public static int readInt(JsonNode node, String key) {
		JsonNode m = member(node, key);
		return m == null ? 0 : m.asInt();
	}

	public static long readLong(JsonNode node, String key) {
		JsonNode m = member(node, key);
		return m == null ? 0L : m.asLong();
	}

	public static double readDouble(JsonNode node, String key) {
		JsonNode m = member(node, key);
		return m == null ? 0d : m.asDouble();
	}
}
