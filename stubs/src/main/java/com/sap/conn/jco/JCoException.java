/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

/**
 * Checked failure of a destination or function call. The group tells the kind of failure; the
 * program tests only JCO_ERROR_LOGON_FAILURE.
 */
public class JCoException extends Exception {
	private static final long serialVersionUID = 1L;
	/** The SAP system could not be reached. */
	public static final int JCO_ERROR_COMMUNICATION = 102;
	/** The SAP system refused the logon data. */
	public static final int JCO_ERROR_LOGON_FAILURE = 103;
	/** The SAP system failed while running the call. */
	public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
	/** The function module raised one of its exceptions; the message is its key. */
	public static final int JCO_ERROR_ABAP_EXCEPTION = 123;
	/** The destination is unknown or its configuration is invalid. */
	public static final int JCO_ERROR_CONFIGURATION = 121;

	private final int group;

	public JCoException(int group, String message) {
		super(message);
		this.group = group;
	}

	public int getGroup() {
		return group;
	}
}
