/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import java.util.ArrayList;

/**
 * Rows of named fields with a current row: setRow or appendRow selects it, and the field getters
 * and setters of JCoRecord work on it. Reading a field of an empty table throws.
 */
public class JCoTable extends JCoRecord {
	private final ArrayList<Object[]> rows = new ArrayList<>();
	private int current = -1;

	JCoTable(JCoMetaData metaData) {
		super(metaData);
	}

	@Override
	Object[] row() {
		if (rows.isEmpty()) throw new IllegalStateException("Table " + metaData.name + " is empty");
		return rows.get(current);
	}

	public int getNumRows() {
		return rows.size();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public void setRow(int row) {
		if (row < 0 || row >= rows.size()) throw new IndexOutOfBoundsException("Row " + row + " of table " + metaData.name + " with " + rows.size() + " rows");
		current = row;
	}

	/** Adds an empty row at the end and makes it the current one. */
	public void appendRow() {
		rows.add(newRow(metaData));
		current = rows.size() - 1;
	}

	@Override
	void appendJSON(StringBuilder sb) {
		sb.append('[');
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0) sb.append(',');
			appendJSON(sb, rows.get(i));
		}
		sb.append(']');
	}

	@Override
	void appendXML(StringBuilder sb) {
		for (Object[] row : rows) {
			sb.append("<item>");
			appendXML(sb, row);
			sb.append("</item>");
		}
	}
}
