/*
 * Every constant is built during class initialization. period() derives each key and appends the
 * period to the shared list, so list() returns exactly the constants made through period(), in
 * source order. NONE, UNKNOWN and HOURLY skip period(), carry an empty key and never join the
 * list. The SRPeriod objects are shared, so a time that Settings writes is seen by everyone
 * holding the constant.
 */
package com.beldelia.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The collection periods, in milliseconds. Each listed period is stored in settings under
 * "param-period-" plus its name in lower case with '-' for '_' (e.g. DB_PORT_CHECK is
 * "param-period-db-port-check"); Settings writes the defaults below and reads the stored values
 * back into time, and sends the param-period-* keys to the probes. NONE, UNKNOWN and HOURLY are
 * fixed and not listed.
 */
public class Periods {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	/**
	 * DAY works out to 24 * 60 * 60 * 1000 = 86 400 000 ms. Because SECOND is a long, every
	 * product here is computed in long.
	 */
	private static final long DAY = 24 * HOUR;

	/**
	 * Must stay above the constants: static fields initialize in source order, and period() would
	 * meet a null list if this line came later.
	 */
	private static final List<SRPeriod> all = new ArrayList<>();

	/** No period: the alert is raised when the event happens. */
	public static final SRPeriod NONE = new SRPeriod("", 0);
	/**
	 * Has the same key and time as NONE but is a distinct object, so callers can tell the two
	 * apart by identity.
	 */
	public static final SRPeriod UNKNOWN = new SRPeriod("", 0);
	/**
	 * Not in the list, so settings never replace it and it always stays one hour.
	 */
	public static final SRPeriod HOURLY = new SRPeriod("", HOUR);

	// server and hosts
	public static final SRPeriod MAINTENANCE = period("MAINTENANCE", MINUTE);
	public static final SRPeriod CHECK_LATEST_VERSION = period("CHECK_LATEST_VERSION", HOUR);
	public static final SRPeriod CHECK_REMOTE_CONNECTION = period("CHECK_REMOTE_CONNECTION", MINUTE);
	public static final SRPeriod CHECK_PROBE_CONNECTION = period("CHECK_PROBE_CONNECTION", MINUTE);
	public static final SRPeriod CHECK_SERVICE = period("CHECK_SERVICE", MINUTE);
	public static final SRPeriod CPU = period("CPU", MINUTE);
	/**
	 * 5 * MINUTE is 300 000 ms.
	 */
	public static final SRPeriod DISK = period("DISK", 5 * MINUTE);
	public static final SRPeriod DISK_WRITE_CHECK = period("DISK_WRITE_CHECK", 5 * MINUTE);
	public static final SRPeriod HOST_PING = period("HOST_PING", MINUTE);
	public static final SRPeriod HOST_PORT_SCAN = period("HOST_PORT_SCAN", MINUTE);
	public static final SRPeriod OS_LIFETIME = period("OS_LIFETIME", DAY);
	public static final SRPeriod SCHEDULED_TASK = period("SCHEDULED_TASK", MINUTE);
	/**
	 * The key follows the string exactly as spelled, "param-period-vcenter-alarm-chek". Changing
	 * that string would change the stored key, and values saved under the old key would no longer
	 * be read.
	 */
	public static final SRPeriod VCENTER_ALARM_CHEK = period("VCENTER_ALARM_CHEK", MINUTE);
	public static final SRPeriod VCENTER_UPDATE_HOST_VALUES = period("VCENTER_UPDATE_HOST_VALUES", MINUTE);

	// databases
	public static final SRPeriod DB_CONNECTION_CHECK = period("DB_CONNECTION_CHECK", MINUTE);
	public static final SRPeriod DB_PORT_CHECK = period("DB_PORT_CHECK", MINUTE);
	public static final SRPeriod DB_STATUS_CHECK = period("DB_STATUS_CHECK", MINUTE);
	public static final SRPeriod DB_CPU_MEMORY_CHECK = period("DB_CPU_MEMORY_CHECK", MINUTE);
	public static final SRPeriod DB_USAGE_CHECK = period("DB_USAGE_CHECK", 5 * MINUTE);
	public static final SRPeriod DB_ALERT_CHECK = period("DB_ALERT_CHECK", 5 * MINUTE);
	public static final SRPeriod DB_LICENSE_CHECK = period("DB_LICENSE_CHECK", DAY);

	// SAP systems and instances
	public static final SRPeriod CHECK_SAP_RFC_CONNECTION = period("CHECK_SAP_RFC_CONNECTION", MINUTE);
	public static final SRPeriod CHECK_SAP_RFC_SETUP = period("CHECK_SAP_RFC_SETUP", 5 * MINUTE);
	public static final SRPeriod CHECK_SAP_SYSTEM_REPORTS = period("CHECK_SAP_SYSTEM_REPORTS", HOUR);
	public static final SRPeriod CHECK_RFC_SDF_MON = period("CHECK_RFC_SDF_MON", 10 * MINUTE);
	public static final SRPeriod SAP_PROCESS_CHECK = period("SAP_PROCESS_CHECK", MINUTE);
	public static final SRPeriod SAP_ICM_CONTROL = period("SAP_ICM_CONTROL", MINUTE);
	public static final SRPeriod SAP_WORKPROCESS_TABLE_CHECK = period("SAP_WORKPROCESS_TABLE_CHECK", MINUTE);
	public static final SRPeriod SAP_CCMS_ST06 = period("SAP_CCMS_ST06", MINUTE);
	public static final SRPeriod SAP_BUFFER_HITRATIO = period("SAP_BUFFER_HITRATIO", 5 * MINUTE);
	public static final SRPeriod SAP_CHECK_SYSTEM_MESSAGES = period("SAP_CHECK_SYSTEM_MESSAGES", 5 * MINUTE);
	public static final SRPeriod SAP_MAIL_ERROR_CHECK = period("SAP_MAIL_ERROR_CHECK", 5 * MINUTE);
	public static final SRPeriod SAP_UPDATE_ERROR_CHECK = period("SAP_UPDATE_ERROR_CHECK", 5 * MINUTE);
	public static final SRPeriod SAP_RUNTIME_ERROR_CHECK = period("SAP_RUNTIME_ERROR_CHECK", 5 * MINUTE);
	public static final SRPeriod SAP_TABLE_LOCK_COUNT = period("SAP_TABLE_LOCK_COUNT", 5 * MINUTE);
	public static final SRPeriod SAP_TABLE_LOCK_DATE = period("SAP_TABLE_LOCK_DATE", 10 * MINUTE);
	public static final SRPeriod SAP_SM37_BACKGROUND_JOBS = period("SAP_SM37_BACKGROUND_JOBS", MINUTE);
	public static final SRPeriod SAP_SM37_STORE_JOBS = period("SAP_SM37_STORE_JOBS", 10 * MINUTE);
	public static final SRPeriod SAP_SM37_CANCELLED_JOB_ALERT_CONTROL = period("SAP_SM37_CANCELLED_JOB_ALERT_CONTROL", MINUTE);
	public static final SRPeriod SAP_SRTUTIL_ERRORS = period("SAP_SRTUTIL_ERRORS", 10 * MINUTE);
	public static final SRPeriod SAP_SYSTEM_TIME = period("SAP_SYSTEM_TIME", 10 * MINUTE);
	public static final SRPeriod SAP_RFC_DESTINATION_CHECKER_CHECK = period("SAP_RFC_DESTINATION_CHECKER_CHECK", 10 * MINUTE);
	public static final SRPeriod SAP_RFC_DESTINATION_CHECKER_UPDATE = period("SAP_RFC_DESTINATION_CHECKER_UPDATE", HOUR);
	public static final SRPeriod SAP_WORKLOAD_DATA_COLLECTOR = period("SAP_WORKLOAD_DATA_COLLECTOR", HOUR);
	public static final SRPeriod SAP_USER_CHECK = period("SAP_USER_CHECK", HOUR);
	public static final SRPeriod SAP_SUIM_AUTHORIZATION_CHANGES = period("SAP_SUIM_AUTHORIZATION_CHANGES", HOUR);
	public static final SRPeriod SAP_GOD_MODE = period("SAP_GOD_MODE", HOUR);
	public static final SRPeriod SAP_TRUSTED_SYSTEMS = period("SAP_TRUSTED_SYSTEMS", HOUR);
	public static final SRPeriod SAP_MODIFICATION_SETTINGS = period("SAP_MODIFICATION_SETTINGS", HOUR);
	public static final SRPeriod SAP_SYSTEM_PARAMETERS = period("SAP_SYSTEM_PARAMETERS", HOUR);
	public static final SRPeriod SAP_STRUST_CHECK = period("SAP_STRUST_CHECK", DAY);

	private static SRPeriod period(String name, long time) {
		// For example, "SAP_SM37_STORE_JOBS" becomes "param-period-sap-sm37-store-jobs"; digits
		// pass through unchanged.
		SRPeriod p = new SRPeriod("param-period-" + name.toLowerCase().replace('_', '-'), time);
		// Every call appends, so declaring the same name twice would put two entries with one key
		// into the list.
		all.add(p);
		return p;
	}

	/**
	 * Every configurable period, in declaration order. The list cannot be changed; the periods'
	 * times can.
	 */
	public static List<SRPeriod> list() {
		// A read-only view over the live list, not a copy.
		return Collections.unmodifiableList(all);
	}
}
