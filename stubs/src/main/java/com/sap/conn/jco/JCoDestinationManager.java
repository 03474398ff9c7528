/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class JCoDestinationManager {
	private static final ConcurrentHashMap<String, JCoDestination> DESTINATIONS = new ConcurrentHashMap<>();

	private JCoDestinationManager() {}

	/**
	 * Reads the destination's properties from the registered DestinationDataProvider. The same
	 * object is returned while the provider keeps handing out the same properties for the name.
	 */
	public static JCoDestination getDestination(String name) throws JCoException {
		DestinationDataProvider provider = Environment.getDestinationDataProvider();
		// With no provider registered this stub throws, unlike JCo, whose default provider reads
		// the destination from a name.jcoDestination file in the working directory.
		if (provider == null) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "No DestinationDataProvider is registered");
		}
		JCoDestination cached = DESTINATIONS.get(name);
		if (cached != null && cached.isValid()) {
			return cached;
		}
		Properties properties;
		try {
			properties = provider.getDestinationProperties(name);
		} catch (DataProviderException e) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + name + ": " + e.getMessage());
		}
		if (properties == null) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + name + " does not exist");
		}
		JCoDestination destination = new JCoDestination(name, properties);
		DESTINATIONS.put(name, destination);
		return destination;
	}
}
