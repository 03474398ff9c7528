/*
 * Pins SAPTime, which holds a yyyyMMddHHmmss timestamp both as the long dateTime and as the
 * LocalDateTime date. It covers parsing plain and dashed text and the text and number views taken
 * from the digits. It also covers epoch millis in the system zone, arithmetic that changes the
 * object in place, and clone for taking an independent copy first.
 */
package com.beldelia.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class SAPTimeTest {

	@Test
	void sapDigitsRoundTripThroughDateTime() {
		// SAPMailErrors: new SAPTime(SNDDAT+SNDTIM), stores day()/time()/dateTime, later start.parse(""+maxTime)
		SAPTime t = new SAPTime("20240131" + "235958");
		// The fourteen digits become dateTime unchanged; day() and time() are its first eight and
		// last six digits.
		assertEquals(20240131235958L, t.dateTime);
		assertEquals(t.dateTime, t.dateTimeLong());
		assertEquals("20240131", t.day());
		assertEquals("235958", t.time());
		assertEquals(LocalDateTime.of(2024, 1, 31, 23, 59, 58), t.date);
		// Passing dateTime back through parse gives the same value, so a stored number can be read
		// back.
		assertEquals(t.dateTime, new SAPTime().parse("" + t.dateTime).dateTime);
	}

	@Test
	void dashedFormsAndTheirParse() {
		// RFC params IS_INTERVAL.DAT_FROM/TIM_FROM, BEDATUM (ABAPRuntimeErrors keys = ReportFacts "YYYY-MM-DD"),
		// SAPTableLock parses GTDATE+" "+GTTIME, SAPISAP parses K_DATE/K_TIME with separators removed
		SAPTime t = new SAPTime().parseFromDashedDateTime("2024-02-29 07:05:09");
		// The dashes, colons and space are dropped, leaving the same fourteen-digit number as the
		// plain form.
		assertEquals(20240229070509L, t.dateTime);
		assertEquals("2024-02-29", t.dateWithDash());
		assertEquals("2024-02-29", t.dayDashed());
		assertEquals("07:05:09", t.timeWithColon());
		assertEquals("2024-02-29 07:05:09", t.dateTimeWithDash());
		assertEquals("20240229070509", t.dateTime());
		assertEquals(t.dateTime, new SAPTime("2024-02-29".replace("-", "") + "07:05:09".replace(":", "")).dateTime);
	}

	@Test
	void numericPartsAreLeadingDigitsOfDateTime() {
		// CPUMemory srs_cpumem_hourly(hour,day,month); SAPSystemReport.periodLong is yyyyMM; audit tracker minute/date/time
		SAPTime t = new SAPTime("20231105143012");
		// Each number view drops trailing digits. hourLong keeps ten (yyyyMMddHH), dayLong eight,
		// monthLong six and dateTimeMinuteLong twelve, while minute keeps only HHmm, here 1430.
		assertEquals(2023110514L, t.hourLong());
		assertEquals(20231105L, t.dayLong());
		assertEquals(202311L, t.monthLong());
		assertEquals(202311051430L, t.dateTimeMinuteLong());
		assertEquals(1430L, t.minute());
		// SAPAuditArchiver.getMinute: new SAPTime(minute+"00") is the start of that minute
		assertEquals(20231105143000L, new SAPTime(t.dateTimeMinuteLong() + "00").dateTime);
	}

	@Test
	void shortTextCountsMissingDigitsAsZero() {
		// SAPAuditArchiver new SAPTime(date+"000000"), SAPReport reads only dayLong(), SAPISAP "19000101000000"
		assertEquals(20240131000000L, new SAPTime("20240131").dateTime);
		assertEquals(19000101000000L, new SAPTime("19000101000000").dateTime);
	}

	@Test
	void unreadableTextLeavesTheTimeAsItWas() {
		SAPTime t = new SAPTime("20240131120000");
		// Empty text and an impossible month both leave the earlier value in place rather than
		// throwing.
		assertEquals(20240131120000L, t.parse("").dateTime);
		assertEquals(20240131120000L, t.parse("20241341000000").dateTime);
		// Text that never parses leaves a new SAPTime at the current time, within two seconds.
		assertTrue(Math.abs(new SAPTime("not a date").epoch() - System.currentTimeMillis()) < 2000);
	}

	@Test
	void epochIsLocalMillisAndMatchesUtilsSapTimeEpoch() {
		// SAPSystemTimeChecker/SAPISAP subtract epoch() values as ms; SAPJob uses Utils.sapTimeEpoch(start+"")
		LocalDateTime l = LocalDateTime.of(2024, 3, 10, 2, 30, 0);
		SAPTime t = new SAPTime(l);
		// epoch() reads date in the system default zone and agrees with Utils.sapTimeEpoch on the
		// same digits.
		assertEquals(l.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), t.epoch());
		assertEquals(t.epoch(), Utils.sapTimeEpoch("" + t.dateTime));
		// One minute of digits is 60000 ms apart.
		assertEquals(60_000, new SAPTime("20240101000100").epoch() - new SAPTime("20240101000000").epoch());
		// "0" is not a timestamp and gives 0.
		assertEquals(0, Utils.sapTimeEpoch("0"));
	}

	@Test
	void arithmeticChangesInPlaceAndCloneIsIndependent() {
		// SAPAuditController: from=start.clone(); to=start.clone().addMinutes(1); to.minusSeconds(1)
		SAPTime start = new SAPTime("20231231235900");
		// clone() comes first because addMinutes and minusSeconds change the object they are
		// called on and return it. start therefore stays at 23:59:00.
		SAPTime to = start.clone().addMinutes(1);
		to.minusSeconds(1);
		assertEquals(20231231235959L, to.dateTime);
		assertEquals(20231231235900L, start.dateTime);
		start.addMinutes(1);
		// One minute after 23:59 on the last day of the year rolls the day, month and year
		// together.
		assertEquals(20240101000000L, start.dateTime);
		assertEquals(20240102000000L, start.addDays(1).dateTime);
		// Each call changes start, so each value follows from the one before. minusMonth and
		// minusYear keep the day, minusHour from midnight goes back into the day before, and
		// minusDay from the first goes to the last day of the previous month.
		assertEquals(20231202000000L, start.minusMonth(1).dateTime);
		assertEquals(20201202000000L, start.minusYear(3).dateTime);
		assertEquals(20201201220000L, start.minusHour(2).dateTime);
		assertEquals(20201130220000L, start.minusDay(1).dateTime);
		assertEquals(20201130215500L, start.minusMinutes(5).dateTime);
	}

	@Test
	void yearMonthIsThePeriodPrefix() {
		// SAPSystems.checkReports: minusMonth(1).yearMonth() matched "like period%" and "+-01" gives the report date
		assertEquals("2023-12", new SAPTime("20240115000000").minusMonth(1).yearMonth());
	}

	@Test
	void secondsPassedCountsFromNow() {
		SAPTime t = new SAPTime().minusSeconds(90);
		// The range 90 to 92 allows up to two seconds between the two reads.
		assertTrue(t.secondsPassed() >= 90 && t.secondsPassed() <= 92);
	}
}
