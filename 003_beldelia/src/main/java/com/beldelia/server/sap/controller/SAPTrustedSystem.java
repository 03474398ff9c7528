/*
 * Describes one system connection entry of a given type. hash() gives its identity, and the
 * volatile fields hold its latest read and status-check results for readers on other threads.
 */
package com.beldelia.server.sap.controller;

public class SAPTrustedSystem {

	public String destination = "";
	public String scode = "";
	public String createdUser = "";
	public String changedUser = "";
	public String dateUpdated = "";
	public String host = "";
	public String TLicense = "";
	public String LLicense = "";
	public String version = "";
	public String type = "";
	public volatile String statusError = "";
	public volatile long statusErrorTime = 0;
	public volatile long read = 0;
	public volatile long statusCheched = 0;
	public String statusAlertHash = "";

	public SAPTrustedSystem(String type) {
		this.type = type;
	}

	/**
	 * Built from type, destination, scode, createdUser and host. Other fields such as version or
	 * licenses can change without changing the key.
	 */
	public String hash() {
		return type + "_" + destination + scode + createdUser + host;
	}

	/**
	 * True only when type is exactly "trusted"; the check is case-sensitive.
	 */
	public boolean trusted() {
		return type.equals("trusted");
	}
}
