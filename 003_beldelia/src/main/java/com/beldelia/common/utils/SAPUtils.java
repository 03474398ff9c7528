/*
 * Maps SAP code values to display names; there is one table, the workload task types, and taskName
 * looks codes up in it. The table is built once as an immutable map, and Map.ofEntries throws at
 * class load if a key appears twice.
 */
package com.beldelia.common.utils;

import java.util.Map;

/**
 * SAP code tables.
 */
public class SAPUtils {

	/** Workload task types (the hex TASKTYPE of the workload collector) and their names. */
	private static final Map<String, String> TASK_TYPES = Map.ofEntries(
			Map.entry("00", "NONE"), Map.entry("01", "DIALOG"), Map.entry("02", "UPDATE"),
			Map.entry("03", "SPOOL"), Map.entry("04", "BACKGROUND"), Map.entry("05", "ENQUEUE"),
			Map.entry("06", "BUF.SYNC"), Map.entry("07", "AUTOABAP"), Map.entry("08", "UPDATE2"),
			Map.entry("0A", "EXT.PLUGIN"), Map.entry("0B", "AUTOTH"), Map.entry("0C", "RPCTH"),
			Map.entry("0D", "RFCVMC"), Map.entry("0E", "DDLOG CLEANUP"), Map.entry("0F", "DEL. THCALL"),
			Map.entry("10", "AUTOJAVA"), Map.entry("11", "LICENCESRV"), Map.entry("12", "AUTOCCMS"),
			Map.entry("14", "BGRFC SCHEDULER"), Map.entry("15", "BGRFC UNIT"),
			Map.entry("21", "OTHER"), Map.entry("22", "DINOGUI"), Map.entry("23", "B.INPUT"),
			Map.entry("65", "HTTP"), Map.entry("66", "HTTPS"), Map.entry("67", "NNTP"),
			Map.entry("68", "SMTP"), Map.entry("69", "FTP"), Map.entry("6C", "LCOM"),
			Map.entry("75", "HTTP/JSP"), Map.entry("76", "HTTPS/JSP"),
			Map.entry("FC", "ESI"), Map.entry("FD", "ALE"), Map.entry("FE", "RFC"), Map.entry("FF", "CPIC"));

	/** The name of a task type code, for example "01" gives "DIALOG"; unknown codes come back unchanged. */
	public static String taskName(String code) {
		if (code == null) return "";
		// Codes are matched trimmed and upper-case, so " 0a" finds "EXT.PLUGIN"; keys must
		// therefore be stored upper-case.
		String name = TASK_TYPES.get(code.trim().toUpperCase());
		// An unknown code is returned exactly as passed, untrimmed, while null gives "".
		return name == null ? code : name;
	}
}
