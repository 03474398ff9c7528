/*
 * Jackson helpers that the dashboard code uses to build JSON. obj and arr turn Java values into
 * nodes through value, while section, unavailable and error build the common status envelope with
 * status, data, sourceAt and a message.
 */
package com.beldelia.server.api.dashboards.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Map;

public final class DashboardJson {
	public static final ObjectMapper MAPPER = new ObjectMapper();

	private DashboardJson() { }

	public static ObjectNode obj(Object... values) {
		// Arguments alternate between name and value, so an odd count is rejected. Names go
		// through String.valueOf, so obj("a", 1) gives {"a":1}.
		if (values.length % 2 != 0) throw new IllegalArgumentException("Expected name/value pairs");
		ObjectNode node = MAPPER.createObjectNode();
		for (int i = 0; i < values.length; i += 2)
			node.set(String.valueOf(values[i]), value(values[i + 1]));
		return node;
	}

	public static ArrayNode arr(Object... values) {
		ArrayNode node = MAPPER.createArrayNode();
		for (Object value : values)
			node.add(value(value));
		return node;
	}

	private static JsonNode value(Object value) {
		if (value == null)
			return NullNode.instance;
		// NaN and infinities have no JSON form, so they become null.
		if (value instanceof Double number && !Double.isFinite(number))
			return NullNode.instance;
		if (value instanceof Float number && !Float.isFinite(number))
			return NullNode.instance;
		if (value instanceof JsonNode node)
			return node.deepCopy();
		// Collections and maps are converted element by element through this same method, so
		// nested non-finite numbers also become null. Anything else goes through Jackson's
		// valueToTree.
		if (value instanceof Collection<?> items) {
			ArrayNode node = arr();
			for (Object item : items)
				node.add(value(item));
			return node;
		}
		if (value instanceof Map<?, ?> values) {
			ObjectNode node = obj();
			for (Map.Entry<?, ?> entry : values.entrySet())
				node.set(String.valueOf(entry.getKey()), value(entry.getValue()));
			return node;
		}
		return MAPPER.valueToTree(value);
	}

	public static ObjectNode section(Object data, long sourceAt, String scope, String period) {
		// A sourceAt of zero or less is written as null, meaning no data timestamp is known.
		return obj("status", "ready", "data", data, "sourceAt", sourceAt > 0 ? sourceAt : null, "generatedAt", System.currentTimeMillis(), "scope", scope, "period", period);
	}

	public static ObjectNode unavailable(String message) {
		return obj("status", "unavailable", "data", null, "sourceAt", null, "error", message);
	}

	public static ObjectNode error(String message) {
		return obj("status", "error", "data", null, "sourceAt", null, "error", message);
	}
}
