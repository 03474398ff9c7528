/*
 * Wraps a HashMap of form fields. map() hands out the live map, and the map's iteration order, not
 * the order of add calls, decides the field order in the posted form.
 */
package com.beldelia.common.utils;

import java.util.HashMap;

/**
 * Named parameters for an HTTP form post (see SRPoster). A later add of the same key replaces
 * the value.
 */
public class SRHashParameters {

	private HashMap<String, String> map = new HashMap<>();

	public void add(String key, String value) {
		map.put(key, value);
	}

	public HashMap<String, String> map() {
		return map;
	}
}
