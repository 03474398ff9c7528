/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import java.util.NoSuchElementException;

/**
 * Walks the fields of a record in layout order.
 */
public class JCoFieldIterator {
	private final JCoRecord record;
	private int next = 0;

	JCoFieldIterator(JCoRecord record) {
		this.record = record;
	}

	public boolean hasNextField() {
		return next < record.metaData.getFieldCount();
	}

	public JCoField nextField() {
		if (!hasNextField()) throw new NoSuchElementException("No more fields");
		return new JCoField(record, next++);
	}
}
