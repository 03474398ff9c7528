/*
 * Keeps a per-host snapshot of whether the probe is connected, when it was last active and which
 * probe-backed sources have reporting disabled, then uses it to filter and regroup report rows.
 * capture builds the snapshot from the service's hosts and policy states. filterEvidence drops
 * skipped collection rows whose source is excluded. group moves the rows of disconnected hosts and
 * excluded sources into one probe summary row per host. Both rely on excluded, which returns false
 * once the gathered evidence holds that host and source pair.
 */
package com.beldelia.server.reporting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Probe availability per host, captured for a report scope. */
final class ReportProbeAvailability {
    /** Report sources whose absence can be caused by absent collection infrastructure. */
    static final Set<String> SOURCES = Set.of("host.resources", "host.disks", "host.hardware",
            "host.os-support", "host.applications", "host.processes", "host.agent-alerts", "host.scheduled-tasks");

    /**
     * A lastActivity of zero means no probe activity was recorded; excluded and group treat that
     * as never having had a signal.
     */
    record Profile(boolean connected, long lastActivity, Set<String> disabledSources) {}

    private final Map<String, Profile> hosts;
    /**
     * Map.copyOf makes the snapshot unmodifiable and rejects null keys or values.
     */
    ReportProbeAvailability(Map<String, Profile> hosts) { this.hosts = Map.copyOf(hosts); }

    static ReportProbeAvailability capture(ReportingService service, ReportScope scope) {
        Map<String, Profile> values = new HashMap<>();
        // Ids with no matching host get no profile, so their rows stay visible in group.
        for (int id : scope.hostIds) {
            var host = service.manager.hosts.get(id);
            if (host == null) continue;
            Set<String> disabled = new HashSet<>();
            for (String source : SOURCES) {
                // Only an exact policy state of "disabled" marks a source; each source is checked
                // for each host.
                if (service.expansion.policyState("host", id, ReportSource.find(source)).equals("disabled"))
                    disabled.add(source);
            }
            // Keys carry the same "h:" prefix as report entities, so lookups by a row's entity
            // string match.
            values.put("h:" + id, new Profile(host.probeConnected(), host.lastProbeActivity, Set.copyOf(disabled)));
        }
        return new ReportProbeAvailability(values);
    }

    private boolean excluded(String entity, String source, Set<String> globalEntities, Set<String> evidenceSources) {
        Profile profile = hosts.get(entity);
        // Rows for hosts outside the snapshot, for sources outside SOURCES, or for host/source
        // pairs with evidence are never excluded.
        if (profile == null || !SOURCES.contains(source) || evidenceSources.contains(entity + "/" + source)) return false;
        // Otherwise a source is excluded if policy disabled it, or if the probe is disconnected,
        // has never been active and the host produced no probe-source evidence.
        return profile.disabledSources.contains(source)
                || !profile.connected && profile.lastActivity == 0 && !globalEntities.contains(entity);
    }

    /** Drops skipped collection rows whose source is excluded by the host's probe availability. */
    void filterEvidence(Map<String, Object> evidence) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> metrics = (List<Map<String, Object>>) evidence.get("metrics");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> evidenceCollection = (List<Map<String, Object>>) evidence.get("collection");
        Set<String> evidenceEntities = new HashSet<>();
        Set<String> evidenceSources = new HashSet<>();
        // Every metric row counts as evidence, while a collection row counts only with a success
        // or ok outcome.
        for (Map<String, Object> row : metrics) observe(row, evidenceEntities, evidenceSources);
        for (Map<String, Object> row : evidenceCollection) {
            if (Set.of("success", "ok").contains(row.get("outcome"))) observe(row, evidenceEntities, evidenceSources);
        }
        // A row is dropped only when its outcome is one of the skip outcomes and its host/source
        // is excluded; the list is replaced by the unmodifiable result of toList.
        evidence.put("collection", evidenceCollection.stream().filter(row -> !Set.of("blocked", "disabled",
                "policy_skip", "never", "unsupported").contains(row.get("outcome"))
                || !excluded(row.get("entity").toString(), row.get("source").toString(),
                evidenceEntities, evidenceSources)).toList());
    }
    private static void observe(Map<String, Object> row, Set<String> entities, Set<String> sources) {
        String source = Objects.toString(row.get("source"), "");
        // Rows for other sources add nothing, so entity evidence reflects only probe-backed
        // sources.
        if (!SOURCES.contains(source)) return;
        entities.add(row.get("entity").toString());
        sources.add(row.get("entity") + "/" + source);
    }

    /** Replaces disconnected-host source noise with one aggregate probe-coverage row. */
    List<Map<String, Object>> group(List<Map<String, Object>> rawSources) {
        Set<String> globalEntities = new HashSet<>();
        Set<String> evidenceSources = new HashSet<>();
        for (Map<String, Object> source : rawSources) {
            // A row counts as evidence if the probe observed it, its series count is positive or
            // it is available; a missing series reads as 0 through number.
            if (!Boolean.TRUE.equals(source.get("probeObserved")) && number(source, "series") <= 0
                    && !source.get("availability").equals("available")) continue;
            observe(source, globalEntities, evidenceSources);
        }
        Map<String, List<Map<String, Object>>> hidden = new LinkedHashMap<>();
        List<Map<String, Object>> visible = new ArrayList<>();
        for (Map<String, Object> original : rawSources) {
            Map<String, Object> row = new LinkedHashMap<>(original);
            String entity = row.get("entity").toString();
            String source = row.get("source").toString();
            Profile profile = hosts.get(entity);
            boolean excluded = excluded(entity, source, globalEntities, evidenceSources);
            // expected is stored on the row so the summary can count expected and excluded sources
            // later.
            row.put("expected", !excluded);
            // A row stays visible for an unknown host, a non-probe source, or a connected host
            // whose source is not excluded. Any probe source on a disconnected host, or any
            // excluded source, goes into that host's group.
            if (profile == null || !SOURCES.contains(source) || profile.connected && !excluded) visible.add(row);
            else {
                // Hidden rows that are not excluded get an empty reason; a policy-disabled reason
                // takes precedence over the no-signal reason.
                row.put("exclusionReason", excluded ? profile.disabledSources.contains(source)
                        ? "Reporting disabled for this source" : "No probe signal has been received" : "");
                // The LinkedHashMap keeps hosts in first-seen order, so summaries follow input
                // order and come after all visible rows.
                hidden.computeIfAbsent(entity, ignored -> new ArrayList<>()).add(row);
            }
        }
        for (var group : hidden.entrySet()) {
            Profile profile = hosts.get(group.getKey());
            List<Map<String, Object>> sources = group.getValue();
            long available = sources.stream().filter(row -> row.get("availability").equals("available")).count();
            long expected = sources.stream().filter(row -> Boolean.TRUE.equals(row.get("expected"))).count();
            // A host has had a signal if the probe was ever active or any of its probe-source rows
            // showed evidence.
            boolean receivedSignal = profile.lastActivity > 0 || globalEntities.contains(group.getKey());
            // probe_disabled is chosen when the host is connected or every hidden source is
            // disabled by policy. Otherwise the choice depends on the signal: for example, a
            // disconnected host with lastActivity 0 and no evidence gets probe_absent.
            String state = !profile.connected && !sources.stream()
                    .allMatch(row -> profile.disabledSources.contains(row.get("source")))
                    ? receivedSignal ? "probe_disconnected" : "probe_absent" : "probe_disabled";
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("kind", "probe");
            summary.put("entity", group.getKey());
            summary.put("source", "host.probe");
            summary.put("sourceLabel", "Host probe");
            // Each group holds at least one row, so the first hidden row supplies the label.
            summary.put("label", sources.get(0).get("label"));
            summary.put("collectionState", state);
            summary.put("lastProbeActivity", profile.lastActivity);
            summary.put("probeConnected", profile.connected);
            summary.put("availableSources", available);
            summary.put("expectedSources", expected);
            summary.put("excludedSources", sources.size() - expected);
            summary.put("sources", sources);
            summary.put("sourceCount", sources.size());
            // Each source contributes at least one check; for example, checks of 0, 3 and missing
            // sum to 1 + 3 + 1 = 5.
            summary.put("checkCount", sources.stream().mapToLong(row -> Math.max(1, number(row, "checks"))).sum());
            visible.add(summary);
        }
        return visible;
    }

    private static long number(Map<String, Object> row, String key) {
        // Missing or non-numeric values read as 0.
        return row.get(key) instanceof Number n ? n.longValue() : 0L;
    }
}
