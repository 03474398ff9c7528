/*
 * Builds the host-related JSON sections of a system dashboard. It covers live CPU and memory from
 * each host's collector, 24-hour CPU history and 30-day daily CPU peaks from stored statistics
 * tables, file store capacity, disk I/O rates and 24-hour availability timelines. sections
 * assembles all of them; the database-backed ones go through DashboardCache under keys built from
 * context.cacheKey, and live can also be called on its own. Disk rates depend on a static map of
 * per-disk observations that outlives each call, so a disk shows rates only after its counters
 * have been seen at two different sample times. Each section is wrapped by DashboardJson.section
 * with the newest source timestamp found.
 */
package com.beldelia.server.api.dashboards.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.host.SRDisk;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public final class DashboardHosts {
    /**
     * One day in milliseconds (86,400,000), kept as a long so that multiples such as 30 * DAY do
     * not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Upper bound on DISKS entries; the surplus is trimmed at the end of diskIO, least recently
     * used first.
     */
    private static final int MAX_DISKS = 4096;
    /**
     * Shared by every request and context and guarded by synchronizing on the map itself. Access
     * order (true) makes iteration start at the least recently touched key, and computeIfAbsent on
     * an existing key counts as a touch.
     */
    private static final LinkedHashMap<String, DiskObservation> DISKS = new LinkedHashMap<>(32, 0.75f, true);

    private DashboardHosts() {
    }

    /**
     * Capacity and disk I/O are rebuilt on every call; diskIO must run on each poll because its
     * rates come from comparing successive observations.
     */
    public static ObjectNode sections(DashboardContext context, String include) {
        ObjectNode result = live(context);
        result.set("hostCpuHistory", DashboardCache.get(context.cacheKey + ":host-cpu-history", 60000,
                () -> cpuHistory(context)));
        result.set("hostCpuPeaks", DashboardCache.get(context.cacheKey + ":host-cpu-peaks", 300000,
                () -> cpuPeaks(context)));
        result.set("hostCapacity", capacity(context));
        result.set("hostDiskIO", diskIO(context));
        result.set("availability", DashboardCache.get(context.cacheKey + ":availability", 60000,
                () -> availability(context)));
        return result;
    }

    /**
     * With no hosts, returns a single unavailable section. A host without CPU data gets only its
     * identity fields and status unavailable. For the others, sourceAt comes from the short
     * history's "last" field and defaults to 0 when parsing failed, which marks the host
     * unavailable and nulls its CPU load.
     */
    public static ObjectNode live(DashboardContext context) {
        ObjectNode result = DashboardJson.obj();
        if (context.hosts.isEmpty()) {
            result.set("hostLive", DashboardJson.unavailable("No hosts are assigned to this system"));
            return result;
        }
        ArrayNode hosts = DashboardJson.arr();
        long latest = 0;
        for (Host host : context.hosts) {
            CPUMemory cpu = host.getCPU();
            ObjectNode item = DashboardJson.obj("id", host.id, "name", host.name,
                    "reachable", host.reachable(), "probeConnected", host.probeConnected());
            if (cpu == null) {
                item.put("status", "unavailable");
                hosts.add(item);
                continue;
            }
            JsonNode history = shortHistory(cpu);
            long sourceAt = history.path("last").asLong(0);
            latest = Math.max(latest, sourceAt);
            ArrayNode cpuPoints = DashboardJson.arr();
            List<JsonNode> samples = new ArrayList<>();
            history.path("history").forEach(samples::add);
            // Orders points by their "t" timestamp so the chart runs left to right whatever order
            // the history JSON uses.
            samples.sort(Comparator.comparingLong(sample -> sample.path("t").asLong()));
            for (JsonNode sample : samples) {
                cpuPoints.add(DashboardJson.obj("time", sample.path("t").asLong(), "value", sample.path("c").asDouble()));
            }
            item.set("history", cpuPoints);
            item.put("sourceAt", sourceAt);
            item.put("source", cpu.source == null ? "" : cpu.source);
            item.put("status", sourceAt > 0 ? "ready" : "unavailable");
            // CPU load is reported only when a sample timestamp exists; otherwise the JSON value
            // is null.
            item.set("cpu", number(sourceAt > 0 ? cpu.cpuLoad : null));
            // Example: total 16 and free 4 give 75.0 percent; a total of 0 gives null instead of a
            // division.
            item.set("memoryPercent", number(cpu.memoryTotal > 0
                    ? percentage(cpu.memoryTotal - cpu.memoryFree, cpu.memoryTotal) : null));
            item.set("swapPercent", number(cpu.swapTotal > 0
                    ? percentage(cpu.swapTotal - cpu.swapFree, cpu.swapTotal) : null));
            item.put("coreCount", cpu.coreCount);
            item.putNull("cores");
            hosts.add(item);
        }
        // latest is the newest sourceAt over all hosts, or 0 when none had history.
        result.set("hostLive", DashboardJson.section(
                DashboardJson.obj("hosts", hosts, "note",
                        "Existing collector samples; polling does not increase collection frequency"),
                latest, "system hosts", "latest collector sample"));
        return result;
    }

    /**
     * Runs one query per host for rows from the last 24 hours ordered by tm. A failed read marks
     * the host error, an empty result marks it unavailable, and in both cases points is an empty
     * array.
     */
    private static ObjectNode cpuHistory(DashboardContext context) {
        ArrayNode hosts = DashboardJson.arr();
        long latest = 0;
        long since = System.currentTimeMillis() - DAY;
        for (Host host : context.hosts) {
            GenericTable table = context.manager.dbStats.getData(
                    "select tm,cpu from srs_cpumem where hostid=? and tm>=? order by tm", host.id, since);
            ObjectNode item = DashboardJson.obj("id", host.id, "name", host.name);
            ArrayNode points = DashboardJson.arr();
            if (table.error) {
                item.put("status", "error");
                item.put("message", "CPU history could not be read");
            } else {
                while (table.next()) {
                    long time = table.getLong("tm");
                    latest = Math.max(latest, time);
                    points.add(DashboardJson.obj("time", time, "value", table.getDouble("cpu")));
                }
                item.put("status", points.isEmpty() ? "unavailable" : "ready");
            }
            item.set("points", points);
            hosts.add(item);
        }
        return DashboardJson.section(DashboardJson.obj("hosts", hosts,
                        "unit", "%", "aggregation", "Stored five-minute averages"),
                latest, "system hosts", "last 24 hours");
    }

    /**
     * Reads the hourly table grouped by day for the last 30 days, giving each day's highest and
     * mean hourly CPU. latest takes max(tm) per day rather than the day label, so it stays a
     * timestamp.
     */
    private static ObjectNode cpuPeaks(DashboardContext context) {
        ArrayNode hosts = DashboardJson.arr();
        long latest = 0;
        long since = System.currentTimeMillis() - 30 * DAY;
        for (Host host : context.hosts) {
            GenericTable table = context.manager.dbStats.getData(
                    "select day,max(cpu) as peak,avg(cpu) as average,max(tm) as sampled "
                            + "from srs_cpumem_hourly where hostid=? and tm>=? group by day order by day",
                    host.id, since);
            ObjectNode item = DashboardJson.obj("id", host.id, "name", host.name);
            ArrayNode days = DashboardJson.arr();
            if (table.error) {
                item.put("status", "error");
                item.put("message", "Daily CPU history could not be read");
            } else {
                while (table.next()) {
                    latest = Math.max(latest, table.getLong("sampled"));
                    days.add(DashboardJson.obj("day", table.getString("day"),
                            "peak", table.getDouble("peak"), "average", table.getDouble("average")));
                }
                item.put("status", days.isEmpty() ? "unavailable" : "ready");
            }
            item.set("days", days);
            hosts.add(item);
        }
        return DashboardJson.section(DashboardJson.obj("hosts", hosts, "unit", "%", "note",
                        "Peak hourly CPU average, not an instantaneous peak"),
                latest, "system hosts", "last 30 days");
    }

    /**
     * Memory and swap fields appear only when CPU data exists; used is clamped at 0 when free
     * exceeds total, and totals of 0 become null. File stores are listed for every host regardless
     * of CPU data.
     */
    private static ObjectNode capacity(DashboardContext context) {
        ArrayNode hosts = DashboardJson.arr();
        long latest = 0;
        for (Host host : context.hosts) {
            CPUMemory cpu = host.getCPU();
            ObjectNode item = DashboardJson.obj("id", host.id, "name", host.name);
            if (cpu != null) {
                // asLong() without a default yields 0 when the history could not be parsed.
                long sourceAt = shortHistory(cpu).path("last").asLong();
                latest = Math.max(latest, sourceAt);
                item.put("sourceAt", sourceAt);
                item.set("memoryTotal", number(cpu.memoryTotal > 0 ? cpu.memoryTotal : null));
                item.set("memoryUsed", number(cpu.memoryTotal > 0
                        ? Math.max(0L, cpu.memoryTotal - cpu.memoryFree) : null));
                item.set("swapTotal", number(cpu.swapTotal > 0 ? cpu.swapTotal : null));
                item.set("swapUsed", number(cpu.swapTotal > 0
                        ? Math.max(0L, cpu.swapTotal - cpu.swapFree) : null));
            }
            ArrayNode stores = DashboardJson.arr();
            List<SRFileStore> fileStores = new ArrayList<>(host.stores().values());
            // Sorts by fill ratio, fullest first. Example: 80 of 100 (0.8) comes before 50 of 200
            // (0.25); stores of size 0 get -1.0, sort last and are skipped below anyway.
            fileStores.sort(Comparator.comparingDouble(
                    (SRFileStore store) -> store.size > 0 ? (double) store.used / store.size : -1.0).reversed());
            for (SRFileStore store : fileStores) {
                // Zero-sized stores and those described as CD-ROM are left out, so neither can be
                // divided by zero in percentage.
                if (store.size > 0 && !"CD-ROM".equalsIgnoreCase(store.description)) {
                    latest = Math.max(latest, store.updated);
                    stores.add(DashboardJson.obj("name", store.name, "mount", store.mountPoint,
                            "total", store.size, "used", store.used, "free", Math.max(0L, store.size - store.used),
                            "percent", percentage(store.used, store.size), "writable", store.writable,
                            "sourceAt", store.updated));
                }
            }
            item.set("stores", stores);
            hosts.add(item);
        }
        return DashboardJson.section(DashboardJson.obj("hosts", hosts, "unit", "bytes"),
                latest, "system hosts", "latest collector samples");
    }

    /**
     * The whole pass holds the DISKS lock, so concurrent dashboards cannot interleave updates to
     * the same observation or to the eviction.
     */
    private static ObjectNode diskIO(DashboardContext context) {
        ArrayNode hosts = DashboardJson.arr();
        long latest = 0;
        long now = System.currentTimeMillis();
        synchronized (DISKS) {
            // Drops observations untouched for 30 minutes (1,800,000 ms) before processing, so a
            // disk that reappears after that starts warming again.
            DISKS.entrySet().removeIf(entry -> now - entry.getValue().seen > 30 * 60 * 1000L);
            for (Host host : context.hosts) {
                ArrayNode disks = DashboardJson.arr();
                List<SRDisk> diskList = new ArrayList<>(host.disks().values());
                diskList.sort(Comparator.comparing(disk -> disk.name == null ? "" : disk.name));
                for (SRDisk disk : diskList) {
                    // The key is scoped by context cache key and host id and falls back to the
                    // disk name when no hash exists, so separate contexts keep separate baselines.
                    String hash = disk.hash == null ? disk.name : disk.hash;
                    String key = context.cacheKey + ":" + host.id + ":" + hash;
                    DiskObservation observation = DISKS.computeIfAbsent(key, ignored -> new DiskObservation());
                    // seen is refreshed even when the sample has not changed, which keeps a
                    // still-visible disk from being evicted.
                    observation.seen = now;
                    observation.observe(disk);
                    latest = Math.max(latest, disk.updated);
                    ObjectNode item = DashboardJson.obj("id", hash, "name", disk.name,
                            "sourceAt", disk.updated, "queueDepth",
                            disk.queueLength >= 0 ? disk.queueLength : null,
                            "status", observation.status);
                    item.set("readBytesPerSecond", number(observation.readRate));
                    item.set("writeBytesPerSecond", number(observation.writeRate));
                    item.set("readIops", number(observation.readIops));
                    item.set("writeIops", number(observation.writeIops));
                    ArrayNode sparkline = DashboardJson.arr();
                    // Copies each point so the response gets its own nodes rather than the ones
                    // held in the shared deque.
                    observation.history.forEach(value -> sparkline.add(value.deepCopy()));
                    item.set("history", sparkline);
                    disks.add(item);
                }
                hosts.add(DashboardJson.obj("id", host.id, "name", host.name, "disks", disks));
            }
            // Trims least recently touched entries first; entries touched in this pass are the
            // most recent, so they go last.
            while (DISKS.size() > MAX_DISKS) {
                DISKS.remove(DISKS.keySet().iterator().next());
            }
        }
        return DashboardJson.section(DashboardJson.obj("hosts", hosts, "note",
                        "Rates between existing disk samples; observed while the dashboard is open"),
                latest, "system hosts", "observed session, normal collector cadence");
    }

    /**
     * Databases are included only when context.isAbap is set. latest is the newest clipped segment
     * end over all rows; rows that failed to read have no sourceAt and count as 0.
     */
    private static ObjectNode availability(DashboardContext context) {
        ArrayNode rows = DashboardJson.arr();
        long now = System.currentTimeMillis();
        long start = now - DAY;
        // item type codes: 2 = host, 3 = instance, 4 = database
        for (Host host : context.hosts) {
            availabilityRow(context, rows, host.id, (byte) 2, host.name, start, now);
        }
        for (Instance instance : context.instances) {
            availabilityRow(context, rows, instance.id, (byte) 3, instance.name, start, now);
        }
        if (context.isAbap) {
            for (SRDatabase database : context.databases) {
                availabilityRow(context, rows, database.id, (byte) 4,
                        database.name, start, now);
            }
        }
        long latest = 0;
        for (JsonNode row : rows) {
            latest = Math.max(latest, row.path("sourceAt").asLong());
        }
        return DashboardJson.section(DashboardJson.obj("rows", rows, "start", start, "end", now),
                latest, "system hosts and instances", "last 24 hours");
    }

    /**
     * Reads the status segments that overlap [start, end] and clips each one to that window.
     * Example: a segment 1000–5000 with start 3000 becomes 3000–5000; a segment that clips to zero
     * length is dropped. A row is appended in every case, with an empty segments array on error.
     */
    private static void availabilityRow(DashboardContext context, ArrayNode rows, int itemId, byte type,
            String name, long start, long end) {
        ObjectNode row = DashboardJson.obj("id", itemId, "type", type, "name", name);
        ArrayNode segments = DashboardJson.arr();
        try {
            GenericTable table = context.manager.availability.database().getData(
                    "select start,end,status from sra_available_change where type=? and itemid=? "
                            + "and end>=? and start<=? order by start", type, itemId, start, end);
            if (table.error) {
                row.put("status", "error");
                row.put("message", "Availability history could not be read");
            } else {
                long sourceAt = 0;
                while (table.next()) {
                    long segmentStart = Math.max(start, table.getLong("start"));
                    long segmentEnd = Math.min(end, table.getLong("end"));
                    if (segmentEnd <= segmentStart) continue;
                    sourceAt = Math.max(sourceAt, segmentEnd);
                    segments.add(DashboardJson.obj("start", segmentStart, "end", segmentEnd,
                            "up", table.getInt("status") == 1));
                }
                row.put("sourceAt", sourceAt);
                row.put("status", segments.isEmpty() ? "unavailable" : "ready");
            }
        } catch (Exception e) {
            row.put("status", "error");
            row.put("message", "Availability history could not be read");
        }
        row.set("segments", segments);
        rows.add(row);
    }

    /**
     * On any parse or retrieval exception returns an empty object, so callers reading "last" get
     * 0.
     */
    private static JsonNode shortHistory(CPUMemory cpu) {
        try {
            return DashboardJson.MAPPER.readTree(cpu.getShortHistory(0L, false));
        } catch (Exception e) {
            return DashboardJson.obj();
        }
    }

    /**
     * Turns null, NaN and infinite values into JSON null, so callers can pass a conditional null
     * or an unfinished rate directly.
     */
    private static JsonNode number(Number value) {
        return value == null || !Double.isFinite(value.doubleValue())
                ? DashboardJson.MAPPER.getNodeFactory().nullNode()
                : DashboardJson.MAPPER.valueToTree(value);
    }

    /**
     * Clamps the result to 0–100. Example: part 150 of total 100 gives 100; a total of 0 or less
     * gives 0.
     */
    private static double percentage(long part, long total) {
        return total > 0 ? Math.max(0, Math.min(100, 100.0 * part / total)) : 0;
    }

    /**
     * Per-disk state between polls: the last accepted counters and sample time, the rates derived
     * from them, a status, and up to 120 sparkline points.
     */
    private static final class DiskObservation {
        /**
         * seen is the wall-clock time of the last diskIO touch, used for eviction; time is the
         * last accepted sample time, where 0 means no baseline.
         */
        long seen;
        long time;
        long reads;
        long writes;
        long readBytes;
        long writeBytes;
        Double readRate;
        Double writeRate;
        Double readIops;
        Double writeIops;
        String status = "warming";
        ArrayDeque<ObjectNode> history = new ArrayDeque<>();

        /**
         * Called on every poll with the current disk sample and updates the rates only when the
         * collector has produced a new sample.
         */
        void observe(SRDisk disk) {
            long sampleTime = disk.updated;
            // A missing timestamp or any negative counter clears the baseline and the rates but
            // keeps the sparkline history.
            if (sampleTime <= 0 || disk.readBytes < 0 || disk.writeBytes < 0 || disk.reads < 0 || disk.writes < 0) {
                time = 0;
                status = "unavailable";
                readRate = writeRate = readIops = writeIops = null;
                return;
            }
            // Repeating the same sample keeps the previous rates, so polling faster than the
            // collector does not show zero rates.
            if (sampleTime == time) {
                return;
            }
            // Counters or time going backwards, as after a counter reset, cannot yield a valid
            // delta.
            boolean baseChanged = time > 0 && (sampleTime < time || disk.readBytes < readBytes
                    || disk.writeBytes < writeBytes || disk.reads < reads || disk.writes < writes);
            // With no baseline, a changed base or a gap over 10 minutes (600,000 ms), rates reset
            // to warming. A null point is added only when a baseline existed, so the sparkline
            // shows a break instead of joining distant samples.
            if (time <= 0 || baseChanged || sampleTime - time > 10 * 60 * 1000L) {
                readRate = writeRate = readIops = writeIops = null;
                status = "warming";
                if (time > 0) {
                    history.add(DashboardJson.obj("time", sampleTime, "read", null, "write", null));
                }
                while (history.size() > 120) {
                    history.removeFirst();
                }
            } else {
                // Example: read bytes rising from 1,000,000 to 4,000,000 over 60,000 ms give
                // 3,000,000 / 60 = 50,000 bytes per second.
                double seconds = (sampleTime - time) / 1000.0;
                readRate = (disk.readBytes - readBytes) / seconds;
                writeRate = (disk.writeBytes - writeBytes) / seconds;
                readIops = (disk.reads - reads) / seconds;
                writeIops = (disk.writes - writes) / seconds;
                status = "ready";
                history.add(DashboardJson.obj("time", sampleTime, "read", readRate, "write", writeRate));
                while (history.size() > 120) {
                    history.removeFirst();
                }
            }
            // Both the reset branch and the rate branch store the new baseline, so the next sample
            // is measured against this one.
            time = sampleTime;
            reads = disk.reads;
            writes = disk.writes;
            readBytes = disk.readBytes;
            writeBytes = disk.writeBytes;
        }
    }
}
