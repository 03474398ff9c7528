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
	/** The subnet (a.b.c) the inventory scans besides the stored ones; unset: the local one, empty: none. */
	public static String localSubnet = System.getProperty("beldelia.localSubnet");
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
