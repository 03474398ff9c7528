/*
 * Maps port numbers to service names for lookups through name(); init must run first, because
 * every lookup returns "" until the map has been filled.
 */
package com.beldelia.common.ports;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static registry of well-known TCP port numbers and their service names, filled once by init().
 */
public final class KnownPorts {

	/**
	 * Synchronized for calls from several threads; the TreeMap keeps the ports in ascending order.
	 */
	private static final Map<Integer, String> ports = Collections.synchronizedMap(new TreeMap<>());

	private KnownPorts() {
	}

	/** Fills the registry. A second call changes nothing. */
	public static void init() {
		// A map that is already filled is left as it is, so init can be called more than once.
		if (!ports.isEmpty()) return;
		add(21, "FTP");
		add(22, "SSH");
		add(23, "Telnet");
		add(25, "SMTP");
		add(53, "DNS");
		add(80, "HTTP");
		add(110, "POP3");
		add(135, "RPC");
		add(139, "NetBIOS");
		add(143, "IMAP");
		add(389, "LDAP");
		add(443, "HTTPS");
		add(445, "SMB");
		add(465, "SMTPS");
		add(587, "SMTP Submission");
		add(636, "LDAPS");
		add(993, "IMAPS");
		add(995, "POP3S");
		add(1128, "SAP Host Agent");
		add(1129, "SAP Host Agent SSL");
		add(1433, "MS SQL Server");
		add(1521, "Oracle Listener");
		add(3200, "SAP Dispatcher");
		add(3299, "SAP Router");
		add(3300, "SAP Gateway");
		add(3306, "MySQL");
		add(3389, "Remote Desktop");
		add(3600, "SAP Message Server");
		add(3900, "SAP Message Server HTTP");
		add(5432, "PostgreSQL");
		add(5985, "WinRM");
		add(8000, "SAP ICM HTTP");
		add(8080, "HTTP Alternate");
		add(8443, "HTTPS Alternate");
		add(30013, "SAP HANA System DB");
		add(30015, "SAP HANA SQL");
		add(50000, "SAP Java HTTP");
		add(50013, "SAP Start Service");
		add(50014, "SAP Start Service SSL");
	}

	/** Service name of a port, or "" when it is not registered. */
	public static String name(int port) {
		// Any unregistered port, negative ones included, gives the empty string rather than null.
		String n = ports.get(port);
		return n == null ? "" : n;
	}

	private static void add(int port, String name) {
		// A repeated port replaces its earlier name.
		ports.put(port, name);
	}
}
