/*
 * Holds one local time in two forms that must agree: the LocalDateTime date and the number
 * dateTime. Every change goes through from, which truncates to the second and recomputes the
 * number. The constructors, parse and all add and minus methods end in from, while the formatting
 * and number methods only read the two fields. Assigning either public field directly bypasses
 * from, so afterwards the two can differ.
 */
package com.beldelia.common.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;

/**
 * A local date and time to the second in the forms SAP uses: date yyyyMMdd, time HHmmss and the
 * number yyyyMMddHHmmss (dateTime). date and dateTime always describe the same moment. The add and
 * minus methods change this object and return it, so they can be chained after clone().
 */
public class SAPTime {

	/**
	 * uuuu with STRICT resolving rejects dates that do not exist, such as February 30 or hour 24,
	 * instead of adjusting them.
	 */
	private static final DateTimeFormatter PARSER = DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
	private static final DateTimeFormatter DAY_DASHED = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter TIME_COLON = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter DATE_TIME_DASHED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter YEAR_MONTH = DateTimeFormatter.ofPattern("yyyy-MM");

	public LocalDateTime date;
	/** yyyyMMddHHmmss as a number, for example 20240131235959. */
	public long dateTime;

	/** Now, to the second. */
	public SAPTime() {
		from(LocalDateTime.now());
	}

	/** See parse(String); text that cannot be read leaves the time at now. */
	public SAPTime(String text) {
		// Starting from now is what leaves the object at the current time when the text cannot be
		// read.
		this();
		parse(text);
	}

	public SAPTime(LocalDateTime date) {
		from(date);
	}

	public SAPTime from(LocalDateTime date) {
		// Dropping the fraction keeps date equal to what dateTime can hold, so 23:59:59.7 on the
		// code's example day becomes 20240131235959.
		this.date = date.truncatedTo(ChronoUnit.SECONDS);
		this.dateTime = Long.parseLong(this.date.format(DATE_TIME));
		return this;
	}

	/**
	 * Reads the digits of the text as yyyyMMddHHmmss; separators are ignored and missing trailing
	 * digits count as 0, so "20240131", "202401311230" and "2024-01-31 12:30:05" all work. Text that
	 * is not a valid date leaves this time unchanged.
	 */
	public SAPTime parse(String text) {
		if (text == null) return this;
		String digits = text.replaceAll("[^0-9]", "");
		if (digits.length() < 8) return this;
		// Padding and then cutting to 14 fixes the length both ways: "202401311230" becomes
		// "20240131123000", and "2024-01-31 12:30:05.123" has 17 digits and keeps the first 14,
		// "20240131123005".
		digits = (digits + "000000").substring(0, 14);
		try {
			return from(LocalDateTime.parse(digits, PARSER));
		} catch (Exception e) {
			return this;
		}
	}

	/** "yyyy-MM-dd HH:mm:ss", for example the GTDATE and GTTIME of a table lock. */
	public SAPTime parseFromDashedDateTime(String text) {
		return parse(text);
	}

	@Override
	public SAPTime clone() {
		// A new object built from the same date, so later add or minus calls on the copy leave
		// this one unchanged.
		return new SAPTime(date);
	}

	public SAPTime addMinutes(int minutes) {
		return from(date.plusMinutes(minutes));
	}

	public SAPTime addDays(int days) {
		return from(date.plusDays(days));
	}

	public SAPTime minusSeconds(int seconds) {
		return from(date.minusSeconds(seconds));
	}

	public SAPTime minusMinutes(long minutes) {
		return from(date.minusMinutes(minutes));
	}

	public SAPTime minusHour(int hours) {
		return from(date.minusHours(hours));
	}

	public SAPTime minusDay(int days) {
		return from(date.minusDays(days));
	}

	public SAPTime minusMonth(int months) {
		// LocalDateTime clamps to the last day of the resulting month, so March 31 minus one month
		// gives the last day of February.
		return from(date.minusMonths(months));
	}

	public SAPTime minusYear(int years) {
		return from(date.minusYears(years));
	}

	/** Milliseconds since the epoch, in the local time zone. */
	public long epoch() {
		return date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Whole seconds from this time until now. */
	public long secondsPassed() {
		// Negative when this time lies in the future.
		return (System.currentTimeMillis() - epoch()) / 1000;
	}

	/** yyyyMMddHHmmss as text. */
	public String dateTime() {
		return "" + dateTime;
	}

	/** yyyyMMddHHmmss, the same as dateTime. */
	public long dateTimeLong() {
		return dateTime;
	}

	/** yyyyMMddHHmm, the minute this time falls in. */
	public long dateTimeMinuteLong() {
		return dateTime / 100;
	}

	/** yyyyMMddHH. */
	public long hourLong() {
		// Integer division drops trailing digit pairs, so 20240131235959 / 10000 gives 2024013123.
		return dateTime / 10000;
	}

	/** yyyyMMdd. */
	public long dayLong() {
		return dateTime / 1000000;
	}

	/** yyyyMM. */
	public long monthLong() {
		return dateTime / 100000000;
	}

	/** HHmm of the day as a number, for example 1230 for 12:30:45. */
	public long minute() {
		// 20240131123045 / 100 is 202401311230, and % 10000 keeps 1230.
		return (dateTime / 100) % 10000;
	}

	/** "yyyyMMdd", the SAP date. */
	public String day() {
		return date.format(DAY);
	}

	/** "HHmmss", the SAP time. */
	public String time() {
		return date.format(TIME);
	}

	/** "yyyy-MM-dd". */
	public String dayDashed() {
		return date.format(DAY_DASHED);
	}

	/** "yyyy-MM-dd". */
	public String dateWithDash() {
		return date.format(DAY_DASHED);
	}

	/** "HH:mm:ss". */
	public String timeWithColon() {
		return date.format(TIME_COLON);
	}

	/** "yyyy-MM-dd HH:mm:ss". */
	public String dateTimeWithDash() {
		return date.format(DATE_TIME_DASHED);
	}

	/** "yyyy-MM", the month as stored in report periods. */
	public String yearMonth() {
		return date.format(YEAR_MONTH);
	}

	@Override
	public String toString() {
		return dateTimeWithDash();
	}
}
