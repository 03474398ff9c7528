/*
 * Builds a report evidence map for one daily or monthly period from the repository's aggregate,
 * fact and collection tables, then reshapes it into size-bounded JSON. build reads period
 * aggregates and facts and merges them into one list of metric rows. It annotates each row with
 * its metric definition, mean, coverage and review finding, then adds system summaries, collection
 * outcomes, derived workload ratios, fixed limit statements and, for monthly periods, a daily
 * trend. compact expects a map of that shape and turns it into column lists plus positional rows,
 * capping each section. It refuses output longer than 80,000 characters.
 */
package com.beldelia.server.reporting;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;

public final class ReportEvidence {
	/**
	 * Shared mapper that compact uses to serialize the reshaped evidence.
	 */
	public static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * start is inclusive and end is exclusive; key is the canonical text that the queries match
	 * against the period column.
	 */
	public record Period(String type, String key, LocalDate start, LocalDate end) {
		/**
		 * A daily value spans one day, ending at the next day. A monthly value spans the first of
		 * the month up to the first of the next month. Malformed text fails in LocalDate or
		 * YearMonth parsing, and any other type throws.
		 */
		public static Period parse(String type, String value) {
			if (type.equals("daily")) {
				LocalDate day = LocalDate.parse(value);
				return new Period(type, day.toString(), day, day.plusDays(1));
			}
			if (type.equals("monthly")) {
				YearMonth month = YearMonth.parse(value);
				return new Period(type, month.toString(), month.atDay(1), month.plusMonths(1).atDay(1));
			}
			throw new IllegalArgumentException("Select daily or monthly");
		}

		// Five-minute windows elapsed from the period start until now or the period end, rounded up
		long expectedWindows(long now) {
			// Adding 299,999 before the division rounds up. For example, 600,001 ms elapsed gives
			// 900,000 / 300,000 = 3 windows, and a full UTC day gives 288. If now is before the
			// start, the negative result is clamped to 0.
			long from = start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
			long until = Math.min(now, end.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
			return Math.max(0, (until - from + 299_999) / 300_000);
		}
	}

	/**
	 * The probe availability filter runs on the finished map, so any row or section it removes has
	 * already been computed.
	 */
	public static Map<String, Object> build(ReportingService service, ReportScope scope, Period period,
			boolean includeMaintenance) throws Exception {
		Map<String, Object> evidence = build(service.repository, service.ingestion.status(), scope, period,
				includeMaintenance);
		ReportProbeAvailability.capture(service, scope).filterEvidence(evidence);
		return evidence;
	}

	/**
	 * Takes the repository and ingestion status directly. The public overload supplies them from
	 * the service and adds probe filtering.
	 */
	static Map<String, Object> build(ReportingRepository repository, Map<String, Object> ingestion, ReportScope scope,
			Period period, boolean includeMaintenance) throws Exception {
		// Only periods starting after today (UTC) are rejected. A period that starts today is
		// accepted and is later marked partial.
		if (period.start.isAfter(LocalDate.now(ZoneOffset.UTC)))
			throw new IllegalArgumentException("A future report period cannot be selected");
		// now is read once, so the expected window count and createdAt describe the same instant.
		long now = System.currentTimeMillis();
		long expectedWindows = period.expectedWindows(now);
		String table = period.type.equals("daily") ? "sr_report_daily" : "sr_report_monthly";
		// Uses one placeholder per scope entity. The argument list is the period key followed by
		// the entities, matching the order of the filter text.
		String placeholders = String.join(",", Collections.nCopies(scope.entities.size(), "?"));
		List<Object> arguments = new ArrayList<>();
		arguments.add(period.key);
		arguments.addAll(scope.entities);
		// The same filter and arguments serve both the aggregate and fact queries. Maintenance
		// rows are excluded unless includeMaintenance is set.
		String filter = " WHERE period=? AND entity IN (" + placeholders + ")"
				+ (includeMaintenance ? "" : " AND maintenance=0");
		List<Map<String, Object>> metrics = repository.read(
				"SELECT entity,metric,dimension,maintenance,n,total,minimum,maximum,last_value,last_ms,windows FROM "
						+ table + filter + " ORDER BY entity,metric,dimension",
				arguments.toArray());
		String factTable = period.type.equals("daily") ? "sr_report_fact_daily" : "sr_report_fact_monthly";
		List<Map<String, Object>> facts = repository.read(
				"SELECT entity,metric,dimension,maintenance,period_type,n,total,last_ms FROM " + factTable + filter
						+ " ORDER BY entity,metric,dimension,period_type",
				arguments.toArray());
		// Holds identities (entity, metric, dimension, maintenance) that have a monthly fact; List
		// equality compares these element by element.
		Set<List<Object>> monthlyIdentities = new HashSet<>();
		// For monthly reports, maps each sap.workload identity to the sorted day keys of its daily
		// facts inside the month. These day keys later become that series' sourcePeriods text.
		Map<List<Object>, SortedSet<String>> sapSourcePeriods = new HashMap<>();
		if (period.type.equals("monthly")) {
			List<Object> sapArguments = new ArrayList<>(List.of(period.start.toString(), period.end.toString()));
			sapArguments.addAll(scope.entities);
			for (Map<String, Object> row : repository.read(
					"SELECT entity,metric,dimension,maintenance,period FROM sr_report_fact_daily WHERE source='sap.workload' AND period>=? AND period<? AND entity IN ("
							+ placeholders + ")",
					sapArguments.toArray()))
				sapSourcePeriods
						.computeIfAbsent(List.of(row.get("entity"), row.get("metric"), row.get("dimension"),
								row.get("maintenance")), ignored -> new TreeSet<>())
						.add(row.get("period").toString());
		}
		// First pass over the facts, so the second pass can skip daily facts that a monthly fact
		// for the same identity already covers. This prevents counting a series twice.
		for (Map<String, Object> fact : facts) {
			if (fact.get("period_type").equals("M"))
				monthlyIdentities.add(List.of(fact.get("entity"), fact.get("metric"), fact.get("dimension"),
						fact.get("maintenance")));
		}
		for (Map<String, Object> fact : facts) {
			if (fact.get("period_type").equals("D") && monthlyIdentities
					.contains(List.of(fact.get("entity"), fact.get("metric"), fact.get("dimension"),
							fact.get("maintenance"))))
				continue;
			// Facts carry only a total, so the total stands in for minimum, maximum and last
			// value. This lets assessment and number() treat fact rows like aggregate rows.
			// windows is set to 0, so coverage for facts is 0.
			fact.put("minimum", fact.get("total"));
			fact.put("maximum", fact.get("total"));
			fact.put("last_value", fact.get("total"));
			fact.put("windows", 0);
			ReportMetric metricDefinition = ReportMetric.get(fact.get("metric").toString());
			// Monthly facts are labelled "M:" plus the key, and daily reports label facts "D:"
			// plus the key. Daily facts in a monthly report get the comma-joined day keys, which
			// is an empty string when none were found; deriveWorkload then skips those rows.
			if (metricDefinition.source().equals("sap.workload"))
				fact.put("sourcePeriods", fact.get("period_type").equals("M") ? "M:" + period.key
						: period.type.equals("daily") ? "D:" + period.key
								: String.join(",",
										sapSourcePeriods.getOrDefault(
												List.of(fact.get("entity"), fact.get("metric"), fact.get("dimension"),
														fact.get("maintenance")),
												new TreeSet<>())));
			// Facts are appended to the aggregate rows, so the annotation loop below handles both
			// kinds.
			metrics.add(fact);
		}
		List<Map<String, Object>> findings = new ArrayList<>();
		for (Map<String, Object> row : metrics) {
			ReportMetric definition = ReportMetric.get(row.get("metric").toString());
			row.put("label", definition.label());
			row.put("unit", definition.unit());
			row.put("kind", definition.kind());
			row.put("source", definition.source());
			double observations = number(row, "n");
			// The mean is total divided by at least 1 and rounded to two decimals. For example, a
			// total of 450 over n = 4 gives 112.5. total is then dropped from the row.
			row.put("mean", round(number(row, "total") / Math.max(1, observations)));
			row.remove("total");
			// For period_total and event metrics, periodTotal is taken from last_value, which
			// equals the total for fact rows. The mean is nulled because an average of a running
			// total is not reported.
			if (Set.of("period_total", "event").contains(definition.kind())) {
				row.put("periodTotal", row.get("last_value"));
				row.put("mean", null);
				row.put("summaryType", "Observed period total");
			} else if (Set.of("state", "inventory", "counter_snapshot").contains(definition.kind())) {
				row.put("mean", null);
				row.put("summaryType", "Latest observation");
			}
			// Windows are capped at the expected count, so coverage stays at or below 100. For
			// example, 144 occupied windows of 288 expected gives 50.0. Coverage is then nulled
			// for every source except st06 and saptune.
			row.put("coverage",
					expectedWindows > 0 ? round(100.0 * Math.min(expectedWindows, number(row, "windows")) / expectedWindows)
							: 0.0);
			if (!definition.source().equals("st06") && !definition.source().equals("saptune"))
				row.put("coverage", null);
			// A non-empty message marks the row for review and adds a finding. Finding ids F1, F2,
			// and so on follow the order of metric rows.
			String finding = assessment(definition.id(), number(row, "minimum"), number(row, "maximum"));
			row.put("review", !finding.isEmpty());
			if (!finding.isEmpty()) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("id", "F" + (findings.size() + 1));
				item.put("entity", row.get("entity"));
				item.put("metric", definition.id());
				item.put("dimension", row.get("dimension"));
				item.put("maintenance", row.get("maintenance"));
				item.put("period", period.key);
				item.put("minimum", row.get("minimum"));
				item.put("maximum", row.get("maximum"));
				item.put("last", row.get("last_value"));
				item.put("unit", definition.unit());
				// These identifiers are labelled as observed states; every other finding is
				// labelled a descriptive rule.
				item.put("basis", Set.of("hana_license_valid", "certificate_expired", "rfc_ping_ok", "rfc_logon_ok",
						"trust_test_ok", "database_port_ok", "database_connection_ok", "host_reachable", "fs_writable")
								.contains(definition.id())
										? "Observed state" : "Descriptive review rule; not a configured alarm");
				item.put("message", finding);
				findings.add(item);
			}
		}
		// Collection outcomes use the day range from start (inclusive) to end (exclusive), grouped
		// per entity, source, outcome and maintenance flag.
		List<Object> collectionArguments = new ArrayList<>(List.of(period.start.toString(), period.end.toString()));
		collectionArguments.addAll(scope.entities);
		List<Map<String, Object>> collection = repository.read(
				"SELECT entity,source,outcome,maintenance,COUNT(DISTINCT day) observedDays,SUM(observations) observations,MAX(last_ms) last_ms FROM sr_report_collection WHERE day>=? AND day<? AND entity IN ("
						+ placeholders + ") GROUP BY entity,source,outcome,maintenance",
				collectionArguments.toArray());
		Map<String, Object> evidence = new LinkedHashMap<>();
		evidence.put("schema", "beldelia.management.v2");
		evidence.put("createdAt", Instant.ofEpochMilli(now).toString());
		evidence.put("type", period.type);
		evidence.put("period", period.key);
		evidence.put("timezone", "UTC");
		evidence.put("landscape", scope.landscape);
		// partialPeriod is true while today (UTC) is still before the exclusive end, that is,
		// while the period is still running.
		evidence.put("partialPeriod", LocalDate.now(ZoneOffset.UTC).isBefore(period.end));
		evidence.put("includeMaintenance", includeMaintenance);
		evidence.put("expectedFiveMinuteWindows", expectedWindows);
		List<Map<String, Object>> systems = new ArrayList<>();
		// Each system map is copied and given counts of its metric rows and review rows. It also
		// lists the member entities that produced no row at all.
		for (Map<String, Object> system : scope.systems) {
			Map<String, Object> item = new LinkedHashMap<>(system);
			Collection<?> identities = (Collection<?>) system.get("entities");
			List<Map<String, Object>> observed = metrics.stream().filter(row -> identities.contains(row.get("entity")))
					.toList();
			item.put("observedSeries", observed.size());
			item.put("reviewSeries", observed.stream().filter(row -> Boolean.TRUE.equals(row.get("review"))).count());
			item.put("unobservedEntities",
					identities.stream().filter(identity -> observed.stream().noneMatch(row -> row.get("entity").equals(identity)))
							.toList());
			systems.add(item);
		}
		evidence.put("systems", systems);
		evidence.put("entities", scope.labels);
		evidence.put("metrics", metrics);
		evidence.put("findings", findings);
		evidence.put("collection", collection);
		evidence.put("ingestion", ingestion);
		// Runs after annotation because deriveWorkload reads the source and last_value that the
		// loop above set.
		evidence.put("derived", deriveWorkload(metrics));
		// Writer loss is filtered only by day, not by scope entity.
		evidence.put("applicationWriterLoss", repository.read(
				"SELECT day,SUM(dropped) dropped FROM sr_report_writer_loss WHERE day>=? AND day<? GROUP BY day",
				period.start.toString(), period.end.toString()));
		evidence.put("limits", List.of("Assess only measured areas. A successful collection does not mean a healthy system; missing sources are not assessed.",
				"Version/patch correctness, compatibility, commercial license compliance, backups, replication and workload sizing are not assessed.",
				"Event totals count only collected records. Period totals replace cumulative snapshots; SAP source periods may differ from UTC boundaries. Null means/coverage are not zero.",
				"Source-period totals use the source SAP calendar, whose timezone is not independently verified; other observation buckets use UTC.",
				"User counts describe the collector's validity-filtered selection, not every account or licensed user. Inactivity uses a descriptive 90-day threshold.",
				"Job/error/audit/change history describes committed local records. Collection gaps, configured audit filters and collector windows can exclude source events.",
				"HANA physical host/storage observations may repeat across databases or tenants. Do not sum shared capacity. Visibility depends on the database user's permissions.",
				"OS support days use the application's local lifecycle catalogue and require vendor verification. Technical HANA license flags are not commercial compliance.",
				"Open modifiability and privileged accounts require system-role and authorization context before calling them a risk; no system role is inferred.",
				"Latest inventory/resource rows are last observed within the period, not proof they still exist today. See last observation timestamps.",
				"States, inventory and counters are snapshots; latest is not a period average. Backlogs and rolling-window summary rows are not monthly incident counts.",
				"New sources retain their configured cadence; their coverage comes from collection outcomes, not a five-minute sampling assumption.",
				"Coverage is occupied five-minute windows divided by elapsed report windows, not uptime or proof of continuous sampling.",
				"Means are sample-weighted. Buffer ratios are means of SAP-reported ratios, not a request-weighted period hit ratio.",
				"Counter snapshots may reset; never sum them into period event totals. Min/max are observed extrema, not continuous peaks.",
				"CCMS native capacity units are unverified; do not convert to bytes or infer hardware sizing.",
				"CCMS timestamps represent successful retrieval; source measurement freshness is not independently verified.",
				"Application writer loss counts cover all monitored systems, not necessarily this report scope. Dropped samples can bias observed statistics.",
				"Review thresholds are pilot heuristics: CPU >=85%, utilization >=90%, buffer hit ratio <95%; these do not replace configured alarms.",
				"A host shared by several systems appears once. Current identity membership determines report scope."));
		// Stays empty for daily reports. Monthly reports combine daily aggregates of the listed
		// percentage metrics, with the mean computed in SQL, and daily fact totals of the listed
		// count metrics.
		List<Map<String, Object>> trend = List.of();
		if (period.type.equals("monthly")) {
			List<Object> trendArguments = new ArrayList<>(List.of(period.start.toString(), period.end.toString()));
			trendArguments.addAll(scope.entities);
			trend = repository.read("SELECT period,entity,metric,dimension,maintenance,n samples,total/n mean,minimum,maximum FROM sr_report_daily WHERE period>=? AND period<? AND entity IN ("
					+ placeholders + ")"
					+ " AND metric IN ('cpu','disk_used_pct','buffer_hit_pct','extended_used_pct','host_cpu_pct','host_memory_used_pct','fs_used_pct','hana_cpu_pct','hana_disk_used_pct','wp_used_pct')"
					+ (includeMaintenance ? "" : " AND maintenance=0") + " ORDER BY period,entity,metric,dimension,maintenance",
					trendArguments.toArray());
			trend.addAll(repository.read("SELECT period,entity,metric,dimension,maintenance,total periodTotal FROM sr_report_fact_daily WHERE period>=? AND period<? AND entity IN ("
					+ placeholders + ")"
					+ " AND metric IN ('dump_count','job_finished','job_cancelled','update_errors','mail_errors','workload_steps','workload_response','audit_events','authorization_changes')"
					+ (includeMaintenance ? "" : " AND maintenance=0") + " ORDER BY period,entity,metric,dimension,maintenance",
					trendArguments.toArray()));
		}
		evidence.put("trend", trend);
		return evidence;
	}

	/**
	 * Rewrites each section as a column list plus positional rows. Metrics are capped at 160,
	 * trend rows at 180, and derived rows and findings at 40 each. Each section reports an omitted
	 * count, except collection rows, which are kept in full.
	 */
	public static String compact(Map<String, Object> evidence) throws Exception {
		Map<String, Object> out = new LinkedHashMap<>(evidence);
		List<Map<String, Object>> metrics = (List<Map<String, Object>>) evidence.get("metrics");
		List<Map<String, Object>> sortedMetrics = new ArrayList<>(metrics);
		// The reversed boolean comparator puts review rows first, since false sorts before true.
		// Rows are then ordered by entity and metric.
		sortedMetrics.sort(Comparator.comparing((Map<String, Object> row) -> Boolean.TRUE.equals(row.get("review")))
				.reversed().thenComparing(row -> row.get("entity").toString())
				.thenComparing(row -> row.get("metric").toString()));
		// LinkedHashMap keeps the entity order of the sorted rows, so entities with review rows
		// are visited first.
		Map<String, ArrayDeque<Map<String, Object>>> byEntity = new LinkedHashMap<>();
		for (Map<String, Object> row : sortedMetrics)
			byEntity.computeIfAbsent(row.get("entity").toString(), ignored -> new ArrayDeque<>()).add(row);
		List<List<Object>> compactMetrics = new ArrayList<>();
		boolean added = true;
		// Takes rows round-robin, one per entity per pass, so one busy entity cannot fill the cap.
		// For example, with entity A holding 200 rows and B holding 3, the first three passes take
		// 6 rows and A alone supplies the rest: 157 from A and 3 from B.
		while (added && compactMetrics.size() < 160) {
			added = false;
			for (ArrayDeque<Map<String, Object>> queue : byEntity.values()) {
				Map<String, Object> row = queue.poll();
				if (row == null)
					continue;
				added = true;
				// Values are positional and must stay aligned with metricColumns. For fact rows,
				// the last value column holds the period total.
				compactMetrics.add(Arrays.asList(row.get("entity"), row.get("metric"), row.get("dimension"),
						row.get("maintenance"), row.get("n"), row.get("mean"), round(number(row, "minimum")),
						round(number(row, "maximum")), round(number(row, "last_value")), row.get("coverage"),
						row.get("last_ms")));
				// This break stops the inner pass at exactly 160; the outer condition then ends
				// the loop.
				if (compactMetrics.size() == 160)
					break;
			}
		}
		out.put("metricColumns", List.of("entity", "metric", "dimension", "maintenance", "samplesOrFacts", "mean",
				"observedMin", "observedMax", "lastOrPeriodTotal", "windowCoveragePct", "lastObservedMs"));
		out.put("metrics", compactMetrics);
		Set<String> includedMetrics = new HashSet<>();
		for (List<Object> row : compactMetrics)
			includedMetrics.add(row.get(1).toString());
		// Overwritten below once trend metrics are added, so the final definitions cover both
		// metric and trend rows.
		out.put("metricDefinitions", ReportMetric.ALL.stream().filter(metric -> includedMetrics.contains(metric.id()))
				.map(ReportMetric::json).toList());
		out.put("omittedMetricRows", Math.max(0, metrics.size() - compactMetrics.size()));
		List<Map<String, Object>> trend = (List<Map<String, Object>>) evidence.get("trend");
		// Keeps whole series only, so a kept series is never cut off partway.
		List<Map<String, Object>> exactTrend = boundedTrend(trend);
		out.put("trendColumns", List.of("period", "entity", "metric", "dimension", "maintenance", "samples", "mean",
				"minimum", "maximum", "periodTotal"));
		out.put("trend", exactTrend.stream().map(row -> Arrays.asList(row.get("period"), row.get("entity"),
				row.get("metric"), row.get("dimension"), row.get("maintenance"), row.get("samples"), row.get("mean"),
				row.get("minimum"), row.get("maximum"), row.get("periodTotal"))).toList());
		out.put("omittedTrendRows", Math.max(0, trend.size() - exactTrend.size()));
		for (Map<String, Object> row : exactTrend)
			includedMetrics.add(row.get("metric").toString());
		out.put("metricDefinitions", ReportMetric.ALL.stream().filter(metric -> includedMetrics.contains(metric.id()))
				.map(ReportMetric::json).toList());
		List<Map<String, Object>> derived = (List<Map<String, Object>>) evidence.getOrDefault("derived", List.of());
		out.put("derived", derived.stream().limit(40).toList());
		out.put("omittedDerivedRows", Math.max(0, derived.size() - 40));
		List<Map<String, Object>> findings = (List<Map<String, Object>>) evidence.get("findings");
		Map<String, Integer> messageIndexes = new LinkedHashMap<>();
		List<List<Object>> findingRows = new ArrayList<>();
		// Only the first 40 findings are kept. Repeated messages are stored once in
		// findingMessages and referenced by their first-seen index: if findings 1 and 3 share a
		// message, both get index 0.
		for (Map<String, Object> finding : findings.stream().limit(40).toList()) {
			int index = messageIndexes.computeIfAbsent(finding.get("message").toString(),
					ignored -> messageIndexes.size());
			findingRows.add(Arrays.asList(finding.get("id"), finding.get("entity"), finding.get("metric"),
					finding.get("dimension"), finding.get("maintenance"), finding.get("minimum"),
					finding.get("maximum"), finding.get("last"), finding.get("unit"), finding.get("basis"), index));
		}
		out.put("findingColumns", List.of("id", "entity", "metric", "dimension", "maintenance", "minimum", "maximum",
				"last", "unit", "basis", "messageIndex"));
		out.put("findingMessages", new ArrayList<>(messageIndexes.keySet()));
		out.put("findings", findingRows);
		out.put("omittedFindings", Math.max(0, findings.size() - 40));
		List<Map<String, Object>> collection = (List<Map<String, Object>>) evidence.get("collection");
		out.put("collectionColumns", List.of("entity", "source", "outcome", "maintenance", "recordedOutcomes",
				"observedDays", "lastObservedMs"));
		out.put("collection", collection.stream().map(row -> Arrays.asList(row.get("entity"), row.get("source"),
				row.get("outcome"), row.get("maintenance"), row.get("observations"), row.get("observedDays"),
				row.get("last_ms"))).toList());
		String json = JSON.writeValueAsString(out);
		// The limit is measured in Java characters of the serialized JSON, after every cap has
		// been applied.
		if (json.length() > 80_000)
			throw new IllegalArgumentException("Evidence exceeds the report input limit. Generate a single-system report.");
		return json;
	}

	/**
	 * Casts to Number, so a missing or non-numeric value throws instead of defaulting to 0.
	 */
	public static double number(Map<String, Object> row, String name) {
		return ((Number) row.get(name)).doubleValue();
	}

	/**
	 * Checks run in order and the first match wins. Both >= bounds are inclusive: a maximum of
	 * exactly 85 on cpu is flagged. An empty string means no finding.
	 */
	private static String assessment(String metric, double minimum, double maximum) {
		if (metric.equals("buffer_hit_pct") && minimum < 95)
			return "A sampled buffer hit ratio was below the pilot review threshold; review buffer behavior and workload.";
		if (Set.of("cpu", "host_cpu_pct", "hana_cpu_pct").contains(metric) && maximum >= 85)
			return "Elevated CPU was observed; check its duration and workload before a capacity decision.";
		if (metric.endsWith("used_pct") && maximum >= 90)
			return "High resource utilization was observed; review headroom and growth.";
		if (Set.of("hana_license_valid", "rfc_ping_ok", "rfc_logon_ok", "trust_test_ok", "database_port_ok",
				"database_connection_ok", "host_reachable", "fs_writable").contains(metric) && minimum == 0)
			return "At least one observed check returned a negative state; review the latest state and collection times.";
		if (Set.of("certificate_days", "hana_license_days").contains(metric) && minimum <= 30)
			return "An observed expiry is within 30 days or has passed; check the current record and renewal arrangements.";
		if (metric.equals("certificate_expired") && maximum > 0)
			return "Expired certificates were returned; confirm which services use them and arrange renewal.";
		if (Set.of("wp_stopped", "sap_process_problem", "icm_inactive", "lock_aged_count").contains(metric) && maximum > 0)
			return "An operational exception was observed; review affected services and persistence before assessing business impact.";
		if (Set.of("job_cancelled", "dump_count", "update_errors", "mail_errors", "task_errors").contains(metric)
				&& maximum > 0)
			return "Collected records include failures; review recurrence and business impact. Counts cover observed records only.";
		return "";
	}

	/**
	 * Groups sap.workload rows by entity, dimension, maintenance and sourcePeriods, so time totals
	 * are divided only by step totals from the same source periods. For example, workload_response
	 * 12,000 over 4,000 steps gives 3.0 ms per step.
	 */
	private static List<Map<String, Object>> deriveWorkload(List<Map<String, Object>> metrics) {
		Map<List<Object>, Map<String, Double>> grouped = new LinkedHashMap<>();
		for (Map<String, Object> row : metrics) {
			if (!row.get("source").equals("sap.workload") || String.valueOf(row.getOrDefault("sourcePeriods", "")).isBlank())
				continue;
			grouped.computeIfAbsent(
					List.of(row.get("entity"), row.get("dimension"), row.get("maintenance"), row.get("sourcePeriods")),
					ignored -> new HashMap<>())
					.put(row.get("metric").toString(), number(row, "last_value"));
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map.Entry<List<Object>, Map<String, Double>> entry : grouped.entrySet()) {
			Map<String, Double> values = entry.getValue();
			double steps = values.getOrDefault("workload_steps", 0d);
			// Groups without a positive step count are skipped, which also avoids division by
			// zero.
			if (steps <= 0)
				continue;
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("entity", entry.getKey().get(0));
			row.put("dimension", entry.getKey().get(1));
			row.put("maintenance", entry.getKey().get(2));
			row.put("steps", steps);
			for (String metric : List.of("workload_response", "workload_processing", "workload_cpu")) {
				if (values.containsKey(metric))
					row.put(metric + "_ms_per_step", round(values.get(metric) / steps));
			}
			// Four entries means only entity, dimension, maintenance and steps were set, with no
			// time metric, so there is no ratio to report.
			if (row.size() <= 4)
				continue;
			row.put("sourcePeriods", entry.getKey().get(3));
			row.put("basis", "matching source-period total time / total steps; not mean of means");
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Groups rows by series in first-seen order and adds a whole group only if the total stays at
	 * or below 180. A group that does not fit is skipped, but a later smaller one can still fit:
	 * at 170 rows, a group of 20 is skipped and a group of 10 brings the total to 180.
	 */
	private static List<Map<String, Object>> boundedTrend(List<Map<String, Object>> rows) {
		Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
		for (Map<String, Object> row : rows)
			groups.computeIfAbsent(
					List.of(row.get("entity"), row.get("metric"), row.get("dimension"), row.get("maintenance")),
					ignored -> new ArrayList<>())
					.add(row);
		List<Map<String, Object>> exact = new ArrayList<>();
		for (List<Map<String, Object>> group : groups.values()) {
			if (group.size() + exact.size() <= 180)
				exact.addAll(group);
		}
		return exact;
	}

	/**
	 * Rounds to two decimals via rint on the scaled value. For example, 12.3456 becomes 1234.56,
	 * then 1235, then 12.35.
	 */
	private static double round(double value) {
		return Math.rint(value * 100.0) / 100.0;
	}
}
