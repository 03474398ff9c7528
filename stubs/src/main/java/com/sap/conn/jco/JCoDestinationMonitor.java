/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

public interface JCoDestinationMonitor {
	/** Time in ms of the last successful call over the destination, 0 if none. */
	long getLastActivityTimestamp();
}
