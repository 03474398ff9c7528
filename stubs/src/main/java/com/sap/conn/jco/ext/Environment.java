/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco.ext;

/**
 * Registration of the destination data provider and (stand-in only) of the backend that plays
 * the SAP system. With no backend every call fails with JCO_ERROR_COMMUNICATION. When the system
 * property beldelia.sapdata names a data folder and no backend was set, the stand-in SAP system
 * (standin.sap.SapSystem) is made from that folder on first use.
 */
public final class Environment {
	private static volatile DestinationDataProvider provider;
	private static volatile JCoBackend backend;
	private static boolean backendSet;

	private Environment() {}

	public static boolean isDestinationDataProviderRegistered() {
		return provider != null;
	}

	/** Only one provider can be registered. */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
		if (p == null) throw new IllegalArgumentException("DestinationDataProvider is null");
		if (provider != null) throw new IllegalStateException("A DestinationDataProvider is already registered");
		provider = p;
	}

	public static DestinationDataProvider getDestinationDataProvider() {
		return provider;
	}

	/** Sets the SAP system every destination reaches; null leaves none reachable. */
	public static synchronized void setBackend(JCoBackend b) {
		backend = b;
		backendSet = true;
	}

	public static synchronized JCoBackend getBackend() {
		String folder = System.getProperty("beldelia.sapdata", "");
		if (!backendSet && !folder.isBlank()) {
			try {
				setBackend(new standin.sap.SapSystem(java.nio.file.Path.of(folder)));
			} catch (java.io.IOException | RuntimeException e) {
				throw new IllegalStateException("SAP system data in " + folder + " cannot be read: " + e, e);
			}
		}
		return backend;
	}
}
