/*
 * Tracks the read state of one file for SAPLogReader. update takes each file list entry and marks
 * the file's age. add sorts the lines read into bounded, newest-first deques. readCompleted or
 * readFailed records the outcome and the next read position. Fields are volatile or concurrent
 * deques, so other threads can read them while the reader thread writes.
 */
package com.beldelia.server.logs;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Read state of one SAP log file of an instance, as listed by sapstartsrv (ListLogFiles), with the
 * latest fatal, error and warning entries found in it (newest first, at most MAX_ENTRIES each).
 */
public class SRLogFile
{
	private static final int MAX_ENTRIES = 100;
	/** Files not changed for 30 days are old and are not read. */
	private static final long OLD_AGE = 30L * 24 * 3600 * 1000;

	public final String name;
	public volatile long size = 0;
	/** Modification time in epoch milliseconds, 0 when unknown. */
	public volatile long modTimeMS = 0;
	/** Epoch milliseconds of the last read attempt. */
	public volatile long lastReadTime = 0;
	/** 0 not read yet, 1 read, 2 the last read failed (readError holds why). */
	public volatile byte readStatus = 0;
	public volatile String readError = "";
	/** 1 when the file is old. */
	public volatile byte old = 0;

	public final ConcurrentLinkedDeque<SRLog> fatals = new ConcurrentLinkedDeque<>();
	public final ConcurrentLinkedDeque<SRLog> errors = new ConcurrentLinkedDeque<>();
	public final ConcurrentLinkedDeque<SRLog> warnings = new ConcurrentLinkedDeque<>();

	private volatile String modTime = "";
	/** sapstartsrv read position: the end cookie of the last read, empty before the first one. */
	private volatile String stateCookie = "";

	public SRLogFile(String name)
	{
		this.name = name;
	}

	/**
	 * Takes the size and modification time (sapstartsrv form "yyyy MM dd HH:mm:ss") from the file
	 * list. Returns true when either changed.
	 */
	boolean update(long size, String modTime)
	{
		if (modTime == null) modTime = "";
		// The comparison uses the stored values before they are replaced. On a file's first
		// listing it compares against size 0 and an empty time, so almost any real entry counts as
		// changed.
		boolean changed = size != this.size || !modTime.equals(this.modTime);
		this.size = size;
		this.modTime = modTime;
		try
		{
			// Parsing uses the server's default time zone; an unparseable time gives 0, which
			// never marks the file old.
			modTimeMS = modTime.isEmpty() ? 0 : new SimpleDateFormat("yyyy MM dd HH:mm:ss").parse(modTime).getTime();
		}
		catch (Exception e)
		{
			modTimeMS = 0;
		}
		// For example, a time 31 days back exceeds OLD_AGE and gives 1; the flag clears again when
		// a later listing shows a newer time.
		old = (byte) (modTimeMS > 0 && System.currentTimeMillis() - modTimeMS > OLD_AGE ? 1 : 0);
		return changed;
	}

	public String modificationTime()
	{
		return modTime;
	}

	String stateCookie()
	{
		return stateCookie;
	}

	/**
	 * The read position as a number: the last run of digits in the state cookie, 0 when there is
	 * none.
	 */
	public long stateCookieLong()
	{
		String cookie = stateCookie;
		int end = cookie.length();
		while (end > 0 && !Character.isDigit(cookie.charAt(end - 1))) end--;
		int start = end;
		while (start > 0 && Character.isDigit(cookie.charAt(start - 1))) start--;
		if (start == end) return 0;
		try
		{
			// Only the last 18 digits are parsed, and these always fit in a long; for example,
			// "abc12345x" gives 12345.
			return Long.parseLong(cookie.substring(Math.max(start, end - 18), end));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Sorts a line into fatals, errors or warnings. Returns 3 for a fatal, 2 for an error, 1 for a
	 * warning and 0 for a line of no interest.
	 */
	int add(String line)
	{
		if (line == null) return 0;
		ConcurrentLinkedDeque<SRLog> list;
		int level;
		// The tests run in this order and are case-sensitive, so a line containing both FATAL and
		// ERROR counts as fatal.
		if (line.contains("FATAL")) { list = fatals; level = 3; }
		else if (line.contains("ERROR")) { list = errors; level = 2; }
		else if (line.contains("WARNING")) { list = warnings; level = 1; }
		else return 0;
		list.addFirst(new SRLog(line));
		while (list.size() > MAX_ENTRIES) list.pollLast();
		return level;
	}

	void readCompleted(String endCookie)
	{
		lastReadTime = System.currentTimeMillis();
		if (endCookie != null && !endCookie.isEmpty()) stateCookie = endCookie;
		readStatus = 1;
		readError = "";
	}

	void readFailed(String error)
	{
		lastReadTime = System.currentTimeMillis();
		readStatus = 2;
		readError = error == null ? "" : error;
	}
}
