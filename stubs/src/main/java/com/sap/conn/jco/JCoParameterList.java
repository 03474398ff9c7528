/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import java.util.Arrays;

/**
 * Import, export or table parameters of a function. An inactive parameter is left out of the call.
 */
public class JCoParameterList extends JCoRecord {
	private final Object[] values;
	private final boolean[] active;

	JCoParameterList(JCoMetaData metaData) {
		super(metaData);
		values = newRow(metaData);
		active = new boolean[values.length];
		Arrays.fill(active, true);
	}

	@Override
	Object[] row() {
		return values;
	}

	public void setActive(String name, boolean active) {
		this.active[index(name)] = active;
	}

	/** For the backend: whether the parameter takes part in the call. */
	public boolean isActive(String name) {
		return active[index(name)];
	}
}
