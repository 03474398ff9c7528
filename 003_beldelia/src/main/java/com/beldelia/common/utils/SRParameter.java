/*
 * Mutable key and value text pair; neither field is checked, so either may be null.
 */
package com.beldelia.common.utils;

/**
 * A key and value pair (SOAP request parameters, whitelist entries).
 */
public class SRParameter {

	public String key;
	public String value;

	public SRParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
