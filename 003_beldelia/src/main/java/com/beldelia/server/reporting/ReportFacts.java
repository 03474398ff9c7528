/*
 * Static helpers that normalise values for reporting facts: shortening labels, turning SAP dates
 * into day and month period keys, testing validity ranges, and hashing parts into stable keys.
 */
package com.beldelia.server.reporting;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

public final class ReportFacts {

	private ReportFacts() {
	}

	public static String label(String label) {
		if (label == null) return "";
		String clean = label.replaceAll("[\\p{Cntrl}]", " ").trim();
		// Labels over 100 characters keep 85, then a tilde and 12 hex digits of their hash, so
		// long labels sharing a prefix stay distinct.
		return clean.length() <= 100 ? clean : clean.substring(0, 85) + "~" + eventKey(clean).substring(0, 12);
	}

	public static String day(String sapDate) {
		// Only the first 8 characters after removing dashes are parsed, so dashed dates and longer
		// timestamps both work.
		return "D:" + LocalDate.parse(sapDate.replace("-", "").substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
	}

	public static String month(String sapDate) {
		return "M:" + YearMonth.from(LocalDate.parse(day(sapDate).substring(2)));
	}

	public static boolean validOn(String from, String to, LocalDate date) {
		String validFrom = from == null ? "" : from.trim().replace("-", "");
		String validTo = to == null ? "" : to.trim().replace("-", "");
		// Blank or all-zero bounds are open; both bounds are inclusive.
		return (validFrom.isBlank() || validFrom.equals("00000000") || !LocalDate.parse(validFrom, DateTimeFormatter.BASIC_ISO_DATE).isAfter(date)) &&
			(validTo.isBlank() || validTo.equals("00000000") || !LocalDate.parse(validTo, DateTimeFormatter.BASIC_ISO_DATE).isBefore(date));
	}

	public static String eventKey(String... parts) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (String part : parts) {
				// Each part is hashed behind its 4-byte length, so splitting the same text
				// differently gives another key; a null part hashes as the text null.
				byte[] bytes = String.valueOf(part).getBytes(StandardCharsets.UTF_8);
				digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
				digest.update(bytes);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot identify reporting event", e);
		}
	}
}
