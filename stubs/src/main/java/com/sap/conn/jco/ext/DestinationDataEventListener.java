/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco.ext;

/**
 * Told by a DestinationDataProvider that a destination changed or was removed.
 */
public interface DestinationDataEventListener {
	void updated(String destinationName);
	void deleted(String destinationName);
}
