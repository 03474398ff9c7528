/*
 * Builds short JSON reply strings, either through SRJson or by hand. error and success both pass
 * their trailing arguments to addPairs, which reads them two at a time as key, then value. escape
 * holds the single rule for placing raw text between JSON quotes, and fromStringMap applies it to
 * each key and value when asked to.
 */
package com.beldelia.common.utils;

import com.beldelia.common.srjson.SRJson;

import java.util.Map;

/**
 * Short API replies: {"success":true,...} and {"success":false,"error":"..."}, with extra members
 * given as key, value pairs.
 */
public class JsonUtils {

	/** {"success":false,"error":message} plus the key, value pairs, e.g. "field","name". */
	public static String error(String message, Object... pairs) {
		SRJson json = SRJson.error(message);
		addPairs(json, pairs);
		return json.toString();
	}

	/** {"success":true} plus the key, value pairs, e.g. "id",12. */
	public static String success(Object... pairs) {
		SRJson json = new SRJson();
		json.add("success", true);
		addPairs(json, pairs);
		return json.toString();
	}

	private static void addPairs(SRJson json, Object[] pairs) {
		// An odd count drops the last key, so success("id", 12, "x") adds only id; keys go through
		// String.valueOf, so a null key becomes "null".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			json.add(String.valueOf(pairs[i]), pairs[i + 1]);
		}
	}

	/**
	 * A JSON object of the map's entries, all values as text. With escape false the keys and
	 * values are written as they are.
	 */
	public static String fromStringMap(Map<String, String> map, boolean escape) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Only "{" has been written before the first entry, so a length above 1 means an
			// earlier pair needs a separating comma.
			if (sb.length() > 1) {
				sb.append(',');
			}
			String k = e.getKey();
			String v = e.getValue() == null ? "" : e.getValue();
			sb.append('"').append(escape ? escape(k) : k).append("\":\"").append(escape ? escape(v) : v).append('"');
		}
		return sb.append('}').toString();
	}

	/**
	 * The text as it goes between the quotes of a JSON string: quote, backslash and control
	 * characters escaped. Null gives "".
	 */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					// line and paragraph separators are escaped too, for script use
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
