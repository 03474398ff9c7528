/*
 * Wraps one root SRJsonNode, created as an object, and forwards every add to it, so a reply with
 * no members still prints as {}. Callers build on the nodes the add methods return, and toString
 * serialises the whole tree as it is at that moment.
 */
package com.beldelia.common.srjson;

/**
 * Builds a JSON object reply: members are written in the order they were added, and toString()
 * gives the JSON text.
 */
public class SRJson {

	private final SRJsonNode root = new SRJsonNode();

	/** {"success":false,"error":message} */
	public static SRJson error(String message) {
		SRJson json = new SRJson();
		json.add("success", false);
		json.add("error", message);
		return json;
	}

	/** An empty JSON object. */
	public static String empty() {
		return "{}";
	}

	public void add(SRJsonNode node) {
		root.add(node);
	}

	/** Adds an empty object member and returns it. */
	public SRJsonNode add(String name) {
		return root.add(name);
	}

	public SRJsonNode add(String name, Object value) {
		return root.add(name, value);
	}

	public SRJsonNode addArray(String name) {
		return root.addArray(name);
	}

	/** Appends the members of other to this object. */
	public SRJson merge(SRJson other) {
		// The member nodes are shared, not copied: they now appear in both objects, and their
		// parent still points to other's root.
		root.children.addAll(other.root.children);
		return this;
	}

	@Override
	public String toString() {
		return root.toString();
	}
}
