/*
 * Turns one captured overview snapshot into nested health and alert counts for the architecture
 * overview. summarize first builds a fixed grid: "sap" gets instances, databases and hosts
 * columns, "nonSap" gets databases and hosts, and each column holds a total Bucket plus one Bucket
 * per environment code. Each non-system item is then tallied four times: into its column total,
 * its column environment, the overall health and the per-environment health. Alerts go into the
 * overall alert count, and then into either the system alert count or their item's column buckets.
 * The three-argument overload only captures a snapshot and delegates.
 */
package com.beldelia.server.api.dashboards.overview;

import com.beldelia.server.RequestContainer;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.environment.EnvironmentInventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Health and alert aggregation.  Column and environment totals are built from one captured snapshot
// so every count shown on the overview corresponds to the same item list.
public final class OverviewStatus {
    private OverviewStatus() {}

    /**
     * Running tally of item health; total always equals up + down + unknown because every add call
     * increments total and exactly one of the other three.
     */
    public static class Health {
        public int total;
        public int up;
        public int down;
        public int unknown;

        /**
         * A null flag means the health is not known and is counted as unknown rather than down.
         */
        void add(Boolean up) {
            total++;
            if (up == null) unknown++;
            else if (up) this.up++;
            else down++;
        }
    }

    public static final class AlertCounts {
        public int total;
        public int info;
        public int warning;
        public int critical;
        public int fatal;
        public int unknown;

        /**
         * Severities 1 to 4 map to info, warning, critical and fatal; any other value, including 0
         * or a negative, is counted as unknown.
         */
        void add(byte severity) {
            total++;
            switch (severity) {
                case 1 -> info++;
                case 2 -> warning++;
                case 3 -> critical++;
                case 4 -> fatal++;
                default -> unknown++;
            }
        }
    }

    /**
     * One grid cell, holding health counts inherited from Health plus the alert counts for the
     * same items.
     */
    public static final class Bucket extends Health {
        public final AlertCounts alerts = new AlertCounts();
    }

    public static final class Column {
        public final Bucket totals = new Bucket();
        public final Map<String, Bucket> environments = new LinkedHashMap<>();

        /**
         * Every environment code is seeded up front, so environments with no items still appear
         * with zero counts, in EnvironmentCode.ALL order, and the later get by environment finds a
         * bucket.
         */
        Column() {
            EnvironmentCode.ALL.forEach(environment -> environments.put(environment, new Bucket()));
        }
    }

    public static Map<String, Object> summarize(
        final Map<String, List<EnvironmentInventory.Item>> inventory,
        final OverviewClassification classification,
        final RequestContainer container
    ) {
        return summarize(OverviewSnapshot.capture(inventory, classification, container));
    }

    public static Map<String, Object> summarize(final OverviewSnapshot snapshot) {
        final Map<String, Map<String, Column>> columns = new LinkedHashMap<>();

        columns.put("sap", new LinkedHashMap<>());
        columns.put("nonSap", new LinkedHashMap<>());

        // The column lookups below rely on every item's category and kind naming one of the pairs
        // created here.
        for (final String kind : List.of("instances", "databases", "hosts")) {
            columns.get("sap").put(kind, new Column());

            if (!kind.equals("instances"))
                columns.get("nonSap").put(kind, new Column());
        }

        final Health total = new Health();
        final Map<String, Health> environments = new LinkedHashMap<>();

        EnvironmentCode.ALL.forEach(environment -> environments.put(environment, new Health()));

        for (final OverviewSnapshot.Item object : snapshot.items()) {
            // System items get no health cell; only their alerts are counted, under systemAlerts.
            if (object.kind().equals("systems"))
                continue;

            // "unknown" becomes null, "up" becomes true, and any other string becomes false, so a
            // value such as "degraded" is counted as down.
            final Boolean up = object.health().equals("unknown")
                ? null
                : object.health().equals("up");
            final Column cell = columns.get(object.category()).get(object.kind());

            cell.totals.add(up);
            cell.environments.get(object.environment()).add(up);
            total.add(up);
            environments.get(object.environment()).add(up);
        }

        final AlertCounts totalAlerts = new AlertCounts();
        final AlertCounts systemAlerts = new AlertCounts();

        for (final OverviewSnapshot.Alert entry : snapshot.alerts()) {
            final byte severity = (byte) entry.severity();
            final var object = entry.item();

            // Every alert is counted here first, so totalAlerts.total equals systemAlerts.total
            // plus all alerts counted in the column totals.
            totalAlerts.add(severity);

            if (object.kind().equals("systems")) {
                systemAlerts.add(severity);
                continue;
            }

            final Column cell = columns.get(object.category()).get(object.kind());

            cell.totals.alerts.add(severity);
            cell.environments.get(object.environment()).alerts.add(severity);
        }

        // Map.of builds an immutable map that rejects null values and has no fixed key order.
        return Map.of(
            "health", total,
            "environments", environments,
            "columns", columns,
            "alerts", totalAlerts,
            "systemAlerts", systemAlerts,
            "alertsAvailable", snapshot.alertsAvailable(),
            "integrations", OverviewIntegrations.summarize(snapshot.integrations())
        );
    }
}
