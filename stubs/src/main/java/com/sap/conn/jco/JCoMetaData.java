/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Field layout of a parameter list, structure or table row. The backend builds it with add();
 * types are CHAR, NUM, STRING, DATE, TIME, INT, FLOAT, BCD, BYTE, XSTRING, STRUCTURE and TABLE.
 */
public class JCoMetaData {
	private static final Map<String, Class<?>> TYPES = Map.ofEntries(
			Map.entry("CHAR", String.class), Map.entry("NUM", String.class), Map.entry("STRING", String.class),
			Map.entry("DATE", Date.class), Map.entry("TIME", Date.class), Map.entry("INT", Integer.class),
			Map.entry("FLOAT", Double.class), Map.entry("BCD", BigDecimal.class), Map.entry("BYTE", byte[].class),
			Map.entry("XSTRING", byte[].class), Map.entry("STRUCTURE", JCoStructure.class),
			Map.entry("TABLE", JCoTable.class));

	final String name;
	private final ArrayList<String> names = new ArrayList<>();
	private final ArrayList<String> types = new ArrayList<>();
	private final ArrayList<JCoMetaData> records = new ArrayList<>();
	private final HashMap<String, Integer> index = new HashMap<>();

	public JCoMetaData(String name) {
		this.name = name;
	}

	/**
	 * Adds a field. record is the row layout of a STRUCTURE or TABLE field, null for the others.
	 */
	public JCoMetaData add(String field, String type, JCoMetaData record) {
		if (!TYPES.containsKey(type)) throw new IllegalArgumentException("Unknown field type " + type);
		boolean complex = type.equals("STRUCTURE") || type.equals("TABLE");
		if (complex != (record != null)) throw new IllegalArgumentException("Field " + field + ": only STRUCTURE and TABLE fields have a record layout");
		if (index.containsKey(field)) throw new IllegalArgumentException("Field " + field + " already exists in " + name);
		index.put(field, names.size());
		names.add(field);
		types.add(type);
		records.add(record);
		return this;
	}

	public boolean hasField(String field) {
		return index.containsKey(field);
	}

	public int getFieldCount() {
		return names.size();
	}

	public String getName(int i) {
		return names.get(i);
	}

	/** Name of the structure or table row type of field i, null for a plain field. */
	public String getRecordTypeName(int i) {
		JCoMetaData record = records.get(i);
		return record == null ? null : record.name;
	}

	public String getClassNameOfField(int i) {
		return TYPES.get(types.get(i)).getCanonicalName();
	}

	int indexOf(String field) {
		Integer i = index.get(field);
		return i == null ? -1 : i;
	}

	String type(int i) {
		return types.get(i);
	}

	JCoMetaData record(int i) {
		return records.get(i);
	}
}
