/*
 * Catalogue of the measurements that reports may reference: a fixed pilot list plus the metrics
 * that ExpansionMetrics supplies. Each entry carries its source, label, unit, kind and an alarm
 * number. Lookups go by id, ST06 aliases map to pilot ids, and json() gives the map form used in
 * report evidence.
 */
package com.beldelia.server.reporting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * One reporting metric. kind separates gauges, reported ratios and counter snapshots, and the unit
 * may be a percent, a count or CCMS native.
 */
public record ReportMetric(String id, String source, String label, String unit, String kind, int alarm) {
    private static final List<ReportMetric> PILOT = List.of(
            new ReportMetric("cpu", "st06", "Host CPU utilization", "%", "gauge",10),
            new ReportMetric("memory_free", "st06", "Free host memory", "CCMS native", "gauge",11),
            new ReportMetric("memory_total", "st06", "Configured host memory", "CCMS native", "gauge",11),
            new ReportMetric("swap_free", "st06", "Free host swap", "CCMS native", "gauge",11),
            new ReportMetric("swap_total", "st06", "Configured host swap", "CCMS native", "gauge",11),
            new ReportMetric("disk_free", "st06", "Free filesystem space", "CCMS native", "gauge",12),
            new ReportMetric("disk_used_pct", "st06", "Filesystem utilization", "%", "gauge",12),
            new ReportMetric("buffer_hit_pct", "saptune", "SAP buffer hit ratio", "%", "reported_ratio",66),
            new ReportMetric("buffer_requests", "saptune", "SAP buffer requests", "count", "counter_snapshot",66),
            new ReportMetric("buffer_hits", "saptune", "SAP buffer hits", "count", "counter_snapshot",66),
            new ReportMetric("buffer_swaps", "saptune", "SAP buffer swaps", "count", "counter_snapshot",68),
            new ReportMetric("buffer_used_pct", "saptune", "SAP buffer space utilization", "%", "gauge",67),
            new ReportMetric("paging_used_pct", "saptune", "SAP paging area utilization", "%", "gauge",67),
            new ReportMetric("roll_used_pct", "saptune", "SAP roll area utilization", "%", "gauge",67),
            new ReportMetric("heap_used_pct", "saptune", "SAP heap utilization", "%", "gauge",67),
            new ReportMetric("extended_used_pct", "saptune", "SAP extended memory utilization", "%", "gauge",67),
            new ReportMetric("extended_global_used_pct", "saptune", "SAP extended global memory utilization", "%", "gauge",67));
    /**
     * Pilot metrics come first. Because get returns the first match, a pilot id wins over an
     * expansion metric with the same id.
     */
    public static final List<ReportMetric> ALL = Stream.concat(PILOT.stream(), ExpansionMetrics.all().stream()).toList();
    /**
     * Linear search by id; an unknown id throws IllegalArgumentException.
     */
    public static ReportMetric get(String id) {
        return ALL.stream().filter(m -> m.id.equals(id)).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown reporting metric"));
    }
    /**
     * Maps an ST06 alias to a pilot metric id, for example "CPU_Utilization" to "cpu". Unknown
     * aliases give an empty string rather than an exception.
     */
    public static String st06(String alias) { return switch (alias) { case "CPU_Utilization" -> "cpu"; case "MemoryFree" -> "memory_free"; case "MemoryConfigured" -> "memory_total"; case "MemoryMO_SwapFree" -> "swap_free"; case "MemoryMO_SwapConf" -> "swap_total"; case "FilesystemFreeSpace" -> "disk_free"; case "FilesystemPercentageUsed" -> "disk_used_pct"; default -> ""; }; }
    /**
     * LinkedHashMap keeps the keys in the order id, source, label, unit, kind, alarm in serialized
     * output.
     */
    public Map<String, Object> json() { Map<String,Object>m=new LinkedHashMap<>(); m.put("id",id); m.put("source",source); m.put("label",label); m.put("unit",unit); m.put("kind",kind); m.put("alarm",alarm); return m; }
}
