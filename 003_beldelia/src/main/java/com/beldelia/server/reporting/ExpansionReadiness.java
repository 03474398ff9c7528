/*
 * Builds a report's expansion-readiness view by merging checklist snapshots, stored report rows
 * and collection records into one row per entity and source, then regrouping these per system.
 * Rows are keyed "entity:source" and are first created from checklist snapshots. The daily or
 * monthly report and fact tables then add series counts and sample times, and collection records
 * add issue details. Finally each system's sources from the monitoring map are joined with these
 * rows and counted, and a copy of the monitoring map is returned with the totals replaced.
 */
package com.beldelia.server.reporting;

import com.beldelia.server.sap.Instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ExpansionReadiness {
	static Map<String, Object> merge(ReportingService service, ReportScope scope, ReportEvidence.Period period,
			boolean maintenance, Map<String, Object> monitoring) throws Exception {
		// Unboxing requires "currentPeriod" to be present as a Boolean in the monitoring map.
		boolean current = (Boolean) monitoring.get("currentPeriod");
		// The insertion order of this map decides the order in which merged rows reach each
		// system.
		var rows = new LinkedHashMap<String, Map<String, Object>>();
		Set<String> monitoredEntities = new HashSet<>();
		// Report entity ids carry a one-letter prefix; checklist targets use the full type name.
		for (var entity : scope.entities)
			monitoredEntities.add(switch (entity.charAt(0)) {
			case 'd' -> "database";
			case 'h' -> "host";
			case 'i' -> "instance";
			default -> "system";
			} + entity.substring(1));
		// The st06 and saptune sources are skipped here and in the table pass, so they only enter
		// through the monitoring map's own source lists, which are filtered further below.
		for (var snapshot : service.manager.checklist.snapshots(monitoredEntities)) {
			var source = ReportSource.forCheck(snapshot.definition.id);
			if (source == null || source.id().equals("st06") || source.id().equals("saptune")
					|| !service.expansion.owns(snapshot.definition.targetType, snapshot.definition.targetId, source))
				continue;
			var entity = service.expansion.entityFor(snapshot.definition.targetType, snapshot.definition.targetId,
					source);
			// The entity mapped by the expansion may fall outside the report scope even when the
			// check target was monitored.
			if (!scope.entities.contains(entity))
				continue;
			var requested = service.expansion.requested(snapshot.definition.targetType, snapshot.definition.targetId,
					source.id());
			var row = rows.computeIfAbsent(entity + ":" + source.id(),
					ignored -> empty(scope, entity, source.id(), current));
			// In the current period a requested source shows the live snapshot state and an
			// unrequested one shows its policy state. A past period always shows "period_ended".
			var physical = current ? requested
					? snapshot.state
					: service.expansion.policyState(snapshot.definition.targetType, snapshot.definition.targetId, source)
					: "period_ended";
			// Marks a check that was requested but is itself disabled, so it is told apart from a
			// source that policy left unrequested.
			if (requested && physical.equals("disabled"))
				physical = "check_disabled";
			// The first check sets the state, and later checks only replace it with a higher
			// priority. For example, "success" (2) followed by "failed" (8) gives "failed", and a
			// later "never" (3) leaves it unchanged.
			if (!row.containsKey("checks")
					|| priority(physical) > priority(row.get("collectionState").toString()))
				row.put("collectionState", physical);
			row.put("checks", (Integer) row.getOrDefault("checks", 0) + 1);
			// The detail is overwritten for every check, so the last snapshot processed for a
			// source decides the text.
			row.put("collectionDetail", !requested
					? "Reporting is excluded by the effective source, alarm or maintenance policy."
					: switch (snapshot.state) {
						case "disabled" -> "This monitoring check is disabled or unsupported. See Checklist for details.";
						case "failed", "partial", "blocked",
								"overdue" -> "Some collection checks are incomplete. See Checklist for the current technical details.";
						default -> "Collection follows the existing monitoring schedule; this source can contain several checks.";
					});
			// Keeps the earliest future attempt, with 0 meaning none. For example, lastAttemptAt
			// 1000 and an interval of 300000 give 301000, which is stored if it is still ahead of
			// now and below the stored value.
			if (requested && snapshot.lastAttemptAt > 0 && snapshot.state.equals("success")) {
				var next = snapshot.lastAttemptAt + snapshot.definition.expectedIntervalMs();
				var currentNext = (Long) row.get("nextAttemptMs");
				if (next > System.currentTimeMillis() && (currentNext == 0 || next < currentNext))
					row.put("nextAttemptMs", next);
			}
			row.put("lastSuccessMs",
					Math.max((Long) row.getOrDefault("lastSuccessMs", 0L), snapshot.lastSuccessAt));
			row.put("sourceLabel", source.label());
		}
		// One placeholder per scoped entity. The parameters are the period key followed by the
		// entities, in the same order as the query's markers.
		var marks = String.join(",", Collections.nCopies(scope.entities.size(), "?"));
		var params = new ArrayList<Object>(List.of(period.key()));
		params.addAll(scope.entities);
		// Both the summary table and the fact table for the period type are read, so series counts
		// add up across the two.
		for (var table : List.of(period.type().equals("daily") ? "sr_report_daily" : "sr_report_monthly",
				period.type().equals("daily") ? "sr_report_fact_daily" : "sr_report_fact_monthly")) {
			for (var row : service.repository.read(
					"SELECT entity,source,maintenance,COUNT(*) series,MAX(last_ms) last_ms FROM " + table
							+ " WHERE period=? AND entity IN (" + marks
							+ ") GROUP BY entity,source,maintenance",
					params.toArray())) {
				var sourceId = row.get("source").toString();
				var entity = row.get("entity").toString();
				if (sourceId.equals("st06") || sourceId.equals("saptune"))
					continue;
				var item = rows.computeIfAbsent(entity + ":" + sourceId,
						ignored -> empty(scope, entity, sourceId, current));
				item.put("probeObserved", true);
				// When maintenance is not included, rows from maintenance windows add nothing. A
				// source already marked available keeps that value, because its other grouping row
				// may come first.
				if (!maintenance && ((Number) row.get("maintenance")).intValue() != 0) {
					if (!item.get("availability").equals("available"))
						item.put("availability", "maintenance_excluded");
					continue;
				}
				item.put("availability", "available");
				item.put("series", (Long) item.get("series") + ((Number) row.get("series")).longValue());
				item.put("lastSampleMs", Math.max((Long) item.get("lastSampleMs"),
						((Number) row.get("last_ms")).longValue()));
			}
		}
		// The day range is half-open: from the period start up to, but not including, the end.
		var sourceParams = new ArrayList<Object>(List.of(period.start().toString(), period.end().toString()));
		sourceParams.addAll(scope.entities);
		// Records come sorted by last_ms, so the newest failing record newer than the last sample
		// wins the issue text.
		for (var record : service.repository.read(
				"SELECT entity,source,outcome,detail,last_ms FROM sr_report_collection WHERE day>=? AND day<? AND entity IN ("
						+ marks + ") AND outcome IN ('indexing','error','partial','success') ORDER BY last_ms",
				sourceParams.toArray())) {
			// Records for entity and source pairs without a row are ignored.
			var item = rows.get(record.get("entity") + ":" + record.get("source"));
			if (record.get("outcome").equals("success")) {
				if (item != null)
					item.put("probeObserved", true);
			} else if (item != null
					&& ((Number) record.get("last_ms")).longValue() > (Long) item.get("lastSampleMs"))
				item.put("issue", record.get("detail"));
		}
		var adjusted = new LinkedHashMap<>(monitoring);
		var systems = new ArrayList<Map<String, Object>>();
		var eligible = new HashSet<String>();
		var available = new HashSet<String>();
		var probes = ReportProbeAvailability.capture(service, scope);
		for (var system : scope.systems) {
			var systemRows = new ArrayList<Map<String, Object>>();
			for (var source : (List<Map<String, Object>>) monitoring.get("systems")) {
				if (!source.get("id").equals(system.get("id")))
					continue;
				for (var base : (List<Map<String, Object>>) source.get("sources")) {
					// A saptune source is kept only when its instance, parsed from the entity id
					// after its first two characters, exists and is ABAP.
					if (base.get("source").equals("saptune")) {
						Instance instance = service.manager.instances
								.get(Integer.parseInt(base.get("entity").toString().substring(2)));
						if (instance == null || !instance.abap)
							continue;
					}
					// An st06 source is kept only if the instances listed for that number include
					// an ABAP instance that is in the report scope.
					if (base.get("source").equals("st06")) {
						var abapInstance = Integer.parseInt(base.get("entity").toString().substring(2));
						var reportedAbap = service.manager.instances
								.getList(0L, abapInstance, false).stream()
								.anyMatch(instance -> instance.abap
										&& scope.instanceIds.contains(instance.id));
						if (!reportedAbap)
							continue;
					}
					systemRows.add(base);
				}
			}
			var systemEntities = (Collection<String>) system.get("entities");
			for (var row : (Collection<Map<String, Object>>) rows.values())
				if (systemEntities.contains(row.get("entity")))
					systemRows.add(row);
			// Grouped rows that have a "kind" carry nested "sources". Other rows are counted as
			// themselves.
			var grouped = probes.group(systemRows);
			long systemAvailable = 0, systemExpected = 0;
			for (var row : grouped) {
				for (var source : row.get("kind") != null ? (List<Map<String, Object>>) row.get("sources")
						: List.of(row)) {
					var key = source.get("entity") + ":" + source.get("source");
					// The global sets deduplicate by "entity:source", so a source shared by
					// several systems counts once in the totals but once per system in each
					// system's counts.
					if (Boolean.TRUE.equals(source.get("expected"))) {
						eligible.add(key);
						systemExpected++;
					}
					if (source.get("availability").equals("available")) {
						available.add(key);
						systemAvailable++;
					}
				}
			}
			systems.add(Map.of("id", system.get("id"), "name", system.get("name"), "sources", grouped, "available",
					systemAvailable, "total", systemExpected));
		}
		adjusted.put("systems", systems);
		adjusted.put("available", available.size());
		adjusted.put("total", eligible.size());
		adjusted.put("systemsWithData", systems.stream().filter(row -> ((Number) row.get("available")).longValue() > 0)
				.count());
		// A report can be generated as soon as any source has available data.
		adjusted.put("canGenerate", !available.isEmpty());
		return adjusted;
	}

	/**
	 * A higher value is more urgent. Unlisted states such as "success" or "period_ended" rank
	 * lowest at 2.
	 */
	private static int priority(String state) {
		return switch (state) {
		case "running" -> 9;
		case "failed" -> 8;
		case "partial", "overdue" -> 7;
		case "blocked", "unavailable" -> 6;
		case "maintenance", "alarms_disabled" -> 5;
		case "disabled", "check_disabled" -> 4;
		case "never" -> 3;
		default -> 2;
		};
	}

	/**
	 * Starting defaults depend on the period: waiting and unavailable while it is current, no
	 * historical data and ended once it is past.
	 */
	private static Map<String, Object> empty(ReportScope scope, String entity, String sourceId, boolean current) {
		var row = new LinkedHashMap<String, Object>();
		row.put("entity", entity);
		row.put("source", sourceId);
		row.put("label", scope.labels.get(entity));
		var source = ReportSource.find(sourceId);
		row.put("sourceLabel", source == null ? sourceId : source.label());
		row.put("availability", current ? "waiting" : "no_historical_data");
		row.put("series", 0L);
		row.put("lastSampleMs", 0L);
		row.put("collectionState", current ? "unavailable" : "period_ended");
		row.put("nextAttemptMs", 0L);
		row.put("collectionDetail", "");
		row.put("issue", "");
		return row;
	}
}
