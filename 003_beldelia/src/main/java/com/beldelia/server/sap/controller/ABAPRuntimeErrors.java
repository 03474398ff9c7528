/*
 * Collects ABAP dump counts over RFC starting from yesterday, stores them per day and error id,
 * and raises daily alerts. execute runs at most once per SAP_RUNTIME_ERROR_CHECK period and wraps
 * _check and checkAlerts in the "sap.runtime-errors" check, so the checkFailure, checkSummary and
 * measure calls inside them attach to that run. _check reads the dump table, validates each row,
 * adds it to one upsert batch and records per-day totals, then queues the batch to the
 * runtime-error store. checkAlerts then reads the stored daily sums back and queues an alert for
 * each day the alert setting rates.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.sap.SAPRFCController;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

public class ABAPRuntimeErrors extends RFCCaller {

    /**
     * Built from the system code and instance number, so each instance keeps its own batch key.
     */
    private final String batchKey;
    private Time timeCheck = new Time();

    public ABAPRuntimeErrors(SAPRFCController controller) {
        super("ABAPRuntimeErrors", controller);
        defineCheck("sap.runtime-errors", "ABAP runtime errors", () -> Periods.SAP_RUNTIME_ERROR_CHECK.time);
        batchKey = "ABAPRuntimeErrors_" + system.getCode() + "_" + instance.nr;
    }

    @Override
    public boolean execute() {
        // Until the period has elapsed the method returns false without starting a check run.
        if (!timeCheck.elapsed(Periods.SAP_RUNTIME_ERROR_CHECK)) return false;
        return collectCheck("sap.runtime-errors", "ABAP runtime errors collected and evaluated.", () -> {
            boolean collected = _check();
            // Runs even when _check failed, so alerts are evaluated from whatever is already
            // stored.
            checkAlerts();
            return collected;
        });
    }

    private boolean _check() {
        if (connector.connected().error) return false;
        // The RFC is asked for dumps from yesterday onward, passed as a dashed day.
        SAPTime st = new SAPTime().minusDay(1);
        checkSummary("ABAP runtime errors checked from " + st.dayDashed() + ".");
        SAPRFCFunction func = new SAPRFCFunction(connector, SAPRFCFunctions.SDF_EWA_GET_ABAP_DUMPS);
        func.read();
        if (func.error) return error(func.errorText);
        func.param("BEDATUM", st.dayDashed());
        func.enableTables("I_SNAP_ERROR_DAY");
        func.execute();
        if (func.error) return error(func.errorText);
        JCoTable table = func.table("I_SNAP_ERROR_DAY");
        // A missing table fails the check; no batch is queued in this case.
        if (table == null) return checkFailure("RFC did not return the ABAP runtime-error table.");
        JCOTableReader tr = new JCOTableReader(table);
        SRQueryBatch batch = new SRQueryBatch(batchKey);
        long total = 0;
        Map<String, Long> totals = new TreeMap<>();
        boolean validated = true;
        // Yesterday and today start at zero, so when every row validates a day without rows is
        // still measured as 0.
        totals.put(st.dayDashed(), 0L);
        totals.put(new SAPTime().dayDashed(), 0L);
        while (tr.next()) {
            ABAPRuntimeError item = new ABAPRuntimeError();
            String datum = tr.getString("DATUM");
            // Dashes are removed so a dashed day becomes a yyyyMMdd number; anything outside
            // 20000000 to 30000000 is rejected.
            item.date = Utils.toLong(datum.replace("-", ""));
            if (item.date < 20000000 || item.date > 30000000) {
                error("Incorrect date : " + datum);
                // One rejected row marks the run unvalidated, which suppresses every dump_count
                // measurement while the other rows are still saved.
                validated = false;
                continue;
            }
            item.errorid = tr.getString("ERROR_ID");
            String dumps = tr.getString("DUMPS");
            item.total = Utils.toLong(dumps);
            // A count below 1 is rejected the same way as a bad date.
            if (item.total < 1) {
                error("Incorrect total:" + dumps);
                validated = false;
                continue;
            }
            item.from = "RFC";
            total += item.total;
            // merge adds counts of several error ids on the same day, e.g. 3 and 4 give 7 for that
            // day.
            totals.merge(ReportFacts.day(datum).substring(2), item.total, Long::sum);
            add(item, batch);
        }
        log("Found:" + batch.size());
        // Each day total is recorded with "D:" plus the day key in the unit position.
        if (validated) for (Map.Entry<String, Long> entry : totals.entrySet())
            measure("dump_count", "all error categories", entry.getValue(), "D:" + entry.getKey(), "");
        checkSummary("Checked ABAP runtime errors from " + st.dayDashed() + "; " + total + " errors in " + batch.size() + " groups returned.");
        // The batch is handed to the store's queue, even if empty, rather than written here.
        manager.dbSAPRuntimeErrors.queue(batch);
        return true;
    }

    private void checkAlerts() {
        // The setting supplies the thresholds; when all of its levels are ignored, no query runs.
        AlertSetting alertSetting = AlertSettings.get(system, 56);
        if (alertSetting.allIgnored()) return;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // Yesterday as a yyyyMMdd number, the same form add writes into the date column.
        long date = Utils.toLong(LocalDate.now().minusDays(1).format(formatter));
        // Sums totals over all error ids per day for this system and keeps only days with a
        // positive sum.
        GenericTable result = manager.dbSAPRuntimeErrors.getData("select date,sum(total) dailytotal from srsap_runtimeerror_total  where sid=? and date>=?  group by date having dailytotal>0", system.id, date);
        if (result.error) {
            checkFailure(result.errorMessage);
            return;
        }
        while (result.next()) {
            long dailyTotal = result.getLong("dailytotal");
            String dateStr = result.getString("date");
            byte alertType = alertSetting.getType(dailyTotal);
            // getType maps the daily sum to an alert type; below 1 means that day raises no alert.
            if (alertType < 1) continue;
            String problem = "ABAP Runtime Error (Daily)";
            String subject = Utils.sapDateToDashed(dateStr);
            String message = dailyTotal + " runtime errors";
            manager.alerts.creator.queue(system, alertType, alertSetting.code, problem, subject, message);
        }
    }

    private void add(ABAPRuntimeError item, SRQueryBatch batch) {
        // The SQL is set on the first row only, and later rows add parameters; the upsert keys on
        // system, date and error id, so rereading a day overwrites its totals instead of adding to
        // them.
        if (batch.sql.isBlank()) {
            batch.sql = "INSERT  INTO srsap_runtimeerror_total(sid, hid, iid, date,errorid,total,readfrom,saved)  values (?,?,?,?,?,?,?,?)" +
                    "ON CONFLICT(sid,date,errorid) DO UPDATE SET total=excluded.total,saved=excluded.saved,hid=excluded.hid,iid=excluded.iid";
        }
        // Parameters follow the column order; saved is the current epoch milliseconds.
        batch.add(new SRQuery("", system.id, instance.hostID(), instance.id, item.date, item.errorid, item.total, item.from, System.currentTimeMillis()));
    }

    private void log(String text) {
        SRFileLogger.logDaily("st22_" + system.getCode(), system.getCode() + " " + instance.nr + " -- " + text);
    }

    /**
     * Records the message on the current check run and in the daily log, and returns false so
     * callers can return its result directly.
     */
    private boolean error(String text) {
        checkFailure(text);
        SRFileLogger.logDaily("st22_" + system.getCode(), system.getCode() + " " + instance.nr + " ERROR -- " + text);
        return false;
    }
}
