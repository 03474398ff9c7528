/*
 * Holds one RFC function's test setup and its latest outcome. The result fields are volatile so
 * that values written in the completion callback are visible to readers on other threads.
 */
package com.beldelia.server.rfc;

import com.beldelia.common.sap.rfc.SAPRFCFunctionName;

import java.util.concurrent.ConcurrentHashMap;

public class SAPRFCFunctionCheck {
	public SAPRFCFunctionName function;
	public String[] enableTables;
	public volatile String statusText = "";
	public volatile int responseLength = 0;
	public volatile byte status = 0;
	public volatile long started = 0;
	public volatile long finished = 0;
	/**
	 * put replaces an existing key, so a later param call with the same name overrides the earlier
	 * value.
	 */
	public ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
	public int order = 0;

	public SAPRFCFunctionCheck(SAPRFCFunctionName f) {
		this.function = f;
	}

	public SAPRFCFunctionCheck param(String key, Object value) {
		this.params.put(key, value);
		return this;
	}

	public SAPRFCFunctionCheck enableTables(String... tables) {
		this.enableTables = tables;
		return this;
	}
}
