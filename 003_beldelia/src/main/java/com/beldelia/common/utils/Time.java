/*
 * Limits how often repeated work runs: a caller asks elapsed(ms) each time round a loop and acts
 * only when it returns true.
 */
package com.beldelia.common.utils;

import com.beldelia.common.data.SRPeriod;

/**
 * Interval timer. A new timer has never started (last() is 0), so its first elapsed(..) call is
 * true. elapsed(ms) is true once more than ms have passed since the last true result, and then
 * restarts the interval from now.
 */
public class Time {

	private volatile long last = 0;

	public synchronized boolean elapsed(long ms) {
		long now = System.currentTimeMillis();
		// The interval must be strictly exceeded: with last at 4000 and ms 1000, a call at 5000
		// gives false and a call at 5001 gives true.
		if (now - last <= ms) return false;
		last = now;
		return true;
	}

	public boolean elapsed(SRPeriod period) {
		return elapsed(period.time);
	}

	/** When the interval last restarted (ms since the epoch), 0 if never. */
	public long last() {
		return last;
	}
}
