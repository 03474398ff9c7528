/*
 * SAPState.toInt ranks a status colour as a number: null and gray both give 0, then green 1,
 * yellow 2 and red 3.
 */
package com.beldelia.server.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.beldelia.common.sapcontrol.STATECOLOR;

import org.junit.jupiter.api.Test;

class SAPStateTest {

	@Test
	void colourToNumber() {
		assertEquals(0, SAPState.toInt(null));
		assertEquals(0, SAPState.toInt(STATECOLOR.SAP_CONTROL_GRAY));
		assertEquals(1, SAPState.toInt(STATECOLOR.SAP_CONTROL_GREEN));
		assertEquals(2, SAPState.toInt(STATECOLOR.SAP_CONTROL_YELLOW));
		assertEquals(3, SAPState.toInt(STATECOLOR.SAP_CONTROL_RED));
	}
}
