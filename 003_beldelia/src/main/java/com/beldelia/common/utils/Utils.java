/*
 * Groups stateless helpers used across the program. Most of them return a default value or a
 * CallResult instead of throwing. The only shared state is the SecureRandom behind randomString
 * and the lock that links interruptibleSleep to interrupt. The date helpers read the clock at each
 * call and use the JVM's default time zone.
 */
package com.beldelia.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Static helpers shared by all parts: number parsing that never throws, text, dates, files, hashes
 * and simple HTTP.
 */
public class Utils {

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter SAP_DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	/**
	 * 62 characters, so a random string of length n has 62^n possible values.
	 */
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * SecureRandom may be used from several threads at once, so one instance serves every caller.
	 */
	private static final SecureRandom random = new SecureRandom();
	/** interruptibleSleep waits on this; interrupt() wakes every such wait. */
	private static final Object sleepLock = new Object();

	// ---- numbers

	/** 0 when the text is not a whole number. */
	public static int toInt(String s) {
		return toInt(s, 0);
	}

	public static int toInt(String s, int defaultValue) {
		if (s == null) return defaultValue;
		try {
			// The text is trimmed first, so " 42 " gives 42, while "4.2" or a value beyond the int
			// range falls back to the default.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int toInt(Object o) {
		// A Number is truncated, so 2.7 gives 2, whereas the text "2.7" fails parsing and gives 0.
		if (o instanceof Number n) return n.intValue();
		return o == null ? 0 : toInt(o.toString());
	}

	/** 0 when the text is not a number; a decimal value is cut to its whole part. */
	public static long toLong(String s) {
		if (s == null) return 0;
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			try {
				// Fallback for decimal or exponent text: "12.9" gives 12, "-1.5" gives -1 and
				// "1e3" gives 1000, while a cast of NaN gives 0.
				return (long) Double.parseDouble(s.trim());
			} catch (Exception ex) {
				return 0;
			}
		}
	}

	/** Like toLong, but negative values give 0. */
	public static long toLongPositive(String s) {
		return Math.max(0, toLong(s));
	}

	public static byte toByte(String s) {
		// The narrowing cast wraps values outside -128 to 127, so "300" gives 44.
		return (byte) toInt(s);
	}

	public static double toDouble(String s) {
		if (s == null) return 0;
		try {
			// Accepts anything Double.parseDouble accepts, including "NaN" and "Infinity".
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Two decimals, for example "1.50". */
	public static String decimal(double value) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so 2.5
		// always gives "2.50".
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/** A value already in percent, for example "12.34%"; negative values (unknown) give "-". */
	public static String percentage(double value) {
		return value < 0 ? "-" : String.format(Locale.ROOT, "%.2f%%", value);
	}

	public static String toMB(long bytes) {
		// Binary units: 1572864 bytes is 1.5 × 1024 × 1024, giving "1.50".
		return decimal(bytes / (1024.0 * 1024.0));
	}

	public static String toGB(long bytes) {
		return decimal(bytes / (1024.0 * 1024.0 * 1024.0));
	}

	/** 8 bytes, big-endian; used as key material. */
	public static byte[] longtoBytes(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	// ---- text

	/** Joins the items' texts with the separator, for example "1,2,3". */
	public static String join(String separator, Collection<?> items) {
		// Null items become "null" through String.valueOf, and an empty collection gives "".
		return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/** "a,b" gives {a=true, b=true}; blank parts are skipped. */
	public static HashMap<String, Boolean> csvtoMap(String csv) {
		HashMap<String, Boolean> map = new HashMap<>();
		if (csv == null) return map;
		// split drops trailing empty parts, and each kept part is trimmed, so " a , ,b" gives the
		// keys a and b.
		for (String s : csv.split(",")) {
			if (!s.isBlank()) map.put(s.trim(), true);
		}
		return map;
	}

	/** "1,2" gives {1=true, 2=true}; parts that are not numbers are skipped. */
	public static HashMap<Integer, Boolean> csvtoIntegerMap(String csv) {
		HashMap<Integer, Boolean> map = new HashMap<>();
		if (csv == null) return map;
		for (String s : csv.split(",")) {
			try {
				// Blank and non-numeric parts throw NumberFormatException and are skipped, so "1,
				// x,,2" gives 1 and 2.
				map.put(Integer.parseInt(s.trim()), true);
			} catch (NumberFormatException e) {
				// skipped
			}
		}
		return map;
	}

	public static boolean contains(String value, String[] list) {
		for (String s : list) {
			// Exact, case-sensitive match; value may be null, but the list entries must not be,
			// since equals is called on them.
			if (s.equals(value)) return true;
		}
		return false;
	}

	/** True when every character of text is one of allowed (an empty text is allowed). */
	public static boolean allowedChars(String text, String allowed) {
		if (text == null) return true;
		for (char c : text.toCharArray()) {
			// An empty allowed string rejects any non-empty text.
			if (allowed.indexOf(c) < 0) return false;
		}
		return true;
	}

	/** Only ASCII letters, digits, space, '.', '_' and '-'. */
	public static boolean isValidEnglish(String text) {
		// matches requires the whole text to fit, and * lets "" through.
		return text != null && text.matches("[A-Za-z0-9 ._-]*");
	}

	/** A name safe for file names: characters other than letters, digits, '_' and '-' become '_'. */
	public static String sanitize(String name) {
		// Each replaced character becomes one '_', so "a/b" and "a b" both give "a_b".
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	/** At most max characters; a longer text ends in "...". */
	public static String cut(String text, int max) {
		if (text == null) return "";
		if (text.length() <= max) return text;
		// cut("abcdefgh", 6) gives "abc..."; with max 3 or less there is no room for the dots, so
		// cut("abcdef", 3) gives "abc".
		return max > 3 ? text.substring(0, max - 3) + "..." : text.substring(0, max);
	}

	/** Surrounding blanks removed, then at most max characters. */
	public static String trim(String text, int max) {
		if (text == null) return "";
		text = text.trim();
		// Unlike cut, no "..." is added.
		return text.length() > max ? text.substring(0, max) : text;
	}

	public static String padRight(String text, int length) {
		// Only pads; a text already at or beyond length comes back unchanged.
		StringBuilder b = new StringBuilder(text == null ? "" : text);
		while (b.length() < length) b.append(' ');
		return b.toString();
	}

	public static String randomString(int length) {
		StringBuilder b = new StringBuilder(length);
		for (int i = 0; i < length; i++) b.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return b.toString();
	}

	/** SHA-256 of the text as 64 hex characters. */
	public static String hash(String text) {
		return HexFormat.of().formatHex(sha256(text));
	}

	/** The first 8 bytes of the SHA-256 of the text, as a number. */
	public static long longHash(String text) {
		// The first 8 digest bytes are read big-endian as a signed long, so the result may be
		// negative.
		return ByteBuffer.wrap(sha256(text)).getLong();
	}

	private static byte[] sha256(String text) {
		try {
			// String.valueOf turns null into "null", so hash(null) equals hash("null").
			return MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Every Java platform must provide SHA-256, so this path is not expected to run;
			// wrapping the exception keeps callers free of checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A JSON object from name/value pairs: toJSON("success", false, "error", "x") gives
	 * {"success":false,"error":"x"}.
	 */
	public static String toJSON(Object... pairs) {
		// A fresh mapper on every call. valueToTree turns numbers, booleans, strings, maps and
		// lists into the matching JSON, and null into JSON null; an odd argument count drops the
		// last key.
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			node.set(String.valueOf(pairs[i]), mapper.valueToTree(pairs[i + 1]));
		}
		return node.toString();
	}

	/** SAP instance numbers are two digits, 00 to 99. */
	public static CallResult validInstanceNumber(String nr) {
		// The whole string must be two ASCII digits with no trimming, so " 01" and "1" are
		// refused.
		if (nr == null || !nr.matches("[0-9]{2}")) return CallResult.error("Incorrect instance number");
		return CallResult.success();
	}

	// ---- exceptions

	/** The exception and where it was thrown, on one line. */
	public static String exception(Throwable e) {
		if (e == null) return "";
		StackTraceElement[] trace = e.getStackTrace();
		// Throwable.toString gives the class name and message, and only the top stack frame is
		// appended.
		return e + (trace.length > 0 ? " at " + trace[0] : "");
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter w = new StringWriter();
		// The full trace, causes included, over several lines.
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	// ---- waiting

	/** Thread.sleep that returns early, without throwing, when the thread is interrupted. */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets the caller's loop notice the interrupt, which
			// catching the exception would otherwise clear.
			Thread.currentThread().interrupt();
		}
	}

	/** Waits up to ms; interrupt() ends every such wait at once. */
	public static void interruptibleSleep(long ms) {
		// wait releases sleepLock while it waits, so many threads can sleep here at the same time.
		// A ms of 0 waits until interrupt() is called, and a negative value makes wait throw
		// IllegalArgumentException.
		synchronized (sleepLock) {
			try {
				sleepLock.wait(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Wakes every thread waiting in interruptibleSleep, for example so a disposed worker sees its exit flag. */
	public static void interrupt() {
		synchronized (sleepLock) {
			// notifyAll requires the monitor to be held, hence the synchronized block; a thread
			// that starts waiting after this call is not woken by it.
			sleepLock.notifyAll();
		}
	}

	// ---- dates and durations

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String date() {
		return LocalDateTime.now().format(DATE_TIME);
	}

	/** Epoch milliseconds as "yyyy-MM-dd HH:mm:ss" (local time). */
	public static String date(long ms) {
		// The conversion goes through the default zone, so the same ms gives different text on
		// machines in different zones.
		return format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()));
	}

	public static String format(LocalDateTime time) {
		return time.format(DATE_TIME);
	}

	/** Epoch milliseconds as "yyyy-MM-dd" (local time). */
	public static String day(long ms) {
		// The first ten characters of "yyyy-MM-dd HH:mm:ss" are the date part.
		return date(ms).substring(0, 10);
	}

	/** Today as "yyyy-MM-dd". */
	public static String today() {
		return LocalDate.now().format(DAY);
	}

	/** Today as the number yyyyMMdd. */
	public static int dayInt() {
		// For a LocalDate, which has no offset, BASIC_ISO_DATE prints exactly yyyyMMdd.
		return Integer.parseInt(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	/** Whole days from the date (in the given pattern) to today; -1 when it cannot be read. */
	public static long daysPassed(String date, String pattern) {
		try {
			LocalDate d = LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern(pattern));
			// Negative when the date is after today; a null date or text that does not match the
			// pattern ends in -1.
			return ChronoUnit.DAYS.between(d, LocalDate.now());
		} catch (Exception e) {
			return -1;
		}
	}

	/** Now as "yyyyMMddHHmmss". */
	public static String sapTimeNow() {
		return LocalDateTime.now().format(SAP_DATE_TIME);
	}

	/** Today as the number yyyyMMdd. */
	public static long sapTimeDay() {
		// The first 8 digits of sapTimeNow give the day, and sapTimeMonth takes the first 6 in the
		// same way; each call reads the clock afresh.
		return Long.parseLong(sapTimeNow().substring(0, 8));
	}

	/** This month as the number yyyyMM. */
	public static long sapTimeMonth() {
		return Long.parseLong(sapTimeNow().substring(0, 6));
	}

	/** Epoch milliseconds of a yyyyMMddHHmmss value (local time), 0 when it is not a valid date. */
	public static long sapTimeEpoch(String sapTime) {
		try {
			// The same strict rule as SAPTime uses: exactly 14 digits of a date that exists, so a
			// day such as February 30 gives 0.
			LocalDateTime t = LocalDateTime.parse(sapTime.trim(), DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT));
			return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (Exception e) {
			return 0;
		}
	}

	/** "20240131" gives "2024-01-31"; other text is returned as it is. */
	public static String sapDateToDashed(String sapDate) {
		if (sapDate == null || sapDate.length() < 8) return sapDate;
		// Only the first 8 characters are used, so "20240131120000" also gives "2024-01-31".
		return sapDate.substring(0, 4) + "-" + sapDate.substring(4, 6) + "-" + sapDate.substring(6, 8);
	}

	/** Seconds in the biggest unit that divides them exactly, for example "1 hour" or "90 minutes". */
	public static String secondToBiggest(long seconds) {
		// The non-zero checks send 0 to "0 seconds" rather than "0 days"; 7200 gives "2 hours",
		// and 5400, not a whole number of hours, gives "90 minutes".
		if (seconds != 0 && seconds % 86400 == 0) return plural(seconds / 86400, "day");
		if (seconds != 0 && seconds % 3600 == 0) return plural(seconds / 3600, "hour");
		if (seconds != 0 && seconds % 60 == 0) return plural(seconds / 60, "minute");
		return plural(seconds, "second");
	}

	/** A duration in milliseconds in its two biggest units, for example "2 days 3 hours". */
	public static String timePast(long ms) {
		// Negative durations count as 0.
		long s = Math.max(0, ms / 1000);
		long[] values = {s / 86400, s % 86400 / 3600, s % 3600 / 60, s % 60};
		String[] units = {"day", "hour", "minute", "second"};
		int i = 0;
		while (i < 3 && values[i] == 0) i++;
		String text = plural(values[i], units[i]);
		// Only the next unit down is considered: 93784 s gives "1 day 2 hours", but 86460 s (1
		// day, 0 hours, 1 minute) gives just "1 day".
		if (i < 3 && values[i + 1] > 0) text += " " + plural(values[i + 1], units[i + 1]);
		return text;
	}

	/** Same as timePast. */
	public static String elapsed(long ms) {
		return timePast(ms);
	}

	private static String plural(long n, String unit) {
		// Only exactly 1 is singular, so 0 gives "0 seconds".
		return n + " " + unit + (n == 1 ? "" : "s");
	}

	/**
	 * Alert hours as "H-H" (start hour inclusive, end hour exclusive; 22-6 spans midnight). Blank or
	 * unreadable text means every hour. Returns how many hours of the day are allowed.
	 */
	public static byte availableHours(String hours) {
		int[] range = hourRange(hours);
		if (range == null) return 24;
		// Adding 24 before % 24 handles ranges that cross midnight: "22-6" gives (6 - 22 + 24) %
		// 24 = 8, and "8-17" gives 9.
		return (byte) ((range[1] - range[0] + 24) % 24);
	}

	/** Whether the current hour is inside the alert hours (see availableHours). */
	public static boolean hoursAllowed(String hours) {
		int[] range = hourRange(hours);
		if (range == null) return true;
		int h = LocalDateTime.now().getHour();
		// When start > end the range wraps past midnight, so "22-6" allows hours 22 and 23 and 0
		// to 5.
		return range[0] < range[1] ? (h >= range[0] && h < range[1]) : (h >= range[0] || h < range[1]);
	}

	/** {start, end} hours, or null for "every hour" (blank, unreadable or equal ends). */
	private static int[] hourRange(String hours) {
		if (hours == null || !hours.trim().matches("[0-9]{1,2}-[0-9]{1,2}")) return null;
		String[] p = hours.trim().split("-");
		int start = Integer.parseInt(p[0]), end = Integer.parseInt(p[1]);
		// An end of 24 means midnight and is stored as 0, so "23-24" allows only hour 23; equal
		// ends such as "8-8" or "0-24" mean every hour.
		if (start > 23 || end > 24 || start == end % 24) return null;
		return new int[] {start, end % 24};
	}

	// ---- files

	public static boolean fileExist(String path) {
		return new File(path).isFile();
	}

	public static boolean createFolderIfNotExist(String path) {
		File dir = new File(path);
		// Also true when the folder already existed; mkdirs creates any missing parents as well.
		return dir.isDirectory() || dir.mkdirs();
	}

	/** The file's text (UTF-8) as the message. */
	public static CallResult readFile(String path) {
		try {
			// Reads the whole file into memory at once.
			return CallResult.success(Files.readString(Path.of(path), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return CallResult.error("Cannot read file " + path + " - " + e.getMessage());
		}
	}

	/** Writes the text (UTF-8) to the file, replacing it. */
	public static CallResult createFile(String content, String path) {
		try {
			// With no open options, writeString creates the file or truncates an existing one.
			Files.writeString(Path.of(path), content, StandardCharsets.UTF_8);
			return CallResult.success();
		} catch (Exception e) {
			return CallResult.error("Cannot write file " + path + " - " + e.getMessage());
		}
	}

	/** An error when the file does not exist or cannot be deleted. */
	public static CallResult deleteFile(String path) {
		try {
			// deleteIfExists returns false for a missing file, which becomes the first error; a
			// non-empty directory throws and gives the second.
			if (!Files.deleteIfExists(Path.of(path))) return CallResult.error("File does not exist:" + path);
			return CallResult.success();
		} catch (Exception e) {
			return CallResult.error("Cannot delete file " + path + " - " + e.getMessage());
		}
	}

	/** Deletes the file if it is there; true when it is gone afterwards. */
	public static boolean removeFile(String path) {
		File f = new File(path);
		// Unlike deleteFile, a missing file counts as success here.
		return !f.exists() || f.delete();
	}

	// ---- HTTP

	/** The body of a GET request, "" when it fails. */
	public static String textFromURL(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			// Only replies below 400 have their body read.
			if (con.getResponseCode() >= 400) return "";
			return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		} finally {
			SRCloser.close(con);
		}
	}

	/**
	 * Whether the URL answers an HTTP request within timeout ms (any status below 500). On success
	 * the message is the IP address of its host. A name without a scheme is taken as http://name.
	 */
	public static CallResult checkURL(String url, int timeout) {
		HttpURLConnection con = null;
		try {
			String u = url.contains("://") ? url : "http://" + url;
			URL target = new URI(u).toURL();
			// The host name is resolved before connecting, so an unknown host fails here, and the
			// address returned is the single one getByName gives.
			String ip = InetAddress.getByName(target.getHost()).getHostAddress();
			con = (HttpURLConnection) target.openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setInstanceFollowRedirects(true);
			int code = con.getResponseCode();
			// A 4xx reply still counts as reachable, because the server did answer.
			if (code >= 500) return CallResult.error("URL responded with HTTP " + code);
			return CallResult.success(ip);
		} catch (Exception e) {
			return CallResult.error("URL cannot be reached - " + e.getMessage());
		} finally {
			SRCloser.close(con);
		}
	}
}
