/*
 * Wraps one ObjectContent from a property collector reply. The constructor copies each returned
 * name and value into a map once, and get and getLong read them back as text or as a number.
 * VMwareConnection.retrieve builds one of these for each returned object.
 */
package com.beldelia.server.xapi.vmware;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties of one managed object as returned by the property collector, keyed by property path
 * (e.g. "runtime.connectionState").
 */
public class VCPropertyMap {

	/**
	 * Reference of the object these properties belong to. It is set even when the reply carried no
	 * properties.
	 */
	private final ManagedObjectReference mor;
	private final Map<String, Object> values = new HashMap<>();

	VCPropertyMap(ObjectContent content) {
		mor = content.getObj();
		// A null propSet leaves the map empty, so every lookup then gives "" or 0.
		if (content.getPropSet() == null) return;
		for (DynamicProperty property : content.getPropSet()) {
			// If a name repeats, the later value replaces the earlier one.
			values.put(property.getName(), property.getVal());
		}
	}

	public ManagedObjectReference mor() {
		return mor;
	}

	/**
	 * The value as text: enums give their vSphere name (e.g. "green", "connected"), missing
	 * properties give "".
	 */
	public String get(String name) {
		Object value = values.get(name);
		return value == null ? "" : value.toString();
	}

	/**
	 * The value as a number; missing or non-numeric values give 0.
	 */
	public long getLong(String name) {
		Object value = values.get(name);
		// Number values are cut to a long, so 42.9 gives 42. Anything else is parsed from its
		// trimmed text: " 42 " gives 42, while "42.5" fails to parse and gives 0.
		if (value instanceof Number number) return number.longValue();
		try {
			return value == null ? 0 : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
