/*
 * Runs a background thread that prunes old data once a day. The constructor starts the thread,
 * which waits five minutes and then, on each pass, queues time-based deletes on several databases
 * before deleting old log and crash-dump files. Errors in either part go to the oldlogremover file
 * log, and the loop carries on. dispose only sets a flag that is checked between passes, so the
 * thread ends after its current daily sleep.
 */
package com.beldelia.server.logs;

import com.beldelia.common.database.SRQuery;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class SROldLogRemover extends Thread implements Disposable {

    private Manager manager;
    private volatile boolean disposed = false;

    public SROldLogRemover(Manager manager) {
        super("BeldeLia old log remover");
        this.manager = manager;

        // Starting in the constructor means the thread runs as soon as the object exists.
        this.start();
    }

    @Override
    public void run() {
        // 5 * 60 * 1000 = 300000 ms before the first pass.
        Utils.sleep(5 * 60 * 1000);
        while (!disposed) {

            try {
                remove();
            } catch (Exception e) {
                error("SROldLogRemover - " + Utils.exception(e));
            }

            // Called outside the database try, so file cleanup still runs when a query step
            // throws.
            removeFiles();

            // 24 * 60 * 60 * 1000 = 86400000 ms, which fits in an int.
            Utils.sleep(24 * 60 * 60 * 1000);
        }
    }

    /**
     * The deletes are only queued here, not run.
     */
    private void remove() {

        // Keep 3 months log of rfc calls.
        long beforeThreeMonth = System.currentTimeMillis() - (90 * 24 * 60 * 60 * 1000L);

        // Remove by time:
        // From Stats databases:
        long beforeStatsLimit = System.currentTimeMillis() - (375 * 24 * 60 * 60 * 1000L);

        // 90 days is 7,776,000,000 ms and 375 days is 32,400,000,000 ms; the trailing L makes the
        // last multiplication long, so the value does not overflow int.
        manager.dbRFCLog.queue(new SRQuery("delete from srsap_rfc_logs where tm<?", beforeThreeMonth));
        // Stats tables keep a little over a year.
        manager.dbStats.queue(new SRQuery("delete from srs_total_alerts where tm<?", beforeStatsLimit));
        manager.dbStats.queue(new SRQuery("delete from srs_cpumem_hourly where tm<?", beforeStatsLimit));
        manager.dbSAPTableLocks.queue(new SRQuery("delete from sr_sap_table_lock_counts where tm<?", beforeThreeMonth));
        manager.dbSAPTableLocks.queue(new SRQuery("delete from sr_sap_table_lock_logs where tm<?", beforeThreeMonth));
        removeOldJobs();

        removeAudit();
    }

    private void removeOldJobs() {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
        // minusMonths counts calendar months, and the cutoff is midnight at the start of that day,
        // written as yyyyMMdd followed by six zeros.
        LocalDate date = LocalDate.now().minusMonths(3);
        String last = date.format(dtf) + "000000";

        // Delete old jobs from table.
        String query = "delete from srj_jobs where scheduled<" + last;

        // The cutoff is placed in the SQL without quotes, so scheduled is compared against a
        // 14-digit number.
        manager.dbJobs.queue(new SRQuery(query));

    }

    private void removeAudit() {
        // Audit rows are kept for three years; the cutoff comes from SAPTime's dateTime.
        SAPTime time = new SAPTime().minusYear(3);
        SRQuery query = new SRQuery("delete from srsap_audit_logs where dt<?", time.dateTime);
        manager.dbSAPAudit.queue(query);

        // Log As well:
        SRFileLogger.logDaily("SAPAudit", "CLEAR OLD LOGS - Start:" + time);
    }

    /**
     * Each step has its own try, so a failure with log files still lets dumps be checked.
     */
    private void removeFiles() {
        log("Checking files...");
        try {
            _removeLogFiles();
        } catch (Exception e) {
            this.error(Utils.exception(e));
        }

        try {
            _removeDumps();
        } catch (Exception e) {
            this.error(Utils.exception(e));
        }

    }

    /**
     * Returns true, and error returns false, so callers can log and return their result in one
     * statement.
     */
    private boolean log(String message) {
        SRFileLogger.log("oldlogremover", message);
        return true;
    }

    private boolean error(String error) {
        SRFileLogger.log("oldlogremover", "ERROR - " + error);
        return false;
    }

    private boolean _removeLogFiles() {

        // Resolved against the process working directory.
        File logsDir = new File("logs");
        if (logsDir == null || !logsDir.isDirectory()) {
            return error("no logs folder");
        }

        File[] files = logsDir.listFiles();
        if (files == null || files.length < 1) {
            return error("no files in logs folder");
        }

        // 1000L * 30 * 24 * 60 * 60 = 2,592,000,000 ms, which is 30 days.
        long monthAgo = System.currentTimeMillis() - (1000L * 30 * 24 * 60 * 60);
        String deleted = "";

        for (File file : files) {
            try {

                if (!file.isFile()) {
                    continue;
                }

                String fname = file.getName().toLowerCase();

                // Not LOG files so ignore it.
                if (!fname.endsWith(".txt")) {
                    continue;
                }

                // Seems new log file, Ignore it.
                if (file.lastModified() > monthAgo) {
                    continue;
                }

                // Names are collected so one log line lists every removal; each name is recorded
                // before delete is called, whatever delete returns.
                deleted = deleted + " " + file.getName();

                file.delete();

            } catch (Exception e) {
                this.error("Can not process file - " + Utils.exception(e));
            }
        }

        if (!deleted.isBlank()) {
            this.log("DELETED:" + deleted);
        } else {
            this.log("Didn't find any log files to remove");
        }

        return true;
    }

    /**
     * Matches .mdmp files and JVM crash logs named hs_err*.log, ignoring case.
     */
    private boolean isDump(File file) {
        String fname = file.getName().toLowerCase();

        // A mini DUMP file
        if (fname.endsWith(".mdmp")) {
            return true;
        }

        // java VM error logs
        if (fname.startsWith("hs_err") && fname.endsWith(".log")) {
            return true;
        }

        return false;
    }

    private boolean _removeDumps() {

        // Get Working dir.
        File fdir = new File(".");

        File[] files = fdir.listFiles();
        if (files == null || files.length < 1) {
            return error("cannot check current working directory for dumps");
        }

        // Keep dumps for 3 Months
        long threeMonthAgo = System.currentTimeMillis() - (90L * 24 * 60 * 60 * 1000);

        // Dumps modified within 90L * 24 * 60 * 60 * 1000 = 7,776,000,000 ms are kept.
        String deleted = "";

        for (File file : files) {
            try {
                if (!file.isFile()) {
                    continue;
                }

                // Check if dump
                if (!isDump(file)) {
                    continue;
                }

                // Seems new file so leave it.
                if (file.lastModified() > threeMonthAgo) {
                    continue;
                }

                deleted = deleted + " " + file.getName();

                file.delete();

            } catch (Exception e) {
                this.error("Can not process file - " + Utils.exception(e));

            }

        }

        if (!deleted.isBlank()) {
            this.log("DELETED DUMPS:" + deleted);
        } else {
            this.log("Didn't find any dump files to remove");
        }

        return true;
    }

    @Override
    public synchronized void dispose() {
        disposed = true;
    }
}
