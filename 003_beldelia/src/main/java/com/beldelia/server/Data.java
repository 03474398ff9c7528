/*
 * Holds process-wide settings as public static fields that other classes read and assign directly,
 * with no accessors or locking. The outside addresses are resolved once, when the class is first
 * loaded, from system properties. A missing property keeps the default. Integer.getInteger also
 * falls back to 443 when the value is not a number, and Boolean.getBoolean is true only for the
 * text "true" in any letter case. A property set after the class has loaded therefore has no
 * effect. All other fields start at the shown values and are replaced while the server runs.
 */
package com.beldelia.server;

/**
 * Global flags, addresses and limits of the server. Manager sets the debug flag from its
 * arguments; Settings fills language, maintenance and companyCode from the monitor database.
 */
public class Data
{
	/** debug:true argument; more logging and the developer tools. */
	public static boolean debug = false;
	/** Test mode: shortened waits and the debug API. */
	public static boolean test = false;
	/** Maintenance mode: no alerts are sent. */
	public static boolean maintenance = false;
	/** Shows developer options to the UI. */
	public static boolean developer = false;

	/**
	 * Used whenever the settings hold no language: Index writes it into the page's lang attribute,
	 * and Translate reloads its phrases when this value changes.
	 */
	public static String language = "en";
	public static String companyCode = "";

	// Outside addresses keep their defaults; a run points them elsewhere with -Dbeldelia.<name>=...

	/** The vendor's service endpoint (SMS, calls, default mail, licence activation, alert defaults). */
	public static String apiURL = System.getProperty("beldelia.apiURL", "https://monitor.vendor.example/api.php");
	/** Base of the vendor's remote API, ending with "/". */
	public static String remoteApi = System.getProperty("beldelia.remoteApi", "https://monitor.vendor.example/api/");
	/** The update server: versions, probe and updater files. */
	public static String updateURL = System.getProperty("beldelia.updateURL", "https://updates.example");
	/** Host of the server update packages. */
	public static String updateHost = System.getProperty("beldelia.updateHost", "update-server.example");
	/** HTTPS port of the vCenters' SDK endpoint (https://host:port/sdk). */
	public static int vcenterPort = Integer.getInteger("beldelia.vcenterPort", 443);
	/** Lets discovery targets lie in 127.0.0.0/8, where runs and tests place their stand-ins. */
	public static boolean discoveryLoopback = Boolean.getBoolean("beldelia.discoveryLoopback");
	/** Address whose outgoing route names the local subnet the inventory scans and autodiscovery prefers (a UDP connect; nothing is sent). */
	public static String routeHost = System.getProperty("beldelia.routeHost", "8.8.8.8");
	/** JDBC driver class of HANA databases (type hdb); runs and tests may name the HANA stand-in's. */
	public static String hanaDriver = System.getProperty("beldelia.hanaDriver", "com.sap.db.jdbc.Driver");
	/** Old SMS endpoint, set in debug mode only. */
	public static String smsURL = "";

	/** The supervisor login name (the only type 99 user). */
	public static String superUser = "superhero";

	/** Web root: assets and language files are read below it. */
	public static String baseDir = "www/";
	/** Folder of the generated SAP report PDFs. */
	public static String SAPReportDir = "reports";

	/** Default page length of list replies. */
	public static int displayRows = 25;
	/** Most rows a list reply carries. */
	public static int maxRows = 1000;
}
