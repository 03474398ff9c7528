/*
 * The key never changes, while the time can be replaced at run time. volatile makes a new time
 * visible to other threads without locking.
 */
package com.beldelia.common.data;

/**
 * A collection period: the settings key it is stored under and its time in milliseconds. time
 * starts at the built-in default and is replaced by Settings with the stored value.
 */
public class SRPeriod {

	public final String key;
	public volatile long time;

	public SRPeriod(String key, long time) {
		this.key = key;
		this.time = time;
	}

	/**
	 * The time, so a period added to JSON shows its milliseconds.
	 */
	@Override
	public String toString() {
		// For example, a five-minute period prints as 300000.
		return "" + time;
	}
}
