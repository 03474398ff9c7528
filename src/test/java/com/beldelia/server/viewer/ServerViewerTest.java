/*
 * Runs ServerViewer first against the live test server and then against a log database of its own.
 * This class acts as its frame: log calls are collected in shown, and status calls set status and
 * running. Every check is polled, because the viewer calls back some time after the events it
 * reports.
 */
package com.beldelia.server.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.LogDBUpdater;
import com.beldelia.common.database.SRLogEntry;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.TestServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The viewer beside the running server, with its window replaced by a recorder of what it would show. */
class ServerViewerTest implements FrameBase {

	/**
	 * Copy-on-write, so find can iterate while the viewer adds rows.
	 */
	final List<SRLogEntry> shown = new CopyOnWriteArrayList<>();
	volatile String status = "";
	volatile boolean running;

	@Override
	public void log(SRLogEntry log) {
		shown.add(log);
	}

	@Override
	public void status(String status, boolean success) {
		this.status = status;
		running = success;
	}

	@Test
	void showsLogRowsAndTheHeartbeat() throws Exception {
		TestServer.start();
		ServerViewer viewer = new ServerViewer();
		GUI.frame = this;
		GUI.available = true;
		String tag = "viewer-" + System.nanoTime();
		Debugger.print(tag + " info");
		Debugger.error(tag + " error");
		// Every row carries the tag, so only rows written in this run match.
		await(() -> running && status.startsWith(" Service is running.") && find(tag + " error") != null && find(tag + " info") != null);
		assertEquals(0, find(tag + " info").type);
		assertEquals(1, find(tag + " error").type);

		// A log database of its own: rows come in time order whatever order they were written in,
		// and the heartbeat counts while it is at most 10 s old.
		new File("viewer-test.db").delete();
		DatabaseSQLite db = new DatabaseSQLite("viewer-test.db");
		db.connect();
		new LogDBUpdater(db);
		// One minute ahead of now, so these rows sort after anything already shown. Although they
		// are written as t+2, t+3 and t+1, they must appear as -1, -2 and -3.
		long t = System.currentTimeMillis() + 60000;
		db.executeBlocked("insert into srl_logs(tm,type,msg) values(?,1,?),(?,0,?),(?,0,?)", t + 2, tag + "-2", t + 3, tag + "-3", t + 1, tag + "-1");
		viewer.db = db;
		await(() -> find(tag + "-3") != null && status.equals("Service is not running"));
		assertTrue(shown.indexOf(find(tag + "-1")) < shown.indexOf(find(tag + "-2")));
		assertTrue(shown.indexOf(find(tag + "-2")) < shown.indexOf(find(tag + "-3")));
		assertEquals(1, find(tag + "-2").type);

		// A heartbeat 7 s old is within the 10 s limit, and its status text is appended in
		// brackets.
		db.executeBlocked("update srl_signal set tm=?,status='Alerts:7'", System.currentTimeMillis() - 7000);
		await(() -> running && status.startsWith(" Service is running. [Alerts:7]"));
		// At 12 s the heartbeat is too old, and the status goes back to not running.
		db.executeBlocked("update srl_signal set tm=?", System.currentTimeMillis() - 12000);
		await(() -> !running && status.equals("Service is not running"));
	}

	private SRLogEntry find(String text) {
		for (SRLogEntry e : shown)
			if (e.message.endsWith(" " + text)) return e;
		return null;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 100 × 100 ms = 10 s, then checks once more so that a timeout fails the
		// test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
