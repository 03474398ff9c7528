/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import java.util.Properties;

/**
 * The SAP system behind all destinations (not part of SAP's API): registered with
 * Environment.setBackend. Each call gets a copy of the destination's jco.client.* properties
 * and throws JCoException as a system would (e.g. JCO_ERROR_LOGON_FAILURE for wrong logon data).
 */
public interface JCoBackend {
	/** Logs on with the properties and returns the attributes of the system reached. */
	JCoAttributes logon(Properties destination) throws JCoException;

	/** A new function with empty parameters, or null if the system has no such function. */
	JCoFunction getFunction(Properties destination, String name) throws JCoException;

	/** Runs the function: reads its import (and active table) parameters, fills exports and tables. */
	void execute(Properties destination, JCoFunction function) throws JCoException;
}
