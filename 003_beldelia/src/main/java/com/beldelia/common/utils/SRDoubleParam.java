/*
 * Mutable pair of a text key and a double; both fields are public and can be set freely.
 */
package com.beldelia.common.utils;

/**
 * A named double value, e.g. a memory area and its usage percentage.
 */
public class SRDoubleParam {

	public String key;
	public double value;

	public SRDoubleParam(String key, double value) {
		this.key = key;
		this.value = value;
	}
}
