/*
 * Builds a JSON report of job activity for one system id and time window by running several
 * queries and adding each result set as a named array to one shared SRJson document. getReport
 * stores the id, window and row limit in instance fields, runs its own four job queries and then
 * calls the helper methods. The helpers read those same fields, so they see only the values of the
 * latest getReport call. Job queries go through manager.dbJobs with bound parameters, while the
 * two error-count queries write their filters into the SQL text and also copy that text into the
 * output.
 */
package com.beldelia.server.api.sap.report;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;

public class SAPReport {
    private Manager manager;
    /**
     * Window bounds as passed to getReport; the job queries bind them directly as parameters.
     */
    private long start, end;
    /**
     * The same bounds wrapped as SAPTime, built from their decimal text, whose dayLong values
     * filter the day-keyed error tables.
     */
    private SAPTime stStart, stEnd;
    /**
     * Row cap appended as text to every query, so a limit of 10 ends each statement with limit 10
     * and each query returns at most 10 rows.
     */
    private int limit;
    private long sid;




    public SAPReport(Manager manager) {
        this.manager = manager;
    }

    /**
     * Fills the fields before any query because every helper reads them. Each array is added
     * before its rows are read, in the order cancelledjobs, topdurations, overlapped, frequencies,
     * then the helper arrays.
     */
    public String getReport(long sid, long start, long end, int limit) {
        this.start = start;
        this.end = end;
        this.limit = limit;
        stStart = new SAPTime("" + start);
        stEnd = new SAPTime("" + end);
        this.sid = sid;
        SRJson json;
        String sql;
        GenericTable t;
        SRJsonNode array;
        SRJsonNode node;


        json = new SRJson();

        // Selects status 'A' rows scheduled at or after start and ended at or before end. Both
        // columns are compared against the window, so a job scheduled inside the window but ending
        // after it is left out.
        sql = "select sid,hid,iid,jid,scode,inr,name,period,duration,delay,scheduled,"
                + "started,end,periodic,user,status,host " +
                " from srj_jobs where sid=? and scheduled>=? and end<=? and status='A' limit " + limit;
        t = manager.dbJobs.getData(sql, sid, start, end);
        array = json.addArray("cancelledjobs");
        while (t.next()) {
            // Node keys are three-letter forms of the column names, and topdurations, overlapped
            // and overlappeddb use the same mapping, the last two adding stt.
            node = new SRJsonNode();
            node.add("sid",
                    t.getLong("sid"));
            node.add("hst",
                    t.getString("host"));
            node.add("inr", t.getString("inr"));
            node.add("scd", t.getString("scode"));
            node.add("nam",
                    t.getString("name"));
            node.add("sch",
                    t.getLong("scheduled"));
            node.add("str",
                    t.getLong("started"));
            node.add("end",
                    t.getLong("end"));
            node.add("per",
                    t.getByte("periodic"));
            node.add("usr",
                    t.getString("user"));
            node.add("dur",
                    t.getLong("duration"));

            array.addToArray(node);
        }

        // Same window with any status, longest duration first, so the array holds the limit
        // longest runs.
        sql = "select sid,hid,iid,jid,scode,inr,name,period,duration,delay,scheduled,"
                + "started,end,periodic,user,status,host " +
                " from srj_jobs where sid=? and scheduled>=? and end<=? order by duration desc limit " + limit;
        t = manager.dbJobs.getData(sql, sid, start, end);
        array = json.addArray("topdurations");
        while (t.next()) {
            node = new SRJsonNode();
            node.add("sid",
                    t.getLong("sid"));
            node.add("hst",
                    t.getString("host"));
            node.add("inr", t.getString("inr"));
            node.add("scd", t.getString("scode"));
            node.add("nam",
                    t.getString("name"));
            node.add("sch",
                    t.getLong("scheduled"));
            node.add("str",
                    t.getLong("started"));
            node.add("end",
                    t.getLong("end"));
            node.add("per",
                    t.getByte("periodic"));
            node.add("usr",
                    t.getString("user"));
            node.add("dur",
                    t.getLong("duration"));

            array.addToArray(node);
        }

        // Keeps jobs whose hash appears in srj_overlapped; the status is unfiltered here, so each
        // row also carries it under stt.
        sql = "select sid,hid,iid,jid,scode,inr,name,period,duration,delay,scheduled,"
                + "started,end,periodic,user,status,host " +
                " from srj_jobs where sid=? and scheduled>=? and end<=? and hash in(select hash from srj_overlapped) limit "
                + limit;
        t = manager.dbJobs.getData(sql, sid, start, end);
        array = json.addArray("overlapped");
        while (t.next()) {
            node = new SRJsonNode();
            node.add("sid",
                    t.getLong("sid"));
            node.add("hst",
                    t.getString("host"));
            node.add("inr", t.getString("inr"));
            node.add("scd", t.getString("scode"));
            node.add("nam",
                    t.getString("name"));
            node.add("sch",
                    t.getLong("scheduled"));
            node.add("str",
                    t.getLong("started"));
            node.add("end",
                    t.getLong("end"));
            node.add("per",
                    t.getByte("periodic"));
            node.add("usr",
                    t.getString("user"));
            node.add("dur",
                    t.getLong("duration"));
            node.add("stt",
                    t.getString("status"));

            array.addToArray(node);
        }

        // Counts runs per name and user pair in the window, highest count first; three runs of one
        // name by one user and one run by another user give two rows with cnt 3 and cnt 1.
        sql = "select count(name) as cnt,name,user from srj_jobs where sid=? "
                + "and scheduled>=? and end<=? group by name,user order by cnt desc limit " + limit;
        t = manager.dbJobs.getData(sql, sid, start, end);
        array = json.addArray("frequencies");
        while (t.next()) {
            node = new SRJsonNode();
            node.add("cnt",
                    t.getLong("cnt"));
            node.add("nam",
                    t.getString("name"));
            node.add("usr",
                    t.getString("user"));

            array.addToArray(node);
        }
        // These helpers read sid, start, end, limit and the SAPTime fields set above, so they must
        // run after those assignments.
        dailyCancelledJobs(json);
        overlappedFromDB(json);
        runtimeErrors(json);
        mailErrors(json);

        return json.toString();

    }

    /**
     * Counts status 'A' rows of jobs with a positive period, grouped by name, enddate and period.
     * Unlike the arrays above, it selects by end falling inside the window rather than by
     * scheduled, so a job scheduled before start but ending within the window is counted.
     */
    private void dailyCancelledJobs(SRJson json) {
        GenericTable t;
        SRJsonNode array;
        String sql;
        SRJsonNode node;
        array = json.addArray("dailycancelledjobs");
        sql = "select name,enddate,count(id) as cnt,period from srj_jobs "
                + " where status='A' and sid=? and period>0 and end>=? and end<=? "
                + " group by name,enddate,period limit " + limit;
        t = manager.dbJobs.getData(sql, sid, start, end);
        while (t.next()) {
            node = new SRJsonNode();
            node.add("nam",
                    t.getString("name"));
            node.add("cnt",
                    t.getLong("cnt"));
            node.add("end",
                    t.getLong("enddate"));
            node.add("prd",
                    t.getLong("period"));

            array.addToArray(node);
        }
    }

    /**
     * Lists jobs during which another run of the same name on the same system started, strictly
     * after this run started and before it ended. A run from 100 to 200 is listed if a same-named
     * run started at 150, but not if it started at 100 or 200, and the strict bound keeps a row
     * from matching itself. sid is bound twice, first for the outer query and then for the
     * subquery. The method is public but uses the fields set by getReport.
     */
    public void overlappedFromDB(SRJson json) {
        String sql;
        GenericTable t;
        SRJsonNode array;
        SRJsonNode node;
        sql = "select sid,hid,iid,jid,scode,inr,name,period,duration,delay,scheduled,"
                + "started,end,periodic,user,status,host "
                + " from srj_jobs j1 "
                + " where sid=? "
                + " and scheduled>=? and end<=? "
                + " and EXISTs ( select 1 from srj_jobs where name=j1.name and sid=? and started<j1.end and started>j1.started ) "
                + " limit " + limit;
        t = manager.dbJobs.getData(sql, sid, start, end, sid);
        array = json.addArray("overlappeddb");
        while (t.next()) {
            node = new SRJsonNode();
            node.add("sid",
                    t.getLong("sid"));
            node.add("hst",
                    t.getString("host"));
            node.add("inr", t.getString("inr"));
            node.add("scd", t.getString("scode"));
            node.add("nam",
                    t.getString("name"));
            node.add("sch",
                    t.getLong("scheduled"));
            node.add("str",
                    t.getLong("started"));
            node.add("end",
                    t.getLong("end"));
            node.add("per",
                    t.getByte("periodic"));
            node.add("usr",
                    t.getString("user"));
            node.add("dur",
                    t.getLong("duration"));
            node.add("stt",
                    t.getString("status"));

            array.addToArray(node);
        }
    }



    /**
     * Counts mail errors per day for the system between the start and end days; the having clause
     * drops days with no rows. The filter values are written into the SQL text rather than bound,
     * and that text is stored under sql-mail-errors next to the array.
     */
    private void mailErrors(SRJson json) {
        String sql;
        GenericTable t;
        SRJsonNode array;
        SRJsonNode node;
        sql = "select date,count(id) cnt from srsap_mail_errors "
                + " where sid=" + sid
                + " and date>=" + stStart.dayLong()
                + " and date<=" + stEnd.dayLong()
                + " group by date having cnt>0"
                + " limit " + limit;

        t = manager.dbSAPMailErrors.getData(sql);

        array = json.addArray("mailerrors");
        // A failed query adds one entry whose date field holds the error message, ahead of any
        // rows.
        if (t.error) {
            array.addToArray(new SRJsonNode("date", t.errorMessage));
        }

        while (t.next()) {
            node = new SRJsonNode();
            node.add("cnt", t.getLong("cnt"));
            // Dates come back as text and are reformatted by Utils.sapDateToDashed before output.
            node.add("date", Utils.sapDateToDashed(
                    t.getString("date")));
            array.addToArray(node);
        }
        json.add("sql-mail-errors", sql);
    }

    /**
     * Same shape as mailErrors, but it sums the total column per day, so cnt is an error total
     * rather than a row count, and it stores its SQL under sql-runtime-errors.
     */
    private void runtimeErrors(SRJson json) {
        String sql;
        GenericTable t;
        SRJsonNode array;
        SRJsonNode node;
        sql = "select date,sum(total) cnt from srsap_runtimeerror_total "
                + " where sid=" + sid
                + " and date>=" + stStart.dayLong()
                + " and date<=" + stEnd.dayLong()
                + " group by date having cnt>0"
                + " limit " + limit;

        t = manager.dbSAPRuntimeErrors.getData(sql);

        array = json.addArray("runtimeerrors");
        if (t.error) {
            array.addToArray(new SRJsonNode("date", t.errorMessage));
        }

        while (t.next()) {
            node = new SRJsonNode();
            node.add("cnt", t.getLong("cnt"));
            node.add("date", Utils.sapDateToDashed(
                    t.getString("date")));
            array.addToArray(node);
        }
        json.add("sql-runtime-errors", sql);
    }
}
