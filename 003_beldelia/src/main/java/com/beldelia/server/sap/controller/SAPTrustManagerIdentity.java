/*
 * Identifies one trust-manager PSE by its context and applic.
 */
package com.beldelia.server.sap.controller;

public class SAPTrustManagerIdentity {

	public String context;
	public String applic;
	public String description;

	public String key() {
		return context + applic;
	}

}
