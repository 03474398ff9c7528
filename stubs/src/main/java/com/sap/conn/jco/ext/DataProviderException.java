/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco.ext;

/**
 * Thrown by a DestinationDataProvider that cannot supply a destination.
 */
public class DataProviderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum Reason {
		INVALID_CONFIGURATION
	}

	public DataProviderException(Reason reason, String message, Throwable cause) {
		super(reason + ": " + message, cause);
	}
}
