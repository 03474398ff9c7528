/*
 * Builds the fixed list of report metric definitions for the SAP, SAPControl, host, database and
 * HANA reporting sources. all() makes one add() call per group of metrics that share a source,
 * type and unit. add() splits each "id|label" string and appends a ReportMetric, so the returned
 * list follows the call order exactly. The result is an unmodifiable copy built fresh on each
 * call, and no state is shared between calls.
 */
package com.beldelia.server.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpansionMetrics
 * Catalog used to broaden the reporting surface without changing the collector lifecycle.
 */
final class ExpansionMetrics {
    /** Metric catalog for the expanded reporting sources. */
    static List<ReportMetric> all() {
        // The catalog order comes only from the sequence of add calls below. Nothing sorts or
        // deduplicates the entries, so a repeated id would appear twice.
        var items = new ArrayList<ReportMetric>();
        // Work processes
        add(items, "sap.work-processes", "gauge", "count", "wp_total|Work processes", "wp_busy|Busy work processes", "wp_waiting|Waiting work processes", "wp_stopped|Stopped work processes");
        // A new call is needed whenever the unit or type changes, even for the same source,
        // because add applies one unit and one type to every entry it receives.
        add(items, "sap.work-processes", "gauge", "%", "wp_used_pct|Work process utilization");
        add(items, "sap.work-processes", "gauge", "seconds", "wp_longest_seconds|Longest observed work process");
        // Job activity and history
        add(items, "sap.jobs.active", "backlog", "count", "job_running|Running jobs", "job_ready|Ready jobs", "job_cancelled_snapshot|Observed cancelled jobs");
        // This has the same source as the backlog counts above, but it is a gauge in seconds, so
        // it needs its own call.
        add(items, "sap.jobs.active", "gauge", "seconds", "job_longest_seconds|Longest running job");
        add(items, "sap.jobs.history", "period_total", "count", "job_finished|Recorded completed jobs", "job_cancelled|Recorded cancelled jobs");
        // Both history totals use period_total with unit seconds. The text before the bar becomes
        // the metric id and the text after it becomes the label.
        add(items, "sap.jobs.history", "period_total", "seconds", "job_runtime_seconds|Recorded terminal job runtime total", "job_delay_seconds|Recorded terminal job scheduling delay total");
        // Failure and backlog
        add(items, "sap.runtime-errors", "period_total", "count", "dump_count|ABAP runtime errors");
        add(items, "sap.update-errors", "period_total", "count", "update_errors|Stored update error records");
        add(items, "sap.mail-errors", "period_total", "count", "mail_errors|Stored mail error records");
        // The unit argument is free text and is stored as given, so a descriptive unit like this
        // one needs no parsing.
        add(items, "sap.web-service-errors", "backlog", "summary rows / rolling 5 days", "web_service_rows|Web-service error summary entries");
        // Lock inspection
        add(items, "sap.table-lock-count", "backlog", "count", "lock_count|Table locks");
        // sap.table-lock-age contributes two entries from two calls: a seconds gauge here and a
        // count backlog on the next line.
        add(items, "sap.table-lock-age", "gauge", "seconds", "lock_oldest_seconds|Oldest observed table lock");
        add(items, "sap.table-lock-age", "backlog", "count", "lock_aged_count|Locks exceeding configured age thresholds");
        // Integrated Communication Manager (ICM) and RFC health
        add(items, "sap.icm", "state", "SAP status code", "icm_state|ICM status code");
        add(items, "sap.icm", "gauge", "count", "icm_active|Active ICM services", "icm_inactive|Inactive ICM services");
        add(items, "sap.rfc-destinations", "gauge", "count", "rfc_destinations|Discovered RFC destinations");
        // For state metrics the unit string spells out the value encoding, so both RFC tests read
        // 0 for failed and 1 for passed.
        add(items, "sap.rfc-destinations", "state", "0 failed / 1 passed", "rfc_ping_ok|RFC ping test", "rfc_logon_ok|RFC logon test");
        add(items, "sap.rfc-destinations", "gauge", "ms", "rfc_latency_ms|RFC test latency");
        // System clock and notices
        add(items, "sap.system-time", "signed_gauge", "seconds", "clock_offset_seconds|SAP clock offset from BeldeLia");
        add(items, "sap.system-messages", "backlog", "count", "system_notices|System notices");
        // SDF and workload analysis
        add(items, "sap.sdf-mon", "gauge", "count", "sdf_analyses|Available SDF analyses");
        add(items, "sap.workload", "period_total", "steps", "workload_steps|Workload steps");
        // This shares source, type and unit with the call above. Keeping it separate only places
        // it after workload_steps in the catalog.
        add(items, "sap.workload", "period_total", "steps", "workload_category_steps|Workload entry categories");
        // Three millisecond totals from one call become three separate ReportMetric entries with
        // identical source, type and unit.
        add(items, "sap.workload", "period_total", "ms", "workload_response|Total response time", "workload_processing|Total processing time", "workload_cpu|Total CPU time");
        // SAPControl processes
        add(items, "sapcontrol.processes", "gauge", "count", "sap_processes|SAP processes", "sap_process_problem|SAP processes requiring review");
        // Agent health and inventory
        add(items, "host.reachability", "state", "0 failed / 1 passed", "host_reachable|Host reachability test");
        add(items, "host.reachability", "gauge", "ms", "host_latency_ms|Host reachability latency");
        add(items, "host.resources", "gauge", "%", "host_cpu_pct|Agent CPU utilization", "host_memory_used_pct|Agent memory utilization", "host_swap_used_pct|Agent swap utilization");
        // Memory and swap capacities are byte gauges, while their utilizations above are percent
        // gauges, so one source spans several calls.
        add(items, "host.resources", "gauge", "bytes", "host_memory_total|Agent physical memory", "host_memory_free|Agent free memory", "host_swap_total|Agent swap capacity", "host_swap_free|Agent free swap");
        add(items, "host.resources", "gauge", "ms", "host_uptime_ms|Host uptime");
        add(items, "host.disks", "gauge", "bytes", "fs_total|Filesystem capacity", "fs_free|Filesystem free space");
        add(items, "host.disks", "gauge", "%", "fs_used_pct|Filesystem utilization");
        add(items, "host.disks", "state", "0 no / 1 yes", "fs_writable|Filesystem writable");
        add(items, "host.disks", "gauge", "count", "disk_queue|Disk queue length");
        // counter_snapshot is a separate type string from gauge. The catalog only records the
        // string; consumers of ReportMetric decide what it means.
        add(items, "host.disks", "counter_snapshot", "bytes", "disk_read_bytes|Disk read byte counter", "disk_write_bytes|Disk write byte counter");
        add(items, "host.disks", "counter_snapshot", "count", "disk_reads|Disk read operation counter", "disk_writes|Disk write operation counter");
        add(items, "host.hardware", "inventory", "count", "host_cpu_packages|Physical CPU packages", "host_cpu_cores|Logical CPU cores");
        // The unit "present" is passed through unchanged, like any other unit text.
        add(items, "host.hardware", "inventory", "present", "host_os|Observed operating system", "host_cpu_model|Observed CPU model");
        add(items, "host.hardware", "inventory", "0 physical / 1 virtual", "host_virtual|Virtual host classification");
        // OS support, applications, processes and agent alerts
        add(items, "host.os-support", "signed_gauge", "days", "os_support_days|Known OS support remaining days");
        add(items, "host.applications", "inventory", "count", "host_apps|Observed installed applications");
        add(items, "host.processes", "gauge", "count", "host_process_count|Observed host processes");
        add(items, "host.processes", "gauge", "bytes", "host_process_memory|Observed process memory");
        add(items, "host.agent-alerts", "backlog", "count", "agent_alerts|Received agent alert backlog");
        // Scheduled tasks, database and HANA health
        add(items, "host.scheduled-tasks", "event", "count", "task_errors|Configured task failure events");
        // Each database test is its own source with a single state entry, encoded as 0 failed / 1
        // passed.
        add(items, "database.port", "state", "0 failed / 1 passed", "database_port_ok|Database port test");
        add(items, "database.connection", "state", "0 failed / 1 passed", "database_connection_ok|Database connection test");
        add(items, "hana.resources", "gauge", "%", "hana_cpu_pct|HANA host CPU utilization", "hana_service_cpu_pct|HANA service CPU utilization");
        add(items, "hana.resources", "gauge", "bytes", "hana_memory_used|HANA host physical and swap memory used", "hana_memory_total|HANA host physical memory", "hana_service_memory|HANA service physical memory");
        add(items, "hana.disk-usage", "gauge", "bytes", "hana_disk_total|HANA storage capacity", "hana_disk_used|HANA storage used", "hana_file_size|HANA persistence file size");
        add(items, "hana.disk-usage", "gauge", "%", "hana_disk_used_pct|HANA storage utilization");
        add(items, "hana.alerts", "backlog", "count", "hana_alerts|Current HANA alerts");
        add(items, "hana.license", "state", "0 no / 1 yes", "hana_license_valid|HANA license valid", "hana_license_permanent|HANA permanent license");
        // signed_gauge is used here for day counts and above for the clock offset, which keeps
        // these entries distinct from plain gauge entries.
        add(items, "hana.license", "signed_gauge", "days", "hana_license_days|HANA license days remaining");
        // Configuration and security posture
        add(items, "sap.certificates", "gauge", "count", "certificate_count|Certificates", "certificate_expired|Expired certificates", "certificate_expiring|Certificates expiring within 30 days");
        add(items, "sap.certificates", "signed_gauge", "days", "certificate_days|Certificate days remaining");
        add(items, "sap.trusted-systems", "inventory", "count", "trusted_systems|Trusted systems");
        add(items, "sap.trusting-systems", "inventory", "count", "trusting_systems|Trusting systems");
        add(items, "sap.trust-status", "state", "0 failed / 1 passed", "trust_test_ok|Trust relationship test");
        add(items, "sap.superusers", "gauge", "count", "privileged_accounts|Accounts with configured privileged profiles");
        // One call with four entries yields four metrics under sap.users, in the order listed.
        add(items, "sap.users", "gauge", "count", "user_count|Returned user accounts", "user_inactive|Inactive returned accounts", "user_locked|Locked returned accounts", "user_valid|Valid returned accounts");
        add(items, "sap.authorization-changes", "period_total", "count", "authorization_changes|Stored authorization change records");
        add(items, "sap.security-audit", "period_total", "count", "audit_events|Stored live security audit records");
        add(items, "sap.parameter-changes", "period_total", "count", "parameter_changes|Returned parameter-history rows");
        add(items, "sap.modifiability.global", "state", "0 closed / 1 open", "system_modifiable|Global modifiability");
        add(items, "sap.modifiability.components", "gauge", "count", "modifiable_components|Modifiable components");
        add(items, "sap.modifiability.namespaces", "gauge", "count", "modifiable_namespaces|Modifiable namespaces");
        // List.copyOf returns an unmodifiable list, so callers cannot add to or remove from the
        // catalog; each call to all() rebuilds it from scratch.
        return List.copyOf(items);
    }

    /** Adds a related metric group that shares one source, type, and unit. */
    private static void add(List<ReportMetric> items, String source, String type, String unit, String... values) {
        // Splitting with limit 2 keeps any later bars in the label: "wp_busy|Busy work processes"
        // gives id wp_busy and label "Busy work processes". A value with no bar yields one part,
        // and reading parts[1] then throws ArrayIndexOutOfBoundsException. The constructor
        // receives id, source, label, unit, type and -1, in that order.
        for (String value : values) { String[] parts = value.split("\\|", 2); items.add(new ReportMetric(parts[0], source, parts[1], unit, type, -1)); }
    }
}
