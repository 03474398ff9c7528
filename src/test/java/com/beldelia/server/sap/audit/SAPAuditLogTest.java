/*
 * Feeds fixed-width audit records to SAPAuditLog and SAPAuditAlertRule. The first test checks the
 * fields cut out of a record. The second checks that a rule with both a user and a transaction
 * filter alerts only when the user matches too.
 */
package com.beldelia.server.sap.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SAPAuditLogTest {

	@Test
	void fixedWidthAuditRecordIsDecoded() {
		String record = "2AU3" + "20261214" + "101500" + "  " + "04711" + "00002" + "D" + "0" + "0000000A"
				+ String.format("%-12s%-20s%-40s%-3s ", "alice", "su01", "SAPMSUU0", "100")
				+ String.format("%-64s%-20s", "SU01", "WS0015");
		SAPAuditLog log = new SAPAuditLog(record);
		assertEquals("AU3", log.messageID);
		assertEquals(20261214101500L, log.dateTime);
		// The user is stored upper-cased, so lower-case text in the record still matches
		// upper-case rule values such as BOB.
		assertEquals("ALICE", log.user);
		assertEquals("SU01", log.transaction);
		assertEquals("SAPMSUU0", log.program);
		assertEquals("100", log.client);
		assertEquals("WS0015", log.terminal);
	}

	@Test
	void sessionManagerRecordStillNeedsTheOtherFilters() {
		SAPAuditAlertRule rule = new SAPAuditAlertRule();
		rule.userName = "BOB";
		rule.transaction = "SE16";
		rule.alertType = 2;
		rule.init();
		String record = "2AU3" + "20261214" + "101500" + "  " + "04711" + "00002" + "D" + "0" + "0000000A"
				+ String.format("%-12s%-20s%-40s%-3s ", "alice", "SESSION_MANAGER", "SAPMSYST", "100")
				+ String.format("%-64s%-20s", "SE16", "WS0015");
		assertEquals(0, rule.check(new SAPAuditLog(record)));
		// The replacement keeps the width: three letters plus two spaces is five characters, like
		// the name it replaces, so every later field stays at its offset.
		assertEquals(2, rule.check(new SAPAuditLog(record.replace("alice", "bob  "))));
	}
}
