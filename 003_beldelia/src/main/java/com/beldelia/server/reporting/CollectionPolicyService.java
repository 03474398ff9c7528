package com.beldelia.server.reporting;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.server.sap.Instance;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CollectionPolicyService
 * Stores explicit reporting policy overrides and resolves them by database, instance, host, system, then global scope.
 */
public final class CollectionPolicyService {
    /** One explicit policy row; -1 means inherit that setting from a broader scope. */
    public record Rule(String scope, int entityId, String source, String metric, int enabled, int whenDisabled, int inMaintenance) {
        /** Validates scope and source before the rule enters the resolver cache. */
        public Rule {
            // Each setting is -1 (inherit), 0 or 1. Global rules use entity 0 and all others a
            // positive id. Because of this, "database:0" and "instance:0" keys never exist, and
            // callers can pass 0 to skip those scopes.
            if (!List.of("global", "system", "host", "instance", "database").contains(scope) || ReportSource.find(source) == null
                    || (scope.equals("global") ? entityId != 0 : entityId < 1) || enabled < -1 || enabled > 1 || whenDisabled < -1 || whenDisabled > 1
                    || inMaintenance < -1 || inMaintenance > 1) throw new IllegalArgumentException("Invalid collection policy");
            // "*" covers every metric of the source. A named metric must belong to the same
            // source.
            if (!metric.equals("*") && !ReportMetric.get(metric).source().equals(source))
                throw new IllegalArgumentException("Metric does not belong to this source");
        }
        /**
         * An example key is "host:7:host.disks:*". explain builds lookups in the same form, so the
         * two must change together.
         */
        String key() { return scope + ":" + entityId + ":" + source + ":" + metric; }
        public Map<String, Object> json() { return Map.of("scope", scope, "entityId", entityId, "source", source, "metric", metric, "enabled", enabled, "whenDisabled", whenDisabled, "inMaintenance", inMaintenance); }
    }
    /** One effective policy for a source or metric after inheritance. */
    public record Effective(boolean enabled, boolean whenDisabled, boolean inMaintenance) {
        /** Determines whether the current system/maintenance state permits collection. */
        public boolean allows(boolean active, boolean maintenance) { return enabled && (active || whenDisabled) && (!maintenance || inMaintenance); }
    }
    /** Effective policy plus the most specific explicit rule that decided enablement, when one exists. */
    public record Resolution(Effective effective, Rule enabledRule) {}
    private final DatabaseSQLite db;
    private final ConcurrentHashMap<String, Rule> rules = new ConcurrentHashMap<>();

    /** Creates policy storage and loads durable enable/disable overrides. */
    public CollectionPolicyService(DatabaseSQLite db) {
        this.db = db;
        // The primary key matches key(), so saving the same key overwrites both the row and the
        // cache entry.
        if (db.executeStructuralQuery("CREATE TABLE IF NOT EXISTS collection_policies (scope TEXT NOT NULL,entity_id INTEGER NOT NULL,source TEXT NOT NULL,metric TEXT NOT NULL,enabled INTEGER NOT NULL,when_disabled INTEGER NOT NULL,in_maintenance INTEGER NOT NULL,updated_ms INTEGER NOT NULL,PRIMARY KEY(scope,entity_id,source,metric))").error) throw new IllegalStateException("Cannot create reporting policies");
        GenericTable loaded = db.getData("SELECT * FROM collection_policies");
        if (loaded.error) throw new IllegalStateException("Cannot read reporting policies");
        while (loaded.next()) {
            // Loaded rows are validated again. A row whose source or metric no longer passes
            // validation aborts startup.
            Rule rule = new Rule(loaded.getString("scope"), loaded.getInt("entity_id"), loaded.getString("source"), loaded.getString("metric"), loaded.getInt("enabled"), loaded.getInt("when_disabled"), loaded.getInt("in_maintenance"));
            rules.put(rule.key(), rule);
        }
    }

    /** Persists the complete rule before making it visible to collectors and the UI. */
    public synchronized void save(Rule rule) {
        // The database is written before the cache, so a failed write leaves the previous rule in
        // effect.
        if (db.executeBlocked("INSERT INTO collection_policies VALUES(?,?,?,?,?,?,?,?) ON CONFLICT(scope,entity_id,source,metric) DO UPDATE SET enabled=excluded.enabled,when_disabled=excluded.when_disabled,in_maintenance=excluded.in_maintenance,updated_ms=excluded.updated_ms",
                rule.scope(), rule.entityId(), rule.source(), rule.metric(), rule.enabled(), rule.whenDisabled(), rule.inMaintenance(), System.currentTimeMillis()).error)
            throw new IllegalStateException("Could not save reporting policy");
        rules.put(rule.key(), rule);
    }

    /** Exposes all explicit override rows. */
    public List<Map<String, Object>> list() { return rules.values().stream().map(Rule::json).toList(); }

    /** Resolves an instance policy using instance, host, system, then global rules. */
    public Effective resolve(Instance instance, ReportMetric metric) { return resolve(instance.id, instance.hostID(), instance.SID, metric.source(), metric.id()); }
    /** Resolves the common instance-scoped policy without a specific database. */
    public Effective resolve(int instance, int host, int system, String source, String metric) { return resolve(instance, host, system, 0, source, metric); }
    /** Resolves a policy from the most specific scope to the most general scope. */
    public Effective resolve(int instance, int host, int system, int database, String source, String metric) { return explain(instance, host, system, database, source, metric).effective(); }

    /** Resolves eligibility and separately identifies the most specific explicit rule that set enablement. */
    public Resolution explain(int instance, int host, int system, int database, String source, String metric) {
        int[] values = {-1, -1, -1}; // enabled, while-disabled, maintenance
        Rule enabledRule = null;
        // Scopes run from most specific to global, and within each scope the exact metric is tried
        // before "*". A host "*" rule therefore beats a system rule for the exact metric.
        for (String prefix : new String[]{"database:" + database, "instance:" + instance, "host:" + host, "system:" + system, "global:0"})
            for (String metricID : new String[]{metric, "*"}) {
                Rule rule = rules.get(prefix + ":" + source + ":" + metricID);
                if (rule == null) continue;
                // Each setting is taken from the most specific rule that sets it explicitly.
                if (values[0] < 0 && rule.enabled() >= 0) enabledRule = rule;
                int[] candidate = {rule.enabled(), rule.whenDisabled(), rule.inMaintenance()};
                for (int i = 0; i < 3; i++) if (values[i] < 0 && candidate[i] >= 0) values[i] = candidate[i];
            }
        // With no explicit setting, collection is enabled, but not while the system is inactive or
        // in maintenance. For example, a lone global rule (1,-1,-1) gives enabled true,
        // whenDisabled false and inMaintenance false.
        return new Resolution(new Effective(values[0] != 0, values[1] == 1, values[2] == 1), enabledRule);
    }

    /** Explains a host/source eligibility decision without accepting an instance scope. */
    public Resolution explainHost(int host, Collection<Integer> systems, String source, String metric) {
        Resolution disabled = null;
        // Systems are sorted so the result does not depend on collection order. The first enabled
        // system wins; otherwise the lowest system's disabled explanation is returned.
        for (int system : systems.stream().sorted().toList()) {
            Resolution explanation = explain(0, host, system, 0, source, metric);
            if (explanation.effective().enabled()) return explanation;
            if (disabled == null) disabled = explanation;
        }
        // An empty system list falls back to host and global rules only.
        return disabled != null ? disabled : explain(0, host, 0, 0, source, metric);
    }
}
