/*
 * Holds one R3trans test result that a probe fills in; error() moves it into the failed state in
 * one call and returns the same object for chaining.
 */
package com.beldelia.common.host;

/**
 * Result of one R3trans connection test run by a host probe.
 */
public class R3Trans {

	public static final byte StatusOK = 1;
	public static final byte StatusError = 2;

	/** Time of the test, epoch milliseconds. */
	public long time;
	public byte status = 0; // 0 = not tested yet
	public boolean success = false;
	/** Runtime reported by the probe, milliseconds. */
	public long duration = 0;
	public String output = "";

	/**
	 * Stamps the result with the current time.
	 */
	public R3Trans() {
		this(System.currentTimeMillis());
	}

	public R3Trans(long time) {
		this.time = time;
	}

	/**
	 * Marks this result failed with the given text and returns it.
	 */
	public R3Trans error(String message) {
		success = false;
		status = StatusError;
		// A null message becomes empty text, so output is never null after error().
		output = message == null ? "" : message;
		return this;
	}
}
