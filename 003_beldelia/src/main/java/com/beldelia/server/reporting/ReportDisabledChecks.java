/*
 * Lists, a page at a time, the collection checks whose effective policy is disabled for the
 * entities in a report scope. Each entry shows who disabled it and whether the caller may edit
 * that rule. `build` walks every source and its metrics, resolves the policy per host, instance or
 * database in scope, and hands each resolution to `Page`. `Page` filters by search text, counts
 * totals and keeps at most `PAGE_SIZE` items after the offset.
 */
package com.beldelia.server.reporting;

import com.beldelia.server.Manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ReportDisabledChecks {
    public static final int PAGE_SIZE = 100;
    public static Map<String, Object> build(Manager manager, CollectionPolicyService policies,
            ReportScope scope, ReportScope editable, String query, int offset) {
        if (offset < 0 || query.length() > 200) throw new IllegalArgumentException("Invalid disabled-check search");
        var page = new Page(scope, editable, query, offset);
        // If no stored rule has enabled equal to the Integer 0, the per-entity resolution is
        // skipped and an empty page returns.
        boolean anyDisabled = policies.list().stream().anyMatch(rule -> Integer.valueOf(0).equals(rule.get("enabled")));
        if (!anyDisabled) return page.json();
        // Items appear in source order, then metric order, then entity order. An offset points at
        // the same item only while the source lists and the scope stay unchanged.
        for (var source : ReportSource.ALL) for (var metric : ReportMetric.ALL) {
            if (!metric.source().equals(source.id())) continue;
            // st06 checks are listed per host but resolved through that host's ABAP instances in
            // id order. One enabled instance makes the host count as enabled. Otherwise the first
            // instance's resolution is reported, and a host with no eligible instance is skipped.
            if (source.id().equals("st06")) for (int h : scope.hostIds) {
                CollectionPolicyService.Resolution first = null;
                boolean enabled = false;
                for (var instance : manager.instances.getList(0, h, false).stream().sorted(Comparator.comparingInt(i -> i.id)).toList()) {
                    if (!instance.abap || instance.host() == null || instance.system() == null) continue;
                    var resolved = policies.explain(instance.id, h, instance.SID, 0, source.id(), metric.id());
                    if (resolved.effective().enabled()) { enabled = true; break; }
                    if (first == null) first = resolved;
                }
                if (!enabled && first != null) page.add("h:" + h, source, metric, first);
            } else if (source.target().equals("host")) for (int h : scope.hostIds) {
                var host = manager.hosts.get(h);
                if (host == null) continue;
                // Passes the ids of every system on the host so system-level rules can take part
                // in the host resolution.
                var systemIds = manager.systems.hostSystems(host).stream().map(s -> s.id).toList();
                page.add("h:" + h, source, metric, policies.explainHost(h, systemIds, source.id(), metric.id()));
            } else if (source.target().equals("instance")) for (int i : scope.instanceIds) {
                var instance = manager.instances.get(i);
                // Instances need a host and a system. Non-ABAP instances are checked only for the
                // sapcontrol.processes source.
                if (instance != null && instance.host() != null && instance.system() != null
                        && (instance.abap || source.id().equals("sapcontrol.processes")))
                    page.add("i:" + i, source, metric,
                            policies.explain(i, instance.hostID(), instance.SID, 0, source.id(), metric.id()));
            } else if (source.target().equals("database")) for (int d : scope.databaseIds) {
                var database = manager.databases.get(d);
                // Sources whose id starts with "hana." apply only to databases of type "hdb".
                if (database != null && database.host() != null
                        && (!source.id().startsWith("hana.") || "hdb".equals(database.type)))
                    page.add("d:" + d, source, metric,
                            policies.explain(0, database.host().id, database.SID, d, source.id(), metric.id()));
            }
        }
        return page.json();
    }

    private static final class Page {
        final ReportScope scope, editable; final String search; final int offset;
        final List<Map<String, Object>> items = new ArrayList<>();
        /**
         * `total` counts every disabled entry that has a deciding rule, before search. `matched`
         * counts those that pass the search, including ones beyond the page.
         */
        int total, matched;
        Page(ReportScope scope, ReportScope editable, String query, int offset) {
            this.scope = scope; this.editable = editable; this.search = query.trim().toLowerCase(Locale.ROOT); this.offset = offset;
        }
        void add(String entity, ReportSource source, ReportMetric metric, CollectionPolicyService.Resolution r) {
            if (r.effective().enabled()) return;
            // Resolutions with no enabledRule are dropped before counting, so they add to neither
            // total.
            var rule = r.enabledRule(); if (rule == null) return;
            total++;
            // Global rules are always editable; other rules only when their entity id is in the
            // editable scope of the same kind. Any other scope is not editable.
            boolean canEdit = switch (rule.scope()) { case "global" -> true; case "system" -> editable.systemIds.contains(rule.entityId());
                case "host" -> editable.hostIds.contains(rule.entityId()); case "instance" -> editable.instanceIds.contains(rule.entityId());
                case "database" -> editable.databaseIds.contains(rule.entityId()); default -> false; };
            // Without edit rights the rule's origin is hidden, so the search cannot match on its
            // scope or label either.
            String disabledBy = "Restricted inherited setting";
            if (canEdit) {
                // Prefixes match the entity keys used in `build`, so the label lookup finds the
                // editable entity's name or falls back to its number.
                String prefix = switch (rule.scope()) { case "system" -> "s:"; case "host" -> "h:"; case "instance" -> "i:"; default -> "d:"; };
                disabledBy = rule.scope().equals("global") ? "Global default" : rule.scope() + " / "
                        + editable.labels.getOrDefault(prefix + rule.entityId(), Integer.toString(rule.entityId()));
            }
            var label = scope.labels.getOrDefault(entity, entity);
            // The search text was trimmed and lower-cased in the constructor, and is matched as a
            // substring of these joined fields.
            String haystack = String.join(" ", label, source.label(), metric.label(), source.id(), metric.id(), disabledBy).toLowerCase(Locale.ROOT);
            if (!haystack.contains(search)) return;
            // Example with offset 100: matches 1 to 100 are skipped, matches 101 to 200 are
            // stored, and later ones are only counted.
            if (matched++ < offset || items.size() >= PAGE_SIZE) return;
            var item = new LinkedHashMap<String, Object>();
            item.put("entity", entity); item.put("label", label); item.put("source", source.id()); item.put("sourceLabel", source.label());
            item.put("metric", metric.id()); item.put("metricLabel", metric.label()); item.put("disabledBy", disabledBy); item.put("canEdit", canEdit);
            // Rule details are exposed only when the caller can edit that rule.
            if (canEdit) item.put("rule", rule.json()); items.add(item);
        }
        Map<String, Object> json() { return Map.of("items", items, "total", total, "matched", matched, "offset", offset, "pageSize", PAGE_SIZE); }
    }
}
