/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

/**
 * A function module call: import, export and table parameters (a list is null when the function
 * has no such parameters). The backend creates it from the layouts and fills it on execute.
 */
public class JCoFunction {
	private final String name;
	private final JCoParameterList imports;
	private final JCoParameterList exports;
	private final JCoParameterList tables;

	public JCoFunction(String name, JCoMetaData imports, JCoMetaData exports, JCoMetaData tables) {
		this.name = name;
		this.imports = imports == null ? null : new JCoParameterList(imports);
		this.exports = exports == null ? null : new JCoParameterList(exports);
		this.tables = tables == null ? null : new JCoParameterList(tables);
	}

	public String getName() {
		return name;
	}

	public JCoParameterList getImportParameterList() {
		return imports;
	}

	public JCoParameterList getExportParameterList() {
		return exports;
	}

	public JCoParameterList getTableParameterList() {
		return tables;
	}

	public void execute(JCoDestination destination) throws JCoException {
		destination.execute(this);
	}

	/** All parameters as XML: INPUT, OUTPUT and TABLES under the function name ("/" written "_-"). */
	public String toXML() {
		String tag = name.replace("/", "_-");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><").append(tag).append('>');
		list(sb, "INPUT", imports);
		list(sb, "OUTPUT", exports);
		list(sb, "TABLES", tables);
		return sb.append("</").append(tag).append('>').toString();
	}

	private static void list(StringBuilder sb, String tag, JCoParameterList list) {
		if (list == null) return;
		sb.append('<').append(tag).append('>');
		list.appendXML(sb);
		sb.append("</").append(tag).append('>');
	}
}
