/*
 * Builds the readiness summary used before a report is generated: for each host and instance,
 * whether data exists for the period and what collection is doing. The public build works out live
 * collection timings only while the period is still running. It then calls the package-private
 * build, which reads period samples and recent collection issues from the repository and groups
 * the rows per system. ExpansionReadiness.merge then receives that result. Both builds share
 * current, which rejects periods that start after now. Host rows use st06 timing and instance rows
 * use saptune.
 */
package com.beldelia.server.reporting;

import com.beldelia.server.sap.Instance;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Derives deterministic readiness states from collection state and committed results. */
public final class ReportReadiness {
    /**
     * A collection state, the next attempt time in epoch milliseconds, and a detail that defaults
     * to empty.
     */
    public record Timing(String state, long nextAttemptMs, String detail) {
        public Timing(String state, long nextAttemptMs) { this(state, nextAttemptMs, ""); }
        /**
         * No previous start means an attempt is due now; otherwise it falls one millisecond past
         * the interval and never before now. For example, lastStart 1,000, interval 500 and now
         * 1,200 give max(1,200, 1,501) = 1,501.
         */
        public static long next(long lastStart, long interval, long nowMs) {
            return lastStart == 0 ? nowMs
                    : Math.max(nowMs, lastStart + interval + 1);
        }
    }

    public static Map<String, Object> build(ReportingService service, ReportScope scope,
            ReportEvidence.Period period, boolean includeMaintenance) throws Exception {
        // Now is read once, so the period check and every timing use the same instant.
        long now = System.currentTimeMillis();
        boolean current = current(period, now);
        Map<String, Timing> timings = new HashMap<>();
        if (current) {
            for (String entity : scope.entities) {
                // Only i: and h: entities get timings here; others have no entry.
                if (entity.startsWith("i:")) {
                    timings.put(entity, service.collectionTiming(
                            service.manager.instances.get(Integer.parseInt(entity.substring(2))), "saptune", now));
                } else if (entity.startsWith("h:")) {
                    // ST06 is host-scoped; the best-ranked ABAP instance, earliest attempt first, represents the host.
                    Timing best = new Timing("unavailable", 0);
                    int bestRank = Integer.MAX_VALUE;
                    for (Instance i : service.manager.instances.getList(
                            0, Integer.parseInt(entity.substring(2)), false)) {
                        if (i.abap) {
                            Timing t = service.collectionTiming(i, "st06", now);
                            int rank = rank(t.state());
                            // A lower rank wins, and ties go to the earlier next attempt; for
                            // example, scheduled at 5,000 beats scheduled at 9,000, and collecting
                            // beats both.
                            if (rank < bestRank || rank == bestRank && t.nextAttemptMs() < best.nextAttemptMs()) {
                                best = t;
                                bestRank = rank;
                            }
                        }
                    }
                    timings.put(entity, best);
                }
            }
        }
        return ExpansionReadiness.merge(service, scope, period, includeMaintenance,
                build(service.repository, scope, period, includeMaintenance, now, timings));
    }

    private static int rank(String state) {
        // Any unknown state ranks last at 8, after disabled.
        return switch (state) {
            case "collecting" -> 0;     case "scheduled" -> 1;      case "discovering" -> 2;
            case "unmapped" -> 3;       case "unavailable" -> 4;     case "maintenance" -> 5;
            case "alarms_disabled" -> 6;case "disabled" -> 7;       default -> 8;
        };
    }

    private static boolean current(ReportEvidence.Period period, long now) {
        // Period bounds are whole UTC days and the end date is exclusive, so a period is current
        // until midnight UTC at the start of its end date.
        if (now < period.start().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
            throw new IllegalArgumentException("A future report period cannot be selected");
        return now < period.end().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    static Map<String, Object> build(ReportingRepository repo, ReportScope scope,
            ReportEvidence.Period period, boolean includeMaintenance, long now,
            Map<String, Timing> timings) throws Exception {
        boolean current = current(period, now);
        // Any period type other than daily reads the monthly table.
        String table = period.type().equals("daily") ? "sr_report_daily" : "sr_report_monthly";
        // One placeholder per scope entity; the period key is bound first, then the entities in
        // the scope's sorted order.
        String holders = String.join(",", Collections.nCopies(scope.entities.size(), "?"));
        List<Object> args = new ArrayList<>();
        args.add(period.key());
        args.addAll(scope.entities);
        List<Map<String, Object>> sampled = repo.read("SELECT entity,maintenance,COUNT(*) series," +
                "MAX(last_ms) last_ms FROM " + table + " WHERE period=? AND entity IN (" + holders +
                ") GROUP BY entity,maintenance", args.toArray());
        Map<String, Map<String, Object>> latestIssue = new HashMap<>();
        // Collection issues are looked up only for a running period; ended periods report no
        // issue.
        if (current) {
            List<Object> collectionArgs = new ArrayList<>(List.of(period.start().toString(),
                    period.end().toString()));
            collectionArgs.addAll(scope.entities);
            // Without includeMaintenance, issues recorded under maintenance are ignored.
            String maintenance = includeMaintenance ? "" : " AND maintenance=0";
            for (Map<String, Object> issue : repo.read("SELECT entity,outcome,MAX(last_ms) last_ms " +
                    "FROM sr_report_collection WHERE day>=? AND day<? AND entity IN (" + holders +
                    ") AND outcome IN ('error','partial','unsupported','unmapped')" + maintenance +
                    " GROUP BY entity,outcome ORDER BY last_ms DESC", collectionArgs.toArray()))
                latestIssue.putIfAbsent(issue.get("entity").toString(), issue);
        }
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        for (String entity : scope.entities) {
            // Only host and instance entities get readiness rows; system and database entities are
            // skipped.
            if (!(entity.startsWith("h:") || entity.startsWith("i:"))) continue;
            long series = 0, last = 0, excluded = 0;
            for (Map<String, Object> recorded : sampled) {
                if (entity.equals(recorded.get("entity"))) {
                    // Excluded maintenance series are counted separately, so an entity with only
                    // maintenance data reports maintenance_excluded instead of waiting or
                    // no_historical_data.
                    if (!includeMaintenance && ((Number) recorded.get("maintenance")).intValue() != 0) {
                        excluded += ((Number) recorded.get("series")).longValue();
                        continue;
                    }
                    series += ((Number) recorded.get("series")).longValue();
                    last = Math.max(last, ((Number) recorded.get("last_ms")).longValue());
                }
            }
            String availability = series > 0 ? "available" : excluded > 0 ? "maintenance_excluded"
                    : current ? "waiting" : "no_historical_data";
            // An ended period reports period_ended; a running entity without a computed timing
            // falls back to unavailable.
            Timing timing = current ? timings.getOrDefault(entity, new Timing("unavailable", 0))
                    : new Timing("period_ended", 0);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("entity", entity);
            row.put("label", scope.labels.get(entity));
            row.put("source", entity.startsWith("h:") ? "st06" : "saptune");
            row.put("availability", availability);
            row.put("series", series);
            row.put("lastSampleMs", last);
            row.put("collectionState", timing.state());
            row.put("nextAttemptMs", timing.nextAttemptMs());
            row.put("collectionDetail", timing.detail());
            Map<String, Object> issue = latestIssue.get(entity);
            // An issue shows only if it is at least as recent as the latest sample; for example,
            // an error at 1,000 is hidden when the last sample is at 2,000.
            row.put("issue", issue == null || ((Number) issue.get("last_ms")).longValue() < last
                    ? "" : issue.get("outcome"));
            rows.put(entity, row);
        }
        List<Map<String, Object>> systems = new ArrayList<>();
        for (Map<String, Object> system : scope.systems) {
            @SuppressWarnings("unchecked")
            Collection<String> entities = (Collection<String>) system.get("entities");
            // Each system's rows keep the scope's entity order and include only entities listed
            // for that system.
            List<Map<String, Object>> systemRows = rows.entrySet().stream()
                    .filter(entry -> entities.contains(entry.getKey())).map(Map.Entry::getValue).toList();
            long available = systemRows.stream().filter(row -> row.get("availability").equals("available")).count();
            systems.add(Map.of("id", system.get("id"), "name", system.get("name"), "sources", systemRows,
                    "available", available, "total", systemRows.size()));
        }
        long available = rows.values().stream().filter(row -> row.get("availability").equals("available")).count();
        // canGenerate is true once any host or instance row has usable data.
        return Map.of("period", period.key(), "type", period.type(), "currentPeriod", current,
                "checkedAt", now, "systems", systems, "systemsWithData",
                systems.stream().filter(row -> ((Number) row.get("available")).longValue() > 0).count(),
                "available", available, "total", rows.size(), "canGenerate", available > 0);
    }
}
