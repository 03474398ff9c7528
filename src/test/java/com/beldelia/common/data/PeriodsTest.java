/*
 * Checks the Periods catalogue that Settings stores. Every listed SRPeriod must have a unique
 * param-period- key and a default of at least 1000, SAP_CCMS_ST06 must be listed, and NONE must
 * not.
 */
package com.beldelia.common.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

class PeriodsTest {

	@Test
	void everyListedPeriodHasItsOwnParamPeriodKey() {
		// Settings stores each period under its key; only param-period-* keys reach the probes
		HashSet<String> keys = new HashSet<>();
		for (SRPeriod p : Periods.list()) {
			assertTrue(p.key.startsWith("param-period-"), p.key);
			assertTrue(keys.add(p.key), "duplicate " + p.key);
		}
		assertEquals("param-period-db-port-check", Periods.DB_PORT_CHECK.key);
		assertTrue(Periods.list().contains(Periods.SAP_CCMS_ST06));
	}

	@Test
	void everyListedDefaultIsAPositiveTime() {
		// Settings writes sp.time as the stored default before reading the stored value back
		for (SRPeriod p : Periods.list())
			assertTrue(p.time >= 1000, p.key + "=" + p.time);
		assertFalse(Periods.list().contains(Periods.NONE));
	}
}
