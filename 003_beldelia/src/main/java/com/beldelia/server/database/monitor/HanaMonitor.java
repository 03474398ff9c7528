/*
 * Polls a HANA database through its connector and turns system-view query results into checklist
 * results, per-subject measurements, size and memory figures on the shared database object, queued
 * alerts, and an hourly size-history row. update decides whether the connection can be used, check
 * gates each collector on its timer, and collect wraps each collector in one checklist run. While
 * a run is open, reportingRun and reportingPartial are shared state: measure writes to that run,
 * and collectors set reportingPartial whenever they skip or distrust a row. Figures stored on the
 * database object are later read by checkAlerts, saveHistory and, for system databases, by tenant
 * monitors.
 */
package com.beldelia.server.database.monitor;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckResult;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.database.DBMonitor;
import com.beldelia.server.database.HanaMemory;
import com.beldelia.server.database.SRDatabaseLicenseHana;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.sap.SRDatabase;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * checks() returns the four definitions that are built and registered in the constructor.
 */
public class HanaMonitor extends DBMonitor implements MetricCollector {
	private static final String CHECK_TYPE = "database", CHECK_SUBJECT_TYPE = "Database";
	private final CheckDefinition usageCheck, memoryCheck, alertsCheck, licenseCheck;
	/**
	 * Non-null only while collect is running a collector; measure does nothing outside that
	 * window.
	 */
	private CheckRun reportingRun;
	private boolean reportingPartial;

	/**
	 * Measurements that cannot be recorded never throw to the caller; they only mark the run as
	 * partial. For example, unit "hana_disk_used_pct" with 101.5 fails the percent bound, so
	 * nothing is recorded and reportingPartial becomes true. Non-finite or negative values are
	 * rejected the same way for every unit, and an IllegalArgumentException from CheckMeasurement
	 * is treated alike.
	 */
	private void measure(String unit, String subject, double value) {
		if (reportingRun == null)
			return;
		try {
			if (!Double.isFinite(value) || value < 0
					|| unit.endsWith("_pct") && value > 100) {
				reportingPartial = true;
				return;
			}
			reportingRun.measure(new CheckMeasurement(unit, ReportFacts.label(subject), value));
		} catch (IllegalArgumentException e) {
			reportingPartial = true;
		}
	}
	
	
	/**
	 * Connection state from the previous update call, used to detect a fresh connection.
	 */
	private boolean connectedPrevious=false;
	private HanaMemory memory;
	private Manager manager;
	DBGeneric connector;
	/**
	 * Set from the name prefix; a system database subtracts nothing from its own process memory.
	 */
	private boolean isSystemDB=false;
		

	
	/**
	 * The HanaMemory object is attached to the database so that a tenant's monitor can read this
	 * system database's process memory through getSystemDB. All four checks are registered up
	 * front, and each period is supplied lazily through a lambda that reads Periods on each call.
	 */
	public HanaMonitor(SRDatabase database) {
		super(database);
		memory=new HanaMemory();
		database.memory=memory;
		
		
		manager=database.getManager();
		usageCheck = new CheckDefinition(CHECK_TYPE, database.id,
				"hana.disk-usage", "HANA disk usage", CHECK_SUBJECT_TYPE,
				() -> Periods.DB_USAGE_CHECK.time);
		memoryCheck = new CheckDefinition(CHECK_TYPE, database.id,
				"hana.resources", "HANA CPU and memory", CHECK_SUBJECT_TYPE,
				() -> Periods.DB_CPU_MEMORY_CHECK.time);
		alertsCheck = new CheckDefinition(CHECK_TYPE, database.id,
				"hana.alerts", "HANA current alerts", CHECK_SUBJECT_TYPE,
				() -> Periods.DB_ALERT_CHECK.time);
		licenseCheck = new CheckDefinition(CHECK_TYPE, database.id,
				"hana.license", "HANA license", CHECK_SUBJECT_TYPE,
				() -> Periods.DB_LICENSE_CHECK.time);
		for (CheckDefinition definition : checks()) {
			manager.checklist.register(definition);
		}
		database.setLicense(new SRDatabaseLicenseHana());
		isSystemDB=database.name.startsWith("SYSTEMDB@");

	}

	@Override
	public Collection<CheckDefinition> checks() {
		return Arrays.asList(usageCheck, memoryCheck, alertsCheck, licenseCheck);
	}

	/**
	 * Opens a run, makes it current, and resets the partial flag before calling the collector. A
	 * success result is downgraded to partial if any row was flagged; failure and partial results
	 * pass through unchanged. Any exception becomes a run failure plus a log entry. The finally
	 * block clears reportingRun and closes the run on every path.
	 */
	private void collect(CheckDefinition definition, Supplier<CheckResult> work) {
		CheckRun run = manager.checklist.checkStarted(definition);
		try {
			reportingRun = run;
			reportingPartial = false;
			CheckResult result = work.get();
			run.complete(reportingPartial
					&& "success".equals(result.state)
							? CheckResult.partial(
									"Some HANA resource rows were invalid or inconsistent.")
							: result);
		} catch (Exception e) {
			run.failure("Cannot collect HANA metrics: " + e.getMessage());
			error(e.getMessage());
		} finally {
			reportingRun = null;
			run.close();
		}
	}

	/**
	 * Logs the message and returns it as a failure result, so collectors can report and exit in
	 * one step.
	 */
	private CheckResult failed(String message) {
		error(message);
		return CheckResult.failure(message);
	}

	/**
	 * Synchronized so that two updates cannot interleave the shared reporting fields. The
	 * connector is re-read on every call because the database object may replace it.
	 */
	@Override
	public synchronized void update(boolean forceUpdate)
	{
		
		
		connector=database.connector;

		boolean connected= connector!=null && connector.isConnected();
		if(connected)
		{
			// True on a disconnected-to-connected transition or when forced. For example, a
			// previous state of false and a current state of true triggers every forced collector
			// at once.
			boolean firstTime=(!connectedPrevious && connected) || forceUpdate;
			check(firstTime);
		}
		else
		{
			// While disconnected, every check is marked blocked, and the message tells missing
			// credentials apart from a failed connection.
			String message = database.isCredentialsSet()
					? "The database connection is unavailable."
					: "Database credentials are not configured.";
			for (CheckDefinition check : checks()) {
				manager.checklist.unavailable(check, "blocked", message);
			}
		}
		// Updated only after check, so inside check connectedPrevious still holds the previous
		// call's state.
		connectedPrevious=connected;
		tick++;

	}

	/**
	 * Usage and memory run when forced or when their timers elapse. Alerts run only on their
	 * timer, never forced. The license check also runs when the previous update was connected and
	 * no license has been read yet, which retries after a failed read. checkAlerts runs on every
	 * call, using whatever sizes were stored last.
	 */
	private void check(boolean forceCheck)
	{

		if(forceCheck ||
		   timerUsageCheck.elapsed(Periods.DB_USAGE_CHECK)
		 )
			collect(usageCheck, this::calculateUsageFromDB);
		if(forceCheck ||
		   timerMemoryCheck.elapsed(Periods.DB_CPU_MEMORY_CHECK)
		 )
			collect(memoryCheck, this::calculateMemory);
		if(timerAlertCheck.elapsed(Periods.DB_ALERT_CHECK))
			collect(alertsCheck, this::dbAlerts);
		if (forceCheck
				|| (connectedPrevious && !database.license().checked)
				|| timerLicenseCheck.elapsed(Periods.DB_LICENSE_CHECK))
			collect(licenseCheck, this::licenseCheck);
		checkAlerts();
				
		
		// History is written at most once per hour (3600*1000 ms).
		if(timerHistory.elapsed(3600*1000))
			saveHistory();
		return;

	}

	
	

	/**
	 * Reads capacity from M_DISKS, keyed by host and device so that a device listed under several
	 * usage types is counted once. It then reads grouped file sizes from M_DISK_USAGE and stores
	 * both sets of totals on the database object.
	 */
	private CheckResult calculateUsageFromDB()
	{
		GenericTable table;
		table=connector.getData("SELECT DISK_ID,DEVICE_ID,HOST,USAGE_TYPE,TOTAL_SIZE,USED_SIZE FROM M_DISKS");
		if(table.error || table.isEmpty()){
			return failed("HANA disk configuration is unavailable.");
		}
		Map<String, long[]> disks = new TreeMap<>();
		Map<String, Set<String>> diskTypes = new TreeMap<>();
		Map<String, String> diskLabels = new TreeMap<>();
		while(table.next())
		{

			// Rows without sizes are skipped and flagged instead of being treated as zero.
			if(table.getObject("TOTAL_SIZE") == null || table.getObject("USED_SIZE") == null){
				reportingPartial = true;
				continue;
			}
			String host = table.getString("HOST");
			String deviceId = table.getString("DEVICE_ID");
			if(deviceId.isBlank()) deviceId = "disk " + table.getString("DISK_ID");
			String disk = host + " / device " + deviceId;
			long total=table.getLong("TOTAL_SIZE");
			long used=table.getLong("USED_SIZE");
			// Besides rejecting inconsistent rows, requiring total > 0 keeps the percentage
			// division below from dividing by zero.
			if (total <= 0L || used < 0L || used > total) {
				reportingPartial = true;
				continue;
			}
			// a device shared by several usage types is counted once
			long[] values = disks.putIfAbsent(disk, new long[] { total, used });
			// For a duplicate key, the first row's numbers are kept; differing repeats only flag
			// the run.
			if (values != null &&
					(values[0] != total || values[1] != used))
				reportingPartial = true;
			// Usage types are gathered in sorted order, so the subject reads like "h1 / device 3 /
			// DATA,LOG".
			diskTypes.computeIfAbsent(disk, key -> new TreeSet<>())
					.add(table.getString("USAGE_TYPE"));
			diskLabels.put(disk, disk);
		}

		long dataSize = 0L, dataUsed = 0L;
		long logSize = 0L, logUsed = 0L;
		long traceSize = 0L, traceUsed = 0L;
		// A device carrying several usage types adds its full size to each matching total. A
		// device with total 1000 and used 250 is measured at 25.0 percent.
		for (Map.Entry<String, long[]> entry : disks.entrySet()) {
			long[] values = entry.getValue();
			Set<String> usageTypes = diskTypes.get(entry.getKey());
			String subject = diskLabels.get(entry.getKey()) + " / " +
					String.join(",", usageTypes);
			measure("hana_disk_total", subject, values[0]);
			measure("hana_disk_used", subject, values[1]);
			measure("hana_disk_used_pct", subject, 100d * values[1] / values[0]);
			if (usageTypes.contains("DATA")) {
				dataSize += values[0];
				dataUsed += values[1];
			}
			if (usageTypes.contains("LOG")) {
				logSize += values[0];
				logUsed += values[1];
			}
			if (usageTypes.contains("TRACE")) {
				traceSize += values[0];
				traceUsed += values[1];
			}
		}
		// These fields are overwritten only after the capacity query succeeded.
		database.size=dataSize;
		database.used=dataUsed;
		
		database.logSize=logSize;
		database.logUsed=logUsed;
		
		database.traceSize=traceSize;
		database.traceUsed=traceUsed;

		
		table=connector.getData("SELECT HOST,USAGE_TYPE,SUM(FILE_SIZE) AS FILE_SIZE FROM M_DISK_USAGE GROUP BY HOST,USAGE_TYPE");
		// If the FILE_SIZE column query fails, the same grouping is retried with USED_SIZE summed
		// under the FILE_SIZE alias.
		if(table.error) {
			table=connector.getData("SELECT HOST,USAGE_TYPE,SUM(USED_SIZE) AS FILE_SIZE FROM M_DISK_USAGE GROUP BY HOST,USAGE_TYPE");
		}
		// When both queries fail, the file-size fields keep their previous values and the check
		// returns partial.
		if(table.error)
			return CheckResult.partial(
					"Disk capacity was read; persistence file sizes are unavailable.");
		else
		{
			long dataFileSize = 0L, logFileSize = 0L,
					traceFileSize = 0L;
			while (table.next()) {
				String usageType = table.getString("USAGE_TYPE");
				long fileSize = table.getLong("FILE_SIZE");
				if (fileSize < 0L) {
					reportingPartial = true;
					continue;
				}
				measure("hana_file_size", table.getString("HOST") +
						" / " + usageType, fileSize);
				// Usage types other than DATA, LOG and TRACE are measured but do not add to any
				// stored total.
				switch(usageType)
				{
				case "DATA":
					dataFileSize += fileSize;
					break;
					
				case "LOG":
					logFileSize += fileSize;
					break;
					
				case "TRACE":
					traceFileSize += fileSize;
					break;
				}
			}
			database.dataFileSize=dataFileSize;
			database.logFileSize=logFileSize;
			database.traceFileSize=traceFileSize;
		}
		
		// Success requires nonzero data and log capacity; trace capacity is not required.
		return dataSize > 0L && logSize > 0L
				? CheckResult.success("Read " + disks.size() +
						" distinct HANA storage devices and grouped persistence file sizes.")
				: CheckResult.partial(
						"Storage data was returned, but data/log storage visibility is incomplete.");
	}
	
	/**
	 * Reads one row per service. Per-service CPU and memory are measured, and the host-wide
	 * columns, which repeat on each service row, are folded into one maximum per host.
	 */
	private CheckResult calculateMemory()
	{
		GenericTable table;
		table=connector.getData("SELECT HOST,PORT,SERVICE_NAME,PROCESS_CPU,TOTAL_CPU,PROCESS_PHYSICAL_MEMORY,TOTAL_MEMORY,PHYSICAL_MEMORY FROM M_SERVICE_STATISTICS");
		if(table.error || table.isEmpty()){
			return failed("HANA host/service resource statistics are unavailable.");
		}
		Map<String, long[]> hosts = new TreeMap<>();
		Map<String, Double> sidCpus = new TreeMap<>();
		Set<String> services = new HashSet<>();
		long processTotal = 0L;
		while(table.next())
		{

			// A null in any of the five numeric columns skips the row, so no field defaults to
			// zero.
			if (List.of("PROCESS_CPU", "TOTAL_CPU",
					"PROCESS_PHYSICAL_MEMORY", "TOTAL_MEMORY",
					"PHYSICAL_MEMORY").stream()
					.anyMatch(name -> table.getObject(name) == null)) {
				reportingPartial = true;
				continue;
			}

			String host = table.getString("HOST");
			String service = host + " / " + table.getString("PORT") +
					" / " + table.getString("SERVICE_NAME");
			// A repeated host/port/service key is skipped and flagged, and the first row is kept.
			if (!services.add(service)) {
				reportingPartial = true;
				continue;
			}
			double cpu = table.getDouble("PROCESS_CPU");
			double cpuTotal = table.getDouble("TOTAL_CPU");
			long memoryPhysical = table.getLong("PHYSICAL_MEMORY");
			long memoryTotal = table.getLong("TOTAL_MEMORY");
			long processMemory = table.getLong("PROCESS_PHYSICAL_MEMORY");

			if (host.isBlank() || !Double.isFinite(cpu) ||
					!Double.isFinite(cpuTotal) || cpu < 0 || cpu > 100 ||
					cpuTotal < 0 || cpuTotal > 100 ||
					memoryPhysical <= 0L || memoryTotal < 0L ||
					processMemory < 0L) {
				reportingPartial = true;
				continue;
			}
			measure("hana_service_cpu_pct", service, cpu);
			measure("hana_service_memory", service, processMemory);
			processTotal += Math.max(0, processMemory);
			sidCpus.merge(host, cpu, Double::sum);
			// host-wide values repeat on every service row; keep the largest per host
			long[] accumulator = hosts.computeIfAbsent(host, key -> new long[3]);
			accumulator[0] = Math.max(accumulator[0], Math.round(cpuTotal));
			accumulator[1] = Math.max(accumulator[1], memoryTotal);
			accumulator[2] = Math.max(accumulator[2], memoryPhysical);
		}
		
		long totalTotal = 0L, totalHost = 0L;
		double cpuMaximum = 0d, cpuServiceSum = 0d;
		// memory.cpu is the highest per-host sum of service CPU, and cpuTotal is the highest host
		// CPU. For example, host A with services at 20 and 15 gives 35; host B at 10 gives 10;
		// memory.cpu becomes 35.
		for (Map.Entry<String, long[]> entry : hosts.entrySet()) {
			String host = entry.getKey();
			long[] values = entry.getValue();
			measure("hana_cpu_pct", host, values[0]);
			measure("hana_memory_used", host, values[1]);
			measure("hana_memory_total", host, values[2]);
			totalTotal += values[1];
			totalHost += values[2];
			cpuMaximum = Math.max(cpuMaximum, values[0]);
			cpuServiceSum = Math.max(cpuServiceSum,
					sidCpus.getOrDefault(host, 0d));
		}
		memory.cpu=(int) Math.round(cpuServiceSum);
		memory.cpuTotal=(int) Math.round(cpuMaximum);
		memory.process=processTotal;
		// A tenant subtracts the system database's process memory, clamped at zero. For example,
		// 40 GB process memory minus 8 GB gives 32 GB. The subtracted value is whatever the system
		// database's monitor stored last.
		memory.processNonShared=Math.max(0,processTotal-(isSystemDB ? 0  : systemDBProcessMemory()));
		
		memory.total=totalTotal;
		memory.host=totalHost;
		return CheckResult.success("Read " + hosts.size() +
				" HANA hosts and " + services.size() +
				" services; host totals are counted once per returned host.");
	}
	
	/**
	 * Returns 0 when no system database is found, or when its memory cannot be read as HanaMemory;
	 * in that case the exception is logged.
	 */
	private long systemDBProcessMemory()
	{
		SRDatabase sysDB=getSystemDB();
		if(sysDB==null)
			return 0;
		
		try {
			return ((HanaMemory)sysDB.memory).process;
		}catch(Exception e)
		{
			error("HanaMonitor.systemDBProcessMEmory "+database.name+" "+e.getMessage() );
			return 0;
		}
		
	}
	
	/**
	 * Returns the first HANA database on the same host whose name starts with SYSTEMDB@, in the
	 * order getByHost yields them, or null if there is none.
	 */
	private SRDatabase getSystemDB()
	{
		Collection<SRDatabase> tenantDatabases=manager.databases.getByHost(database.hostID(), false);
	
		for(SRDatabase tenantDB : tenantDatabases)
		{
			if(!tenantDB.isHana() || !tenantDB.name.startsWith("SYSTEMDB@"))
				continue;
			return tenantDB;
		}
		return null;
		
	}
	
	
	/**
	 * Reads up to 1000 current alerts, queues one alert per qualifying row, and measures counts
	 * per rating.
	 */
	private CheckResult dbAlerts()
	{
		GenericTable table;
		int recordCount = 0;
		Map<Integer, Integer> counts = new TreeMap<>();
		table=connector.getData("	SELECT TOP 1000 ALERT_ID,ALERT_DETAILS,ALERT_RATING,ALERT_USERACTION,ALERT_NAME  FROM _SYS_STATISTICS.STATISTICS_CURRENT_ALERTS ");
		if(table.error)
			return failed(table.errorMessage);
		AlertSetting setting = AlertSettings.get(database,225);
		while(table.next()) {
			recordCount++;
			// Counting happens before the filters below, so the totals include rows that are never
			// queued.
			counts.merge(table.getInt("ALERT_RATING"), 1, Integer::sum);
			long aid=table.getLong("ALERT_ID");
			// These alert IDs are counted but never queued.
			if( aid==22L || aid==23L || aid==24L)
				continue;

			byte rating=table.getByte("ALERT_RATING");
			if(rating<1)
				continue;
			String head=table.getString("ALERT_NAME")+" ("+aid+")";
			String body=table.getString("ALERT_DETAILS")+"\n"+table.getString("ALERT_USERACTION");
			// Thresholds are tested from fatal down, and ratings below the warning threshold stay
			// at type 1. With thresholds of 2, 3 and 4, a rating of 3 gives type 3.
			int type=1;
			if(rating>=setting.fatal)
				type=4;
			else if(rating>=setting.critical)
				type=3;
			else if(rating>=setting.warning)
				type=2;
			
			String aheader="Hana alert on "+database.name;
			manager.alerts.creator.queue(database,(byte)type,225,aheader,head,body);
		}
		measure("hana_alerts", "all ratings", recordCount);
		// Ratings 1 to 5 are always measured, as 0 when absent; any other rating appears only in
		// the total.
		for (int rating = 1; rating <= 5; rating++) {
			measure("hana_alerts", "rating " + rating,
					counts.getOrDefault(rating, 0));
		}
		// Hitting the row cap may mean alerts were cut off, so the result is partial rather than
		// success.
		return recordCount >= 1000
				? CheckResult.partial(
						"The current-alert query reached its 1,000-row limit.")
				: CheckResult.success("Read and evaluated " + recordCount +
						" current HANA alert records.");
	}
	
	/**
	 * The first row fills the shared license object and sets checked. The do-while then measures
	 * every row, including the first.
	 */
	private CheckResult licenseCheck()
	{
		GenericTable table;
		table=connector.getData("select * from SYS.M_LICENSES");
		SRDatabaseLicenseHana license = (SRDatabaseLicenseHana)database.license();
	    
		if(!table.error && !table.isEmpty() )
		{

			table.next();
			license.valid=table.getString("VALID").equalsIgnoreCase("TRUE");
			license.permanent=table.getString("PERMANENT").equalsIgnoreCase("TRUE");
			license.expirationDate=table.getString("EXPIRATION_DATE");
			license.hardwareKey=table.getString("HARDWARE_KEY");
			license.startDate=table.getString("START_DATE");
			license.checked=true;

			do {
				// The subject uses the first twelve characters of the event key built from
				// hardware key, start date and expiration date.
				String subject = "license " + ReportFacts.eventKey(
						table.getString("HARDWARE_KEY"),
						table.getString("START_DATE"),
						table.getString("EXPIRATION_DATE")).substring(0, 12);
				String validInput = table.getString("VALID").toUpperCase(java.util.Locale.ROOT);
				String permanentInput = table.getString("PERMANENT").toUpperCase(java.util.Locale.ROOT);
				// Values other than TRUE or FALSE skip the row. Inside a do-while, continue still
				// goes through the table.next() condition, so later rows are processed.
				if (!Set.of("TRUE", "FALSE").contains(validInput) ||
						!Set.of("TRUE", "FALSE").contains(permanentInput)) {
					reportingPartial = true;
					continue;
				}
				boolean valid = validInput.equals("TRUE");
				boolean permanent = permanentInput.equals("TRUE");
				measure("hana_license_valid", subject, valid ? 1 : 0);
				measure("hana_license_permanent", subject, permanent ? 1 : 0);
				// Days to expiry are counted from today in UTC, and the value is written straight
				// to reportingRun, bypassing measure's non-negative check. The expiry may arrive
				// as a SQL date, a timestamp, or a string whose first ten characters are an ISO
				// date; a parse failure only flags the run.
				if (!permanent) {
					try {
						Object rawExpiration = table.getObject("EXPIRATION_DATE");
						java.time.LocalDate date;
						if (rawExpiration instanceof java.sql.Date sqlDate)
							date = sqlDate.toLocalDate();
						else if (rawExpiration instanceof java.sql.Timestamp timestamp)
							date = timestamp.toLocalDateTime().toLocalDate();
						else date = java.time.LocalDate.parse(String.valueOf(rawExpiration).substring(0, 10));
						reportingRun.measure(new CheckMeasurement("hana_license_days", subject,
								java.time.temporal.ChronoUnit.DAYS.between(
										java.time.LocalDate.now(java.time.ZoneOffset.UTC), date)));
					} catch (Exception parseFailure) {
						reportingPartial = true;
					}
				}
			} while (table.next());
			// The summary describes only the first row.
			return CheckResult.success("HANA license is " +
					(license.valid ? "valid" : "invalid") + "; " +
					(license.permanent ? "permanent license."
							: "expiration date " + license.expirationDate + "."));
		}
		// checked is left as it was, so with no earlier successful read the next connected update
		// retries.
		if (table.error) error(table.errorMessage);
		license.error("Cannot read from database");
		return CheckResult.failure(table.error
				? "Cannot read HANA license: " + table.errorMessage
				: "HANA returned no license data.");
				
	}
	
	/**
	 * Evaluates stored data and log percentages against their alert settings, where a type of 0
	 * means no alert. The reported threshold comes from setting.get(type), and the measured
	 * percentage goes into info.
	 */
	private void checkAlerts()
	{
		int pct=database.dataPercentage();
		AlertSetting setting=AlertSettings.get(database,25);
		byte type=setting.getType(pct);
		
		if(type>0) {
			database.createAlert(type, "Data usage is above "+setting.get(type)+"%", (byte) 0, 25).info="Usage:"+pct;
		}

		pct=database.logPercentage();
		setting=AlertSettings.get(database,26);
		type=setting.getType(pct);
		if(type>0) {
			database.createAlert(type, "Log usage is above "+setting.get(type)+"%", (byte) 0, 26).info="Usage:"+pct;
		}

		return;
	}
	
	
	private void saveHistory()
	{
		// Skipped while database.size is below 100, for example before any usage collection has
		// stored a size.
		if(database.size<100)
			return;
		SRQuery query;
		// The 16 placeholders match the 16 values, in column order.
		query=new SRQuery("insert into srs_db_size(tm,sid,hid,dbid,datasize,datafilesize,dataused,logsize,logfilesize,logused,tracesize,tracefilesize,traceused,datetime,day,month) "
				+ " values(?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?)",System.currentTimeMillis(),database.SID,database.hostID(),database.id,database.size,database.dataFileSize,database.used,
				database.logSize,database.logFileSize,database.logUsed,
				database.traceSize,database.traceFileSize,database.traceUsed,
				Utils.sapTimeNow(),Utils.sapTimeDay(),Utils.sapTimeMonth());
		manager.dbStats.queue(query);
	}
	

	
	/**
	 * Always returns false; callers here ignore the value.
	 */
	private boolean error(String txt)
	{
		SRFileLogger.logDaily("HanaMonitor"," ERROR on  "+database.name+" -- "+txt);
		return false;
	}

	
	/**
	 * Field initializers run before the constructor body, so every timer exists before the first
	 * update.
	 */
	private Time timerUsageCheck=new Time();
	private Time timerLicenseCheck=new Time();
	private Time timerMemoryCheck=new Time();
	private Time timerAlertCheck=new Time();
	private Time timerHistory=new Time();


}
