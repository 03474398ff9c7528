/*
 * Pins how AlertSetting turns a value into a level. getType returns the highest threshold reached,
 * a threshold of -1 switches that level off, and disabled forces 0. getTypeReverse does the same
 * for values where lower is worse.
 */
package com.beldelia.common.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AlertSettingTest {

	@Test
	void levelIsTheHighestThresholdReached() {
		AlertSetting s = new AlertSetting();
		s.info = 0;
		s.warning = 60000;
		s.critical = 120000;
		s.fatal = -1; // switched off
		assertEquals(1, s.getType(0));
		// 119999 is still below critical at 120000, so warning, level 2, is the highest reached.
		assertEquals(2, s.getType(119999));
		assertEquals(3, s.getType(Long.MAX_VALUE));
		s.info = -1;
		assertEquals(0, s.getType(0));
		s.disabled = true;
		assertEquals(0, s.getType(120000));
	}

	@Test
	void reverseLevelForValuesWhereLowerIsWorse() {
		AlertSetting days = new AlertSetting();
		days.info = 4;
		days.warning = 3;
		days.critical = 2;
		days.fatal = 1;
		assertEquals(0, days.getTypeReverse(10));
		assertEquals(2, days.getTypeReverse(3));
		// 0 is at or below fatal at 1, giving level 4. 10 is above info at 4 and gives 0.
		assertEquals(4, days.getTypeReverse(0));
	}
}
