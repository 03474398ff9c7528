/*
 * Writes messages to stdout or stderr and, once init has opened the log database, also queues each
 * print and error message as an srl_logs row through db.queue. init and dispose switch the static
 * logger on and off. store reads logger once per call, so messages before init or after dispose
 * reach only the console. The heartbeat thread and json share the same DatabaseSQLite, and json
 * reads pages of stored messages back for the API.
 */
package com.beldelia.common.utils;

import com.beldelia.common.app.SRApp;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.LogDBUpdater;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;

import java.io.File;

/**
 * The application's console log. print/log/info and error always go to the console; after
 * init(app) they are also stored in data/logs.db table srl_logs (tm, type 0 log / 1 error, msg),
 * and a heartbeat thread writes srl_signal (tm = now, status = app.status()) every 5 s. The server
 * viewer reads both tables and treats a heartbeat older than 10 s as "not running". debug(..)
 * prints only while the debug flag is set and is never stored, so database errors reported
 * through it cannot loop back into the log database.
 */
public class Debugger {

	/** Set from the command line (Manager.parseArguments). */
	public static volatile boolean debug = false;
	/** The log database writer, set by init; null before. */
	public static volatile Debugger logger;

	static final String LOG_DB = "data/logs.db";
	static final long HEARTBEAT_MS = 5000;
	/** Longest message stored in srl_logs. */
	static final int MAX_MESSAGE = 4000;

	private final SRApp app;
	private final DatabaseSQLite db;
	private volatile boolean disposed = false;
	private Thread heartbeat;

	Debugger(SRApp app, DatabaseSQLite db) {
		this.app = app;
		this.db = db;
	}

	/**
	 * Opens data/logs.db (creating data/ and the tables if needed) and starts the heartbeat. On
	 * failure messages keep going to the console only.
	 */
	public static synchronized void init(SRApp app) {
		// A second init keeps the running logger and its heartbeat.
		if (logger != null) return;
		// The parent file here is the data folder, which mkdirs creates when it is missing.
		new File(LOG_DB).getParentFile().mkdirs();
		DatabaseSQLite db = new DatabaseSQLite(LOG_DB);
		CallResult r = db.connect();
		if (r.error) {
			System.err.println("Log database cannot be opened: " + r.message);
			return;
		}
		db.enableWAL();
		// Built only for its work on db and not kept; the table check below decides whether
		// logging can go on.
		new LogDBUpdater(db);
		if (!db.tableExist("srl_logs") || !db.tableExist("srl_signal")) {
			System.err.println("Log database tables cannot be created");
			// The connection is closed before giving up, so a failed init leaves logger null and
			// nothing open.
			db.close();
			return;
		}
		Debugger d = new Debugger(app, db);
		d.startHeartbeat();
		// logger is published only after the heartbeat has started, so store never sees a half-set
		// logger.
		logger = d;
	}

	/** Stops the heartbeat and closes the log database; later messages go to the console only. */
	public static synchronized void dispose() {
		Debugger d = logger;
		// Cleared first, so new messages stop reaching the database before it is closed.
		logger = null;
		if (d == null) return;
		d.disposed = true;
		// Besides setting disposed, the heartbeat thread is interrupted; its loop ends when it
		// next checks disposed.
		d.heartbeat.interrupt();
		d.db.close();
	}

	public static void print(String text) {
		System.out.println(text);
		store((byte) 0, text);
	}

	public static void log(String text) {
		print(text);
	}

	public static void info(String text) {
		print(text);
	}

	/** Returns false, so callers can write "return Debugger.error(..)". */
	public static boolean error(String text) {
		System.err.println(text);
		store((byte) 1, text);
		return false;
	}

	public static boolean error(Exception e) {
		return error(Utils.exception(e));
	}

	/** The message with its source, for example an instance. */
	public static boolean error(String text, Object source) {
		return error(text + " - " + source);
	}

	public static void debug(String text) {
		if (debug) System.out.println("DEBUG " + text);
	}

	public static void debug(Exception e) {
		debug(Utils.exception(e));
	}

	private static void store(byte type, String text) {
		Debugger d = logger;
		// logger is read once into d, so a dispose on another thread between the check and the
		// insert cannot leave a null here.
		if (d == null || d.disposed) return;
		String msg = text == null ? "null" : text;
		// Longer messages are cut to their first 4000 characters.
		if (msg.length() > MAX_MESSAGE) msg = msg.substring(0, MAX_MESSAGE);
		// tm is milliseconds since the epoch, and type is 0 for a log message and 1 for an error.
		d.db.queue(new SRQuery("insert into srl_logs(tm,type,msg) values(?,?,?)", System.currentTimeMillis(), type, msg));
	}

	private void startHeartbeat() {
		heartbeat = new Thread(() -> {
			while (!disposed) {
				signal();
				Utils.sleep(HEARTBEAT_MS);
			}
		}, "BeldeLia-Debugger heartbeat");
		// A daemon thread, so the heartbeat alone never keeps the JVM running.
		heartbeat.setDaemon(true);
		heartbeat.start();
	}

	/** Writes tm = now and the application's status into the single srl_signal row. */
	void signal() {
		String status;
		try {
			status = app.status();
		} catch (Throwable t) {
			status = "Status error: " + t.getMessage();
		}
		// The update has no where clause, so it changes every row of srl_signal.
		db.queue(new SRQuery("update srl_signal set tm=?,status=?", System.currentTimeMillis(), status));
	}

	/**
	 * A page of srl_logs for the API. position is a row id (0 = none); direction 0 gives rows
	 * before it, newest first, direction 1 rows after it, oldest first. type 0 or 1 selects logs or
	 * errors, any other value both. limit is kept within 1..1000 (100 when not given).
	 * "lastposition" is the id of the last row returned, or position when none was.
	 */
	public SRJson json(long position, byte type, byte direction, int limit) {
		// Zero or negative limits mean the default of 100; anything above 1000 is capped.
		if (limit < 1) limit = 100;
		if (limit > 1000) limit = 1000;
		boolean forward = direction == 1;
		// Reading backwards with position 0 means starting from the newest: id>0 in descending
		// order returns the latest rows.
		String where = forward ? "id>?" : (position > 0 ? "id<?" : "id>?");
		// from is 0 only when reading backwards without a position.
		long from = forward || position > 0 ? position : 0;
		// type is checked to be 0 or 1 before it goes into the query text.
		String typeFilter = (type == 0 || type == 1) ? " and type=" + type : "";
		// Example: position 250, direction 0 and limit 3 give id<250 order by id desc limit 3, for
		// instance ids 249, 248 and 247, with lastposition 247 to pass for the next older page;
		// direction 1 with 250 gives id>250 in ascending order instead.
		GenericTable t = db.getData("select id,tm,type,msg from srl_logs where " + where + typeFilter
				+ " order by id " + (forward ? "asc" : "desc") + " limit " + limit, from);
		if (t.error) return SRJson.error(t.errorMessage);

		SRJson json = new SRJson();
		SRJsonNode logs = json.addArray("logs");
		// When no rows come back, lastposition repeats position, so a poller can ask again with
		// the same value.
		long last = position;
		while (t.next()) {
			SRJsonNode node = new SRJsonNode();
			last = t.getLong("id");
			node.add("id", last);
			node.add("tm", t.getLong("tm"));
			node.add("type", t.getInt("type"));
			node.add("msg", t.getString("msg"));
			logs.addToArray(node);
		}
		json.add("lastposition", last);
		return json;
	}
}
