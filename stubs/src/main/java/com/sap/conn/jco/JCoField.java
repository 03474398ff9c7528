/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import java.util.Date;

/**
 * One field of a record; values are read from and written to the record's current row.
 */
public class JCoField {
	private final JCoRecord record;
	private final int index;

	JCoField(JCoRecord record, int index) {
		this.record = record;
		this.index = index;
	}

	public String getName() {
		return record.metaData.getName(index);
	}

	public String getTypeAsString() {
		return record.metaData.type(index);
	}

	public String getClassNameOfValue() {
		return record.metaData.getClassNameOfField(index);
	}

	public boolean isStructure() {
		return getTypeAsString().equals("STRUCTURE");
	}

	public boolean isTable() {
		return getTypeAsString().equals("TABLE");
	}

	public Object getValue() {
		return record.value(index);
	}

	public String getString() {
		return record.string(index);
	}

	public Date getDate() {
		return (Date) JCoRecord.convert("DATE", getValue());
	}

	public Date getTime() {
		return (Date) JCoRecord.convert("TIME", getValue());
	}

	public JCoStructure getStructure() {
		return record.getStructure(getName());
	}

	public JCoTable getTable() {
		return record.getTable(getName());
	}

	public void setValue(Object value) {
		record.set(index, value);
	}
}
