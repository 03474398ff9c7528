/*
 * Checks Utils' date helpers against SAPTime and java.time. today and the day and month numbers
 * must agree with a fresh SAPTime. yyyyMMdd text becomes yyyy-MM-dd and epoch millis format in the
 * system zone. daysPassed reads either date form and gives -1 for unreadable text, and durations
 * print in words.
 */
package com.beldelia.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class UtilsTimeTest {

	@Test
	void todayAndDayNumbersAgreeWithSAPTime() {
		// SAPUsers compares validTo "yyyy-MM-dd" with today(); WPTable/SAPTableLocks store dayInt() as yyyyMMdd
		SAPTime now = new SAPTime();
		assertEquals(now.dayDashed(), Utils.today());
		assertEquals(now.dayLong(), Utils.dayInt());
		assertEquals(now.dayLong(), Utils.sapTimeDay());
		assertEquals(now.monthLong(), Utils.sapTimeMonth());
		// sapTimeNow's text must parse back into SAPTime as the same day.
		assertEquals(now.dayLong(), new SAPTime(Utils.sapTimeNow()).dayLong());
	}

	@Test
	void sapDateToDashed() {
		// stored yyyyMMdd dates shown in alerts and reports
		assertEquals("2024-01-31", Utils.sapDateToDashed("20240131"));
		assertEquals("2024-01-31", Utils.sapDateToDashed(new SAPTime("20240131").day()));
	}

	@Test
	void epochMillisToText() {
		long ms = LocalDateTime.of(2024, 5, 6, 7, 8, 9).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		assertEquals("2024-05-06 07:08:09", Utils.date(ms));
		assertEquals("2024-05-06", Utils.day(ms));
		assertEquals("2024-05-06 07:08:09", Utils.format(LocalDateTime.of(2024, 5, 6, 7, 8, 9)));
	}

	@Test
	void daysPassedInEitherSapDateForm() {
		// SAPUsers: "yyyy-MM-dd" from JCo, "yyyyMMdd" from stored numbers; -1 when unreadable
		LocalDate d = LocalDate.now().minusDays(10);
		assertEquals(10, Utils.daysPassed(d.toString(), "yyyy-MM-dd"));
		assertEquals(10, Utils.daysPassed(d.toString().replace("-", ""), "yyyyMMdd"));
		// "0" matches neither form, so the result is -1 rather than an exception.
		assertEquals(-1, Utils.daysPassed("0", "yyyyMMdd"));
	}

	@Test
	void durationsInWords() {
		assertEquals("1 hour", Utils.secondToBiggest(3600));
		// 5400 s is not a whole hour, so the next smaller unit is used: 90 minutes.
		assertEquals("90 minutes", Utils.secondToBiggest(5400));
		// 2 days, 3 hours and 5 seconds prints as days and hours; the 5 seconds do not appear.
		assertEquals("2 days 3 hours", Utils.timePast((2 * 86400 + 3 * 3600 + 5) * 1000L));
		// Zero still prints a unit rather than an empty string.
		assertEquals("0 seconds", Utils.timePast(0));
	}
}
