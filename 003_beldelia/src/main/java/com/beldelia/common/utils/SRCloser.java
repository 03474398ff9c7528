/*
 * Closes resources without letting null or a close failure escape, so cleanup in a finally block
 * cannot throw and hide the exception already on its way out.
 */
package com.beldelia.common.utils;

import com.beldelia.common.database.QueryResult;

import java.net.HttpURLConnection;

/**
 * Quiet closing for finally blocks: null is ignored and a failure while closing is swallowed.
 */
public class SRCloser {

	/** Streams, readers, sockets, statements and result sets. */
	public static void close(AutoCloseable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
			// nothing to do while cleaning up
		}
	}

	public static void close(HttpURLConnection con) {
		if (con == null) return;
		try {
			// HttpURLConnection is not AutoCloseable, so disconnect takes the place of close.
			con.disconnect();
		} catch (Exception e) {
			// nothing to do while cleaning up
		}
	}

	public static void close(QueryResult qr) {
		if (qr == null) return;
		try {
			qr.close();
		} catch (Exception e) {
			// nothing to do while cleaning up
		}
	}
}
