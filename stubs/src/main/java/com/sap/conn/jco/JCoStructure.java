/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

/**
 * One record of named fields, e.g. an import or export structure.
 */
public class JCoStructure extends JCoRecord {
	private final Object[] values;

	JCoStructure(JCoMetaData metaData) {
		super(metaData);
		values = newRow(metaData);
	}

	@Override
	Object[] row() {
		return values;
	}
}
