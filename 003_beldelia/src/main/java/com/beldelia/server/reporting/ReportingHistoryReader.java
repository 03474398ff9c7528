/*
 * Periodically turns stored ABAP history for five sources into per-day report measurements on one
 * background thread. Each tick builds sorted (instance, source) tasks from ABAP instances whose
 * history this server owns, then reads up to 20 of them, resuming round-robin where the last tick
 * stopped. A read runs only after a recent successful or partial collection and once a supporting
 * SQLite index exists. It then aggregates yesterday and today, fills missing days with zeros and
 * passes the result to the expansion. Status goes to service.state, and close stops the thread.
 */
package com.beldelia.server.reporting;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.sap.Instance;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Background reader which turns stored ABAP history into report summaries. */
final class ReportingHistoryReader implements AutoCloseable {
    /**
     * Each id needs a case in query, index and the database switch in read.
     */
    private static final List<String> SOURCES = List.of(
            "sap.jobs.history", "sap.update-errors", "sap.mail-errors",
            "sap.security-audit", "sap.authorization-changes");
    private final ReportingService service;
    /**
     * One daemon thread serialises all reads, so cursor and the indexes map are only touched from
     * this thread and need no locking.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "BeldeLia-ReportingHistory");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True while a batch is submitted or running; ticks arriving meanwhile are dropped, not
     * queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Round-robin position kept across ticks; floorMod keeps the index in range even after
     * overflow, e.g. cursor 25 with 7 tasks reads index 4.
     */
    private int cursor;
    /**
     * Volatile so the reader thread sees close() and stops between reads.
     */
    private volatile boolean closed;
    /**
     * One future per source, so each index is queued at most once per reader; a failed result
     * stays cached and fails every later read of that source.
     */
    private final Map<String, CompletableFuture<QueryResult>> indexes = new HashMap<>();

    private record Task(Instance instance, String source) { }

    ReportingHistoryReader(ReportingService service) {
        this.service = service;
    }

    void tick() {
        // compareAndSet lets only one batch be in flight at a time.
        if (closed || !busy.compareAndSet(false, true)) return;
        try {
            reader.execute(() -> {
                try {
                    List<Task> tasks = new ArrayList<>();
                    for (Instance instance : service.manager.instances.getList(0L, 0L, false)) {
                        if (!instance.abap) continue;
                        for (String source : SOURCES) {
                            if (service.expansion.historyOwner(instance, source)) {
                                tasks.add(new Task(instance, source));
                            }
                        }
                    }
                    // A stable order keeps the cursor pointing at the same pairs between ticks,
                    // whatever order getList returns.
                    tasks.sort(Comparator.comparingInt((Task task) -> task.instance.id)
                            .thenComparing(Task::source));
                    // With 7 tasks a tick reads each once; with none the loop is skipped, so
                    // floorMod never divides by zero.
                    int batch = Math.min(20, tasks.size());
                    for (int i = 0; i < batch && !closed; i++) {
                        read(tasks.get(Math.floorMod(cursor++, tasks.size())));
                    }
                } finally {
                    busy.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            busy.set(false);
            return;
        }
    }

    /**
     * Reports its outcome only through service.state or service.expansion.history; exceptions
     * inside the try become an error state.
     */
    private void read(Task task) {
        Manager manager = service.manager;
        Instance instance = task.instance;
        int sid = instance.SID;
        LocalDate today = LocalDate.now();
        // The window runs from yesterday through today, both as yyyyMMdd strings bound into the
        // query.
        String week = today.minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        String end = today.format(DateTimeFormatter.BASIC_ISO_DATE);
        DatabaseSQLite database = switch (task.source) {
            case "sap.jobs.history" -> manager.dbJobs;
            case "sap.update-errors" -> manager.dbSAPUpdateErrors;
            case "sap.mail-errors" -> manager.dbSAPMailErrors;
            case "sap.security-audit" -> manager.dbSAPAudit;
            case "sap.authorization-changes" -> manager.dbSAP;
            default -> null;
        };
        String sql = query(task.source);
        String indexSql = index(task.source);
        if (database == null) return;
        try {
            String entity = service.expansion.entityFor("instance", instance.id,
                    ReportSource.find(task.source));
            // Uses ISO dates with dashes from LocalDate.toString, unlike the query bounds; without
            // a success or partial collection since yesterday the task returns without any state
            // change.
            if (service.repository.read("SELECT 1 FROM sr_report_collection WHERE source=? "
                            + "AND entity=? AND day>=? AND outcome IN ('success','partial') LIMIT 1",
                    task.source, entity, today.minusDays(1).toString()).isEmpty()) return;
            // While the index build is pending the task reports indexing and is retried when the
            // cursor returns to it.
            if (!indexed(task.source, database, indexSql)) {
                service.state(instance, task.source, "indexing",
                        "Preparing the local history index before reading report summaries");
                return;
            }
            // Parameters fill the sid, start and end placeholders in that order.
            GenericTable rows = database.getData(sql, sid, week, end);
            if (rows.error) {
                service.state(instance, task.source, "error", "Stored reporting history query failed");
                return;
            }
            List<CheckMeasurement> measurements = new ArrayList<>();
            // Counts rows, not distinct categories; every query stops at 128 rows, so reaching 128
            // means results may be cut off.
            int categories = 0;
            // Holds day/category keys for job statuses and bare day keys for the other sources, so
            // the zero-fill below can tell what appeared.
            Set<String> aggregateDays = new HashSet<>();
            while (rows.next()) {
                categories++;
                String day = ReportFacts.day(rows.getString("day"));
                String category = rows.getString("category");
                aggregateDays.add(day + "/" + category);
                aggregateDays.add(day);
                // The query returns only statuses F and A, so any non-F row counts as cancelled;
                // each row gives a count, summed runtime and summed delay.
                if (task.source.equals("sap.jobs.history")) {
                    measurements.add(new CheckMeasurement(category.equals("F")
                            ? "job_finished" : "job_cancelled", "recorded executions",
                            rows.getLong("amount"), day, ""));
                    measurements.add(new CheckMeasurement("job_runtime_seconds",
                            "status " + category, rows.getDouble("runtime"), day, ""));
                    measurements.add(new CheckMeasurement("job_delay_seconds",
                            "status " + category, rows.getDouble("delay"), day, ""));
                } else {
                    String metric = switch (task.source) {
                        case "sap.update-errors" -> "update_errors";
                        case "sap.mail-errors" -> "mail_errors";
                        case "sap.security-audit" -> "audit_events";
                        default -> "authorization_changes";
                    };
                    measurements.add(new CheckMeasurement(metric,
                            ReportFacts.label("stored category " + category),
                            rows.getLong("amount"), day, ""));
                }
            }
            // Adds zero measurements for any window day without rows, e.g. job rows for F only
            // yesterday add zero A measurements for yesterday and zero F and A for today.
            for (String day : List.of(ReportFacts.day(week), ReportFacts.day(end))) {
                if (task.source.equals("sap.jobs.history")) {
                    for (String status : List.of("F", "A")) {
                        if (!aggregateDays.contains(day + "/" + status)) {
                            measurements.add(new CheckMeasurement(status.equals("F")
                                    ? "job_finished" : "job_cancelled", "recorded executions", 0.0, day, ""));
                            measurements.add(new CheckMeasurement("job_runtime_seconds",
                                    "status " + status, 0.0, day, ""));
                            measurements.add(new CheckMeasurement("job_delay_seconds",
                                    "status " + status, 0.0, day, ""));
                        }
                    }
                } else if (!aggregateDays.contains(day)) {
                    String metric = switch (task.source) {
                        case "sap.update-errors" -> "update_errors";
                        case "sap.mail-errors" -> "mail_errors";
                        case "sap.security-audit" -> "audit_events";
                        default -> "authorization_changes";
                    };
                    measurements.add(new CheckMeasurement(metric,
                            "stored records (none found)", 0.0, day, ""));
                }
            }
            // The final argument is true only when fewer than 128 rows came back.
            service.expansion.history(instance, task.source, measurements,
                    ReportFacts.day(week), ReportFacts.day(end), categories < 128);
            if (categories >= 128) {
                service.state(instance, task.source, "partial",
                        "Stored-history summary reached its category limit");
            }
        } catch (Exception exception) {
            service.state(instance, task.source, "error",
                    "Stored reporting history could not be summarized");
        }
    }

    /**
     * Each query groups by day and category with the same 128-row limit checked in read;
     * placeholders are sid, start day, end day.
     */
    static String query(String source) {
        return switch (source) {
            // The inner query keeps one row per hash, taken from its highest saved value through
            // SQLite's bare-column rule for MAX. Negative durations and delays clamp to zero and
            // are divided by 1000, e.g. 1500 and -200 sum to 1.5.
            case "sap.jobs.history" -> "SELECT enddate day,status category,COUNT(*) amount,"
                    + "SUM(MAX(0,duration))/1000.0 runtime,SUM(MAX(0,delay))/1000.0 delay "
                    + "FROM (SELECT *,MAX(saved) latest_saved FROM srj_jobs WHERE sid=? "
                    + "AND enddate>=? AND enddate<=? AND status IN ('F','A') GROUP BY hash) "
                    + "GROUP BY enddate,status LIMIT 128";
            // COUNT(DISTINCT hash) counts repeated stored copies of one error once.
            case "sap.update-errors" -> "SELECT date day,status category,COUNT(DISTINCT hash) amount "
                    + "FROM srsap_update_errors WHERE sid=? AND date>=? AND date<=? "
                    + "GROUP BY date,status LIMIT 128";
            case "sap.mail-errors" -> "SELECT date day,status category,COUNT(DISTINCT hash) amount "
                    + "FROM srsap_mail_errors WHERE sid=? AND date>=? AND date<=? "
                    + "GROUP BY date,status LIMIT 128";
            // Only rows with caller=0 are counted, grouped by the alt column.
            case "sap.security-audit" -> "SELECT date day,alt category,COUNT(DISTINCT longhash) amount "
                    + "FROM srsap_audit_logs WHERE sid=? AND date>=? AND date<=? AND caller=0 "
                    + "GROUP BY date,alt LIMIT 128";
            case "sap.authorization-changes" -> "SELECT udate day,action category,COUNT(DISTINCT hash) amount "
                    + "FROM sap_suim_authorization_changes WHERE sid=? AND udate>=? AND udate<=? "
                    + "GROUP BY udate,action LIMIT 128";
            default -> throw new IllegalArgumentException("Unknown stored-history source");
        };
    }

    /**
     * Each index covers the sid and day columns its query filters on, with caller added for audit
     * logs; IF NOT EXISTS makes repeated runs harmless.
     */
    static String index(String source) {
        return switch (source) {
            case "sap.jobs.history" -> "CREATE INDEX IF NOT EXISTS sr_report_jobs_day ON srj_jobs(sid,enddate)";
            case "sap.update-errors" -> "CREATE INDEX IF NOT EXISTS sr_report_update_day ON srsap_update_errors(sid,date)";
            case "sap.mail-errors" -> "CREATE INDEX IF NOT EXISTS sr_report_mail_day ON srsap_mail_errors(sid,date)";
            case "sap.security-audit" ->
                    "CREATE INDEX IF NOT EXISTS sr_report_audit_day ON srsap_audit_logs(sid,caller,date)";
            case "sap.authorization-changes" ->
                    "CREATE INDEX IF NOT EXISTS sr_report_authorization_day "
                            + "ON sap_suim_authorization_changes(sid,udate)";
            default -> throw new IllegalArgumentException("Unknown stored-history source");
        };
    }

    /**
     * Never blocks: the first call queues index creation and later calls poll the cached future.
     * If queueing is refused nothing is cached, so the next read tries again.
     */
    private boolean indexed(String source, DatabaseSQLite database, String indexSql) throws Exception {
        CompletableFuture<QueryResult> future = indexes.get(source);
        if (future == null) {
            SRQueryBatch batch = new SRQueryBatch("reporting_history_index");
            batch.addMixed(new SRQuery(indexSql));
            future = new CompletableFuture<>();
            batch.future = future;
            if (!database.queue(batch)) {
                throw new IllegalStateException("Local history index was not queued");
            }
            indexes.put(source, future);
        }
        if (!future.isDone()) return false;
        // get returns at once because the future is done; an exceptional completion throws here
        // and read reports an error.
        if (future.get().error) throw new IllegalStateException("Local history index could not be prepared");
        return true;
    }

    @Override
    public void close() {
        // Set before shutdown so a running batch stops between reads; shutdownNow interrupts the
        // current read, and the wait is capped at five seconds.
        closed = true;
        reader.shutdownNow();
        try {
            reader.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that the interrupted wait cleared.
            Thread.currentThread().interrupt();
        }
    }
}
