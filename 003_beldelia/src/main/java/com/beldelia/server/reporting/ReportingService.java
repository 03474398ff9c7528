/*
 * Decides, for each SAP instance and reporting source, whether metric collection is allowed, using
 * the effective collection policy, alert settings and maintenance flags. It then turns ST06 (CCMS
 * host) and SAPTune RFC results into ReportObservation records and offers them to the ingestion
 * service. Host-level st06 metrics are read by only one owning ABAP instance per host. Status
 * records such as errors and skips are throttled per instance, source and status. tick() is meant
 * to be called repeatedly, and close() shuts down the history, jobs and ingestion components once.
 */
package com.beldelia.server.reporting;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.ccms.ST06MonitorItem;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReportingService implements AutoCloseable
	{
	public final Manager manager;
	public final CollectionPolicyService policies;
	public final CcmsHostMapping ccmsMappings;
	public final ReportingRepository repository;
	public final ReportingIngestionService ingestion;
	public final ReportJobs jobs;
	public final ReportExpansion expansion;
	private final ReportingHistoryReader history;
	/**
	 * Maps "instanceId:source:status" to the time in milliseconds of the last state record sent
	 * for that key; tick() drops entries older than an hour.
	 */
	private final ConcurrentHashMap<String, Long> stateThrottle = new ConcurrentHashMap<>();
	/**
	 * Once set, collection, ownership and state paths return early, and close() does its work only
	 * the first time.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	/**
	 * Earliest time at which tick() does work again; each run moves it 60 seconds ahead.
	 */
	private long nextTick;

	public ReportingService(Manager manager)throws Exception
		{
		this.manager = manager;
		policies = new CollectionPolicyService(manager.database);
		ccmsMappings = new CcmsHostMapping(manager.database);
		repository = new ReportingRepository(Path.of("data", "reporting.db"));
		ingestion = new ReportingIngestionService(repository);
		expansion = new ReportExpansion(this);
		history = new ReportingHistoryReader(this);
		// If ReportJobs cannot be built, the history reader and ingestion service created above
		// are closed before the exception is rethrown.
		try
			{
			jobs = new ReportJobs(this, Path.of("data", "management-reports"));
			}
		catch (Exception e)
			{
			history.close();
			ingestion.close();
			throw e;
			}
		// Registered only after every component exists; close() clears it by passing null.
		manager.checklist.observer(expansion::completed);
		}

	/**
	 * Any one of the global flag, a positive host counter or a positive system counter puts the
	 * instance in maintenance.
	 */
	public boolean maintenance(Instance instance)
		{
		return Data.maintenance
				|| instance.host().maintenance > 0
				|| instance.system().maintenance > 0;
		}

	private boolean alarms(Instance instance, ReportMetric metric)
		{
		// Alarm 67 is looked up on the system settings rather than the host or instance settings.
		if (metric.alarm() == 67)
			return !AlertSettings.get(instance.system(), metric.alarm()).allIgnored();
		if (metric.source().equals("st06"))
			{
			// The cpu metric counts as alarmed if any of host alerts 10, 43 or 31 is not entirely
			// ignored.
			if (metric.id().equals("cpu"))
				return !AlertSettings.get(instance.host(), 10).allIgnored()
						|| !AlertSettings.get(instance.host(), 43).allIgnored()
						|| !AlertSettings.get(instance.host(), 31).allIgnored();
			return !AlertSettings.get(instance.host(), metric.alarm()).allIgnored();
			}
		return !AlertSettings.get(instance, metric.alarm()).allIgnored();
		}

	/**
	 * True as soon as one metric of the source passes its policy, given that metric's alarm state
	 * and the instance's maintenance state.
	 */
	public boolean requested(Instance instance, String source)
		{
		if (closed.get() || instance.host() == null || instance.system() == null) return false;
		for (ReportMetric metric : ReportMetric.ALL)
			if (metric.source().equals(source)
					&& policies.resolve(instance, metric).allows(alarms(instance, metric),
					maintenance(instance)))
				return true;
		return false;
		}

	/**
	 * Checks run in a fixed order, so the first failing one names the reason: missing data, no
	 * enabled metric, policy exclusion, RFC not available for reporting, and then another instance
	 * owning st06; only when all pass does the RFC controller supply the timing.
	 */
	public ReportReadiness.Timing collectionTiming(Instance instance, String source, long since)
		{
		if (closed.get() || instance == null || instance.host() == null || instance.system() == null)
			return new ReportReadiness.Timing("unavailable", 0);
		boolean enabled = ReportMetric.ALL.stream().filter(metric -> metric.source().equals(source))
				.anyMatch(metric -> policies.resolve(instance, metric).enabled());
		if (!enabled) return new ReportReadiness.Timing("disabled", 0);
		if (!requested(instance, source))
			{
			// Reports "maintenance" only when the instance is in maintenance and some enabled
			// metric, whose policy has no inMaintenance setting, would be collected because of its
			// alarms or whenDisabled; otherwise the cause is the alarm settings.
			boolean maintenance = maintenance(instance) && ReportMetric.ALL.stream()
					.filter(metric -> metric.source().equals(source)).anyMatch(metric ->
					{
					CollectionPolicyService.Effective policy = policies.resolve(instance, metric);
					return policy.enabled() && !policy.inMaintenance()
							&& (alarms(instance, metric) || policy.whenDisabled());
					});
			return new ReportReadiness.Timing(maintenance ? "maintenance" : "alarms_disabled", 0);
			}
		if (instance.rfcController() == null || !instance.rfcController().reportingAvailable())
			return new ReportReadiness.Timing("unavailable", 0);
		if (source.equals("st06") && !st06Owner(instance))
			return new ReportReadiness.Timing("shared_host", 0);
		return instance.rfcController().reportingTiming(source, since);
		}

	/**
	 * An instance owns st06 if it owns at least one st06 metric.
	 */
	public boolean st06Owner(Instance instance)
		{
		for (ReportMetric metric : ReportMetric.ALL)
			if (metric.source().equals("st06") && st06MetricOwner(instance, metric)) return true;
		return false;
		}

	/** Only one ABAP instance per host reads a host metric; another eligible one with a lower id wins. */
	private boolean st06MetricOwner(Instance instance, ReportMetric metric)
		{
		if (closed.get()) return false;
		if (!policies.resolve(instance, metric).allows(alarms(instance, metric),
				maintenance(instance)))
			return false;
		// If this instance's own CCMS lacks the metric, any other eligible instance beats it
		// whatever its id.
		boolean local = instance.rfcController() != null
				&& instance.rfcController().ccms().hasReportingMetric(metric.id());
		// Example: instances 5 and 7 on one host both have the metric and pass policy; 7 finds 5
		// with a lower id and yields, while 5 finds 7 with a higher id and keeps ownership. If 5
		// lacked the metric locally, 5 would yield to 7, and 7 would not count 5 because 5 fails
		// hasReportingMetric, so 7 owns.
		for (Instance other : manager.instances.getList(0, instance.hostID(), false))
			if (other.id != instance.id && (other.id < instance.id || !local)
					&& other.abap && other.rfcController() != null
					&& other.rfcController().reportingAvailable()
					&& other.rfcController().ccms().hasReportingMetric(metric.id())
					&& policies.resolve(other, metric).allows(alarms(other, metric),
					maintenance(other)))
				return false;
		return true;
		}

	/**
	 * Any exception during the ownership check is treated as not owning.
	 */
	public boolean readST06(Instance instance)
		{
		try { return st06Owner(instance); } catch (Exception ignored) { return false; }
		}

	public boolean readST06Item(Instance instance, ST06MonitorItem item)
		{
		try
			{
			// An empty id means the monitor group maps to no reporting metric.
			String metricId = ReportMetric.st06(item.groupName);
			return !metricId.isEmpty() && instance.rfcController().ccms().reportingMatches(item)
					&& st06MetricOwner(instance, ReportMetric.get(metricId));
			}
		catch (Exception ignored) { return false; }
		}

	public static boolean sameHost(String host, String other)
		{
		return CcmsHostMapping.sameHost(host, other);
		}

	/**
	 * Policy is checked again for each point. Host metrics are keyed "h:" plus the host id with
	 * SID and instance id set to 0, while others are keyed "i:" plus the instance id; the object
	 * text is cut to 160 characters.
	 */
	private void point(Instance instance, String metricId, String object, double value, long time)
		{
		if (closed.get()) return;
		ReportMetric metric = ReportMetric.get(metricId);
		boolean maintenance = maintenance(instance);
		if (!policies.resolve(instance, metric).allows(alarms(instance, metric),
				maintenance)) return;
		boolean host = metric.source().equals("st06");
		ingestion.offer(new ReportObservation(metric.source(),
				(host ? "h:" : "i:") + (host ? instance.hostID() : instance.id),
				host ? 0 : instance.SID, instance.hostID(), host ? 0 : instance.id,
				metricId, shortText(object, 160), value, time, maintenance, "ok", ""));
		}

	public void st06(Instance instance, ST06MonitorItem item, SAPRFCFunction function)
		{
		try
			{
			String metricId = ReportMetric.st06(item.groupName);
			if (metricId.isEmpty()
					|| !st06MetricOwner(instance, ReportMetric.get(metricId)))
				return;
			if (!instance.rfcController().ccms().reportingMatches(item)) return;
			String type = function.get("RETURN.TYPE");
			// An RFC return type of E or A, or a minimum above the maximum, becomes an error state
			// instead of a point.
			if (type.equals("E") || type.equals("A") || item.min > item.max)
				{
				state(instance, "st06", "error", "CCMS returned invalid or failed values");
				return;
				}
			String current = function.get("CURRENT_VALUE.LASTPERVAL");
			if (current.isBlank())
				{
				state(instance, "st06", "unsupported", "CCMS current value is absent");
				return;
				}
			// Only disk_ metrics keep the object name, so each disk gets its own series and every
			// other metric has one series per host.
			point(instance, metricId, metricId.startsWith("disk_") ? item.objectName : "",
					Double.parseDouble(current.trim()), System.currentTimeMillis());
			}
		catch (Exception ignored)
			{ state(instance, "st06", "error", "CCMS reporting value could not be normalized"); }
		}

	public void sapTune(Instance instance, SAPRFCFunction function)
		{
		try
			{
			if (!requested(instance, "saptune")) return;
			long time = System.currentTimeMillis();
			JCoTable table = function.table("BUFFER_STATISTIC");
			if (table == null)
				{
				state(instance, "saptune", "unsupported", "Buffer statistics are unavailable");
				return;
				}
			// A bad row records a "partial" state and the loop moves on to the next buffer.
			for (int i = 0; i < table.getNumRows(); i++)
				{
				table.setRow(i);
				String name = table.getString("NAME");
				try
					{
					double request = table.getDouble("REQUEST");
					// A hit ratio is written only when the buffer had requests.
					if (request > 0) point(instance, "buffer_hit_pct", name,
							table.getDouble("HITRATIO"), time);
					point(instance, "buffer_requests", name, request, time);
					point(instance, "buffer_hits", name, table.getDouble("HIT"), time);
					// Swaps are the sum of SWAP and SWAP_FRAME.
					point(instance, "buffer_swaps", name, table.getDouble("SWAP")
							+ table.getDouble("SWAP_FRAME"), time);
					double available = table.getDouble("AVAIL_SIZE");
					// Example: USED_SPACE 300 with AVAIL_SIZE 1200 gives 25.0.
					if (available > 0) point(instance, "buffer_used_pct", name,
							100d * table.getDouble("USED_SPACE") / available, time);
					}
				catch (Exception ignored)
					{ state(instance, "saptune", "partial", "Some buffer fields are missing or invalid"); }
				}
			// Each memory ratio is read on its own, so one missing field only records "partial"
			// and does not stop the others.
			ratio(instance, function, "paging_used_pct", "PAGING_AREA.CURR_USED",
					"PAGING_AREA.AREA_SIZE", time);
			ratio(instance, function, "roll_used_pct", "ROLL_AREA.CURR_USED",
					"ROLL_AREA.AREA_SIZE", time);
			ratio(instance, function, "heap_used_pct", "HEAP_MEMORY_USAGE.USED",
					"HEAP_MEMORY_USAGE.TOTAL", time);
			ratio(instance, function, "extended_used_pct",
					"EXTENDED_MEMORY_USAGE.ALLOCATED", "EXTENDED_MEMORY_USAGE.TOTAL", time);
			ratio(instance, function, "extended_global_used_pct", "EX_GLOB_MEM_USAGE.USED",
					"EX_GLOB_MEM_USAGE.TOTAL", time);
			}
		catch (Exception ignored)
			{ state(instance, "saptune", "error", "SAPTune reporting values could not be normalized"); }
		}

	private void ratio(Instance instance, SAPRFCFunction function, String metricId,
			String usedName, String totalName, long time)
		{
		try
			{
			String used = function.get(usedName);
			String total = function.get(totalName);
			// Blank fields are skipped without a state record, and a total of zero or less
			// produces no point.
			if (used.isBlank() || total.isBlank()) return;
			double size = Double.parseDouble(total.trim());
			if (size > 0) point(instance, metricId, "",
					100d * Double.parseDouble(used.trim()) / size, time);
			}
		catch (Exception ignored)
			{ state(instance, "saptune", "partial", "Some memory fields are missing or invalid"); }
		}

	public void state(Instance instance, String source, String status, String message)
		{
		try
			{
			if (closed.get()) return;
			// State is recorded only when at least one metric of the source is enabled by policy.
			if (!ReportMetric.ALL.stream().filter(metric -> metric.source().equals(source))
					.anyMatch(metric -> policies.resolve(instance, metric).enabled())) return;
			long now = System.currentTimeMillis();
			// at most one state record per instance, source and status each minute
			String key = instance.id + ":" + source + ":" + status;
			// Example: a record was sent at t=0; a call at 30 s returns, and a call at 61 s sends
			// only if replace still finds the old time, so two threads racing past the minute mark
			// cannot both send.
			Long previous = stateThrottle.putIfAbsent(key, now);
			if (previous != null && (now - previous < 60_000
					|| !stateThrottle.replace(key, previous, now))) return;
			boolean host = source.equals("st06");
			// st06 states belong to the host, saptune states belong to the instance, and any other
			// source is resolved through the expansion service; a blank entity drops the record.
			String entity = host ? "h:" + instance.hostID()
					: source.equals("saptune") ? "i:" + instance.id
							: expansion.entityFor("instance", instance.id,
							ReportSource.find(source));
			if (entity.isBlank()) return;
			ingestion.offer(new ReportObservation(source, entity, host ? 0 : instance.SID,
					instance.hostID(), host ? 0 : instance.id, "", "", 0, now,
					maintenance(instance), status, shortText(message, 240)));
			}
		catch (Exception ignored) { }
		}

	/**
	 * Does nothing until nextTick is reached, so its work runs at most once a minute however often
	 * it is called.
	 */
	public void tick()
		{
		long now = System.currentTimeMillis();
		if (now < nextTick || closed.get()) return;
		nextTick = now + 60_000;
		manager.checklist.expireRuns();
		history.tick();
		// Removes throttle keys not updated for over an hour so the map does not keep keys for
		// inactive combinations.
		stateThrottle.entrySet().removeIf(entry -> now - entry.getValue() > 3_600_000);
		for (Instance instance : manager.instances.getList(0, 0, false))
			{
			if (!instance.abap) continue;
			// For each ABAP instance and both sources, a policy exclusion or a missing RFC
			// connection is recorded as a state, limited by the same per-minute throttle.
			for (String source : List.of("st06", "saptune"))
				if (!requested(instance, source))
					state(instance, source,
							maintenance(instance) ? "maintenance_skip" : "policy_skip",
							"Reporting collection excluded by effective policy");
				else if (instance.rfcController() == null || !instance.rfcController().reportingAvailable())
					state(instance, source, "unavailable",
							"RFC is disconnected, disabled, or monitoring is stopped");
			}
		}

	/**
	 * Returns "" for null and otherwise keeps at most the first length characters; a 300-character
	 * message with length 240 keeps 240.
	 */
	static String shortText(String value, int length)
		{
		return value == null ? "" : value.substring(0, Math.min(length, value.length()));
		}

	@Override public void close()
		{
		// compareAndSet lets only the first caller close; the checklist observer is removed first,
		// then history, jobs and ingestion are closed in that order.
		if (closed.compareAndSet(false, true))
			{
			manager.checklist.observer(null);
			history.close();
			jobs.close();
			ingestion.close();
			}
		}
	}
