/*
 * Serialises a tree of nodes built with add and addToArray: members go into children and array
 * items into items. write picks the output form from those two lists and the object, array and
 * hasValue flags, recursing into each child. Members and items are written in the order they were
 * added, and member names are escaped with JsonUtils.escape. parent is set on every add, which
 * lets add skip a node that already belongs to this one.
 */
package com.beldelia.common.srjson;

import com.beldelia.common.utils.JsonUtils;

import java.util.ArrayList;

/**
 * One element of an SRJson tree. A node becomes an object once members are added to it (add...)
 * and an array once items are added to it (addToArray) or asArray() is called; otherwise it
 * writes its value. Its name is the key it is written under inside an object and is not written
 * inside an array. A node built with a name only and given no content is written as that name
 * (text) inside an array and as an empty object elsewhere.
 */
public class SRJsonNode {

	public String name;
	/** The node this one was added to (null until added), so that adds can be chained. */
	public SRJsonNode parent;

	private Object value;
	private boolean hasValue = false;
	private boolean object = false;
	private boolean array = false;
	/**
	 * Object members; visible within the package so SRJson.merge can copy them across.
	 */
	final ArrayList<SRJsonNode> children = new ArrayList<>();
	private final ArrayList<SRJsonNode> items = new ArrayList<>();

	/** An unnamed object, e.g. an array row. */
	public SRJsonNode() {
		object = true;
	}

	public SRJsonNode(String name) {
		this.name = name;
	}

	/** An unnamed value, e.g. a number or text item of an array. */
	public SRJsonNode(Object value) {
		this.value = value;
		hasValue = true;
	}

	public SRJsonNode(String name, Object value) {
		this.name = name;
		this.value = value;
		hasValue = true;
	}

	/** A node that is already a member (e.g. one returned by addArray) is not added twice. */
	public void add(SRJsonNode node) {
		// Only the same node instance counts as a repeat; two different nodes with the same name
		// are both written, giving repeated keys.
		if (node.parent == this && children.contains(node))
			return;
		node.parent = this;
		children.add(node);
	}

	public void addMutiple(SRJsonNode... nodes) {
		for (SRJsonNode node : nodes) {
			add(node);
		}
	}

	/** Adds an empty object member and returns it. */
	public SRJsonNode add(String name) {
		SRJsonNode node = new SRJsonNode(name);
		// Marked as an object so it writes {} even while it has no members.
		node.object = true;
		add(node);
		return node;
	}

	/**
	 * Numbers and booleans are written as such, null as null, anything else as text. Returns the
	 * new member.
	 */
	public SRJsonNode add(String name, Object value) {
		SRJsonNode node = new SRJsonNode(name, value);
		add(node);
		return node;
	}

	/** Adds an array member and returns it. An array without items is written as []. */
	public SRJsonNode addArray(String name) {
		SRJsonNode node = new SRJsonNode(name);
		node.array = true;
		add(node);
		return node;
	}

	/** Returns the added item. */
	public SRJsonNode addToArray(SRJsonNode node) {
		// Unlike add, nothing is checked here, so adding the same node twice writes it twice.
		array = true;
		node.parent = this;
		items.add(node);
		return node;
	}

	public int arraySize() {
		return items.size();
	}

	public void asArray() {
		array = true;
	}

	/** The first member with this name, or null. */
	public SRJsonNode getChild(String name) {
		for (SRJsonNode node : children) {
			// A null name matches a member whose name is null.
			if (name == null ? node.name == null : name.equals(node.name)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, false);
		return sb.toString();
	}

	void write(StringBuilder sb, boolean inArray) {
		// Items win over members, so a node with both writes only its items, and an array flag
		// with neither writes []. Example: addArray("a"), then add("b", 1) on that node, gives
		// members but no items, so it writes {"b":1}.
		if (!items.isEmpty() || (array && children.isEmpty())) {
			sb.append('[');
			for (int i = 0; i < items.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				items.get(i).write(sb, true);
			}
			sb.append(']');
		} else if (!children.isEmpty() || object) {
			writeMembers(sb, children);
		} else if (hasValue) {
			writeValue(sb, value);
		} else if (inArray) {
			writeValue(sb, name);
		} else {
			sb.append("{}");
		}
	}

	private static void writeMembers(StringBuilder sb, ArrayList<SRJsonNode> members) {
		sb.append('{');
		for (int i = 0; i < members.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			SRJsonNode node = members.get(i);
			sb.append('"').append(JsonUtils.escape(node.name)).append("\":");
			node.write(sb, false);
		}
		sb.append('}');
	}

	private static void writeValue(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Boolean) {
			// Booleans print as true or false without quotes.
			sb.append(v);
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			// NaN and infinity have no JSON form
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : v.toString());
		} else if (v instanceof Number) {
			// Other numbers print through toString, for example a Long as plain digits.
			sb.append(v);
		} else {
			// Everything else prints as its toString, escaped and in quotes.
			sb.append('"').append(JsonUtils.escape(v.toString())).append('"');
		}
	}
}
