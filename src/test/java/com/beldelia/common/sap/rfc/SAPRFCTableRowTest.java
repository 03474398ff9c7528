/*
 * Checks that splitByDelimeter cuts an RFC_READ_TABLE line at each '|' and names the pieces by
 * field order. get keeps the padding, getTrimmed strips it, and a field past the last piece gives
 * "".
 */
package com.beldelia.common.sap.rfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class SAPRFCTableRowTest {

	/**
	 * Only the name is set, which is all the split needs to label each piece.
	 */
	private static ArrayList<SAPRFCTableField> fields(String... names) {
		ArrayList<SAPRFCTableField> list = new ArrayList<>();
		for (String n : names) {
			SAPRFCTableField f = new SAPRFCTableField();
			f.name = n;
			list.add(f);
		}
		return list;
	}

	@Test
	void rfcReadTableLineSplitsOnTheDelimiterInFieldOrder() {
		SAPRFCTableRow row = new SAPRFCTableRow();
		row.line = "100|BOB         |SAP_ALL";
		row.splitByDelimeter(fields("MANDT", "BNAME", "PROFILE", "MISSING"));
		assertEquals("BOB         ", row.get("BNAME"));
		assertEquals("BOB", row.getTrimmed("BNAME"));
		assertEquals("SAP_ALL", row.get("PROFILE"));
		assertEquals("", row.get("MISSING"));
	}
}
