/*
 * Stand-in for SAP's JCo connector (sapjco3), which is not available here. It holds only the
 * members this program calls and works over in-memory data; a JCoBackend registered in
 * Environment plays the SAP system.
 */
package com.sap.conn.jco;

/**
 * Attributes of the SAP system reached through a destination, supplied by the backend at logon.
 */
public interface JCoAttributes {
	String getSystemID();
	String getSystemNumber();
	String getPartnerHost();
	String getRelease();
	String getKernelRelease();
	String getPartnerRelease();
	String getRfcRole();
}
