/*
 * Holds an activation key and an on/off flag; both are volatile, so threads see each other's
 * writes without locking.
 */
package com.beldelia.common.host;

/**
 * Activation state of an alert. Alerts sharing a status hash (an activation key such as
 * "hostmaintenance_5", or by default their message hash) are switched on and off together.
 */
public class SRAlertStatus {

	public volatile String hash = "";
	public volatile boolean active = false;

	public void setHash(String hash) {
		// Null becomes empty text, for which check() is then false.
		this.hash = hash == null ? "" : hash;
	}

	/**
	 * True when the status has a key and can therefore be registered and deactivated by it.
	 */
	public boolean check() {
		return hash != null && !hash.isBlank();
	}

	/**
	 * Compares the status key with the given hash.
	 */
	public boolean equals(String hash) {
		// This overloads rather than overrides Object.equals; a null or different hash gives
		// false.
		return this.hash != null && this.hash.equals(hash);
	}
}
