/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Marks destinations whose calls belong to one stateful session (begin ... end).
 */
public final class JCoContext {
	/**
	 * One set shared by all threads, unlike JCo, which binds the stateful session to the calling
	 * thread.
	 */
	private static final Set<JCoDestination> STATEFUL = ConcurrentHashMap.newKeySet();

	private JCoContext() {}

	public static void begin(JCoDestination destination) {
		STATEFUL.add(destination);
	}

	public static void end(JCoDestination destination) {
		STATEFUL.remove(destination);
	}

	public static boolean isStateful(JCoDestination destination) {
		return STATEFUL.contains(destination);
	}
}
