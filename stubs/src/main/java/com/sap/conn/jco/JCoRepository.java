/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

/**
 * Function definitions of the system behind one destination.
 */
public class JCoRepository {
	private final JCoDestination destination;

	JCoRepository(JCoDestination destination) {
		this.destination = destination;
	}

	/**
	 * A new function with empty parameters, or null if the system has no function of that name.
	 */
	public JCoFunction getFunction(String name) throws JCoException {
		return destination.function(name);
	}
}
