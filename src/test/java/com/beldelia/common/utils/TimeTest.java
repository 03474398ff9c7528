/*
 * Pins Time as an interval timer. A new one has last() 0 and is due at once. elapsed(ms) is true
 * only when more than ms has passed since last, and only a true result restarts the clock.
 */
package com.beldelia.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeTest {

	@Test
	void newTimerIsDueAtOnceThenWaitsTheInterval() {
		// ST06Controller/ReportReadiness: last()==0 means never started
		Time t = new Time();
		assertEquals(0, t.last());
		// last() is 0, so any interval has passed; the true result sets last to now.
		assertTrue(t.elapsed(60_000));
		long last = t.last();
		assertTrue(Math.abs(System.currentTimeMillis() - last) < 1000);
		assertFalse(t.elapsed(60_000));
		assertEquals(last, t.last());
	}

	@Test
	void elapsedIsStrictAndRestartsOnlyWhenTrue() throws Exception {
		Time t = new Time();
		t.elapsed(0);
		Thread.sleep(30);
		// About 30 ms has passed, not 10 s, so the result is false and last stays put.
		assertFalse(t.elapsed(10_000));
		// The same 30 ms is more than 10 ms, which shows the false call above did not restart the
		// clock. This call does restart it.
		assertTrue(t.elapsed(10));
		assertFalse(t.elapsed(10_000));
	}
}
