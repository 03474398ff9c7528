/*
 * Defines the fixed catalogue of report sources, each with an id, a label, a target kind (host,
 * instance or database), a section and a system-wide flag. The private helpers build most entries
 * from shared prefixes and defaults, find and forCheck resolve ids against the list, and json
 * exposes one entry as a map.
 */
package com.beldelia.server.reporting;

import java.util.List;
import java.util.Map;

public record ReportSource(String id, String label, String target, String section,
                           boolean systemWide) {
    /**
     * Immutable list searched in order, so ids must stay unique for find to be unambiguous;
     * entries built without helpers, such as st06 or sapcontrol.processes, carry no sap. or host.
     * prefix.
     */
    public static final List<ReportSource> ALL = List.of(
            new ReportSource("st06", "CCMS / ST06", "host", "Resources", false),
            new ReportSource("saptune", "SAPTune / ST02", "instance", "Resources", false),
            sap("work-processes", "Work processes", false),
            sap("jobs.active", "Active jobs", true), sap("jobs.history", "Job history", true),
            sap("runtime-errors", "ABAP runtime errors", true),
            sap("update-errors", "Update errors", true),
            sap("table-lock-count", "Table lock count", true), sap("table-lock-age", "Table lock age", true),
            sap("mail-errors", "Mail errors", true),
            sap("web-service-errors", "Web-service summaries", true),
            sap("icm", "ICM services", false),
            sap("rfc-destinations", "RFC destinations", true),
            sap("system-time", "System clock", false),
            sap("system-messages", "System notices", true),
            sap("workload", "Workload", true), sap("sdf-mon", "SDF analysis availability", true),
            security("certificates", "Certificates"),
            security("trusted-systems", "Trusted systems"),
            security("trusting-systems", "Trusting systems"),
            security("superusers", "Privileged profiles"),
            security("trust-status", "Trust relationship tests"),
            security("users", "Account hygiene"),
            security("authorization-changes", "Authorization changes"),
            security("security-audit", "Security audit"),
            security("parameter-changes", "Parameter changes"),
            security("modifiability.global", "Global modifiability"),
            security("modifiability.components", "Component modifiability"),
            security("modifiability.namespaces", "Namespace modifiability"),
            host("reachability", "Host reachability"), host("resources", "Host CPU and memory"),
            host("disks", "Filesystems and disk I/O"), host("hardware", "Hardware and OS"),
            host("os-support", "OS support"), host("applications", "Installed applications"),
            host("processes", "Host processes"), host("agent-alerts", "Received agent alerts"),
            host("scheduled-tasks", "Scheduled task failures"),
            new ReportSource("sapcontrol.processes", "SAPControl processes", "instance",
                    "Operations", false),
            db("database.port", "Database port"), db("database.connection", "Database connection"),
            db("hana.resources", "HANA CPU and memory"), db("hana.disk-usage", "HANA storage"),
            db("hana.alerts", "HANA current alerts"), db("hana.license", "HANA license")
    );

    /**
     * For example, sap("icm", ...) yields id sap.icm, instance target, Operations section.
     */
    private static ReportSource sap(String idSuffix, String label, boolean systemWide) {
        return new ReportSource("sap." + idSuffix, label, "instance", "Operations", systemWide);
    }

    /**
     * Same sap. prefix as sap, but every security entry is in the Security section and
     * system-wide.
     */
    private static ReportSource security(String idSuffix, String label) {
        return new ReportSource("sap." + idSuffix, label, "instance", "Security", true);
    }

    /**
     * Adds the host. prefix; host entries are never system-wide.
     */
    private static ReportSource host(String idSuffix, String label) {
        return new ReportSource("host." + idSuffix, label, "host", "Hosts", false);
    }

    /**
     * Keeps the id unchanged, so database and hana ids keep their own prefixes.
     */
    private static ReportSource db(String id, String label) {
        return new ReportSource(id, label, "database", "Database", false);
    }

    /**
     * Linear scan returning the first equal id or null; a null id also gives null because
     * String.equals(null) is false.
     */
    public static ReportSource find(String id) {
        return ALL.stream().filter(source -> source.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Maps check ids that only share a prefix to a parent source, e.g. sap.rfc-X to
     * sap.rfc-destinations; other unknown ids give null, and a null id throws at startsWith.
     */
    public static ReportSource forCheck(String id) {
        ReportSource direct = find(id);
        if (direct != null) return direct;
        if (id.startsWith("sap.rfc-")) return find("sap.rfc-destinations");
        if (id.startsWith("sap.trust-status.")) return find("sap.trust-status");
        return null;
    }

    /**
     * Map.of gives an immutable map with no defined key order and rejects null values.
     */
    public Map<String, Object> json() {
        return Map.of("id", id, "label", label, "target", target,
                "section", section, "systemWide", systemWide);
    }
}
