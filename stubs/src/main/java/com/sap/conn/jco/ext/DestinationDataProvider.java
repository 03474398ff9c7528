/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the jco.client.* properties of named destinations.
 */
public interface DestinationDataProvider {
	Properties getDestinationProperties(String destinationName) throws DataProviderException;
	void setDestinationDataEventListener(DestinationDataEventListener eventListener);
	boolean supportsEvents();
}
