/*
 * On each run, mail error rows from SOES are read for a one-hour window that slides forward from
 * `start`, and each row is queued into srsap_mail_errors with INSERT OR REPLACE. Stored errors are
 * then counted per day from yesterday on, and a daily alert is queued for each day whose count
 * reaches a level. `start` is the only state kept between runs. It begins one day back, moves to
 * the newest send time found or one hour ahead when none is found, and is held to at most one hour
 * before now. `waits` reads waiting mails for a fixed window through the same `read` and `add`
 * path.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class SAPMailErrors extends RFCCaller {


    private SAPTime start = new SAPTime();


    public SAPMailErrors(SAPRFCController controller){
        super(SAPMailErrors.class.getSimpleName(), controller);
        defineCheck("sap.mail-errors", "Mail errors", () -> Periods.SAP_MAIL_ERROR_CHECK.time);
        // Moves the first window back one day from the initial `start` date.
        start.from(start.date.minusDays(1));
    }


    @Override
    public boolean execute(){
        return collectCheck("sap.mail-errors", "SAP mail errors collected and evaluated.", () -> {
            // Without a connection, neither the read nor the daily count runs.
            if(!controller.connected()) return checkFailure("RFC is not connected.");

            boolean readSuccessful;

            readSuccessful = errors();
            // The daily count runs even after a failed read, but the returned outcome is that of
            // the read.
            check();

            return readSuccessful;
        });
    }

    private boolean errors(){
        SAPRFCTableReader reader = new SAPRFCTableReader(connector);


        // The window spans one hour from `start`; a start of 10:00 reads up to 11:00.
        SAPTime end  = new SAPTime().from(start.date.plusHours(1));
        SAPTime now = new SAPTime();

        String period = start.dateTimeWithDash() + " to " + end.dateTimeWithDash();


        // The filters join into one condition: STATUS 'E', or 601 to 699, or 801 to 899, the same
        // codes `SAPMailError.status()` treats as ERROR. The outer parentheses open in the first
        // filter and close in the last.
        reader.table(SAPRFCTables.SOES)
                .fields(new String[]{"MANDT", "RECYR", "RECNO", "SNDDAT", "SNDTIM", "ADRNR", "STATUS"})
                .filter("( STATUS in ( 'E' )")
                .filter(" OR ")
                .filter("( STATUS >= '601' AND STATUS <= '699' ) ")
                .filter(" OR ")
                .filter("( STATUS >= '801' AND STATUS <= '899' ) )");

        reader.dateFilter("SNDDAT",          "SNDTIM",         start, end);

        SAPMailErrorReadResult result =  read("SOST", instance, reader);
        // A failed read leaves `start` unchanged, so the next run retries the same window.
        if(result.error) return false;

        checkSummary("Checked mail errors for " + period + "; " + result.found + " records returned.");


        // With no rows the window moves one hour on; otherwise it resumes at the newest send time
        // found. With now at 12:00 and a start moved to 11:30, the line below pulls it back to
        // 11:00.
        if(result.maxTime < 1) start.from(start.date.plusHours(1));
        else  start.parse("" + result.maxTime);

        // never let the window start later than one hour ago
        if(start.date.compareTo(now.date.minusMinutes(60)) > 0) start.from(now.date.minusMinutes(60));

        return true;

    }

    /**
     * Returns false only when the read fails; the waiting rows found are stored like errors.
     */
    protected boolean waits(){
        boolean error = false;

        SAPRFCTableReader reader      = new SAPRFCTableReader(connector);
        // Covers from ten hours ago up to one hour ago, and only statuses W and 751.
        SAPTime           fromTime    = new SAPTime().minusHour(10);
        SAPTime           toNow       = new SAPTime().minusHour(1);

        reader.table(SAPRFCTables.SOES)
                .fields(new String[]{"MANDT", "RECYR",     "RECNO", "SNDDAT", "SNDTIM", "ADRNR", "STATUS"})
                .filter("STATUS in ( 'W' , '751' )");


        reader.dateFilter("SNDDAT",          "SNDTIM",         fromTime, toNow);

        SAPMailErrorReadResult result = read("SOSTWait", instance, reader);
        if(result.error) return false;
        return !error;
    }

    /**
     * Reads every row the reader returns and queues each one through `add`. The result carries the
     * row count and the largest send time; on a reader error it logs the query and returns a
     * result with its error flag set.
     */
    private SAPMailErrorReadResult read(String logName, Instance instance, SAPRFCTableReader reader){

        SAPMailErrorReadResult result = new SAPMailErrorReadResult();

        SAPMailError mail;
        SAPRFCTableRow row;

        // The filter text is taken once and stored with each row in its query column.
        String query = reader.getFilter();


        reader.read();
        if(reader.error){
            checkFailure(reader.errorText);
            SRFileLogger.logDaily(logName, "CANNOT READ " + reader.errorText + "  Query:" + query);
            return result.error();
        }


        while((row = reader.next()) != null){
            result.found++;

            mail = new SAPMailError();

            // SNDDAT and SNDTIM are joined into one value to build the send time.
            mail.date = new SAPTime(row.get("SNDDAT") + row.get("SNDTIM"));
            mail.status = row.get("STATUS");
            // The key joins client, year, number and address number with dashes, and it feeds the
            // hash.
            mail.key = row.get("MANDT") + "-" + row.get("RECYR") + "-" + row.get("RECNO") + "-" + row.get("ADRNR");
            mail.from = "RFC";
            mail.sid = system.id;
            mail.hid = instance.hostID();
            mail.iid = instance.id;
            mail.inr = instance.nr;
            mail.host = instance.hostName();
            mail.query = query;

            add(mail);

            // maxTime stays 0 when no rows come back, which `errors` reads as nothing found.
            if(result.maxTime < mail.date.dateTime) result.maxTime = mail.date.dateTime;

        }

        SRFileLogger.logDaily(logName, "Found:" + result.maxTime + " Query:" + query);
        return result;
    }

    /**
     * Reads alert setting 59 and returns at once if all of its levels are ignored. Otherwise it
     * counts the stored errors of this system for each date from yesterday onward, and queues one
     * alert for each date whose count maps to a level of 1 or more.
     */
    private void check(){
        AlertSetting setting = AlertSettings.get(system, 59);
        if (setting.allIgnored()) return;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String sapDate = LocalDate.now().minusDays(1).format(formatter);
        // Yesterday as a yyyyMMdd number, so the database can compare it with the numeric date
        // column.
        long lDate = Utils.toLong(sapDate);

        GenericTable t = manager.dbSAPMailErrors.getData("select date,count(id) cnt from srsap_mail_errors  where sid=? and date>=?  group by date having cnt>0",system.id,lDate);
        if(t.error){
            checkFailure(t.errorMessage);
            return;
        }
        while(t.next()){
            long count = t.getLong("cnt");
            String date = t.getString("date");

            byte alertType = setting.getType(count);
            if(alertType < 1) continue;

            String group = "SAP Mail Error (Daily)";
            String object = Utils.sapDateToDashed(date);
            String desc = count + " mail errors";
            manager.alerts.creator.queue(system,  alertType, setting.code, group, object, desc);
        }

    }



    /**
     * Computes the hash and queues a 20-column INSERT OR REPLACE on the mail-error database; the
     * values must stay in the same order as the column list. statustext gets the raw status and
     * status gets the mapped byte.
     */
    private void add(SAPMailError error){
        error.hash();
        SRQuery query = new SRQuery("INSERT OR REPLACE INTO srsap_mail_errors(saved,sid,hid,iid, scode, inr, date,time,datetime,epoch,query, source,readfrom, sender,receiver, host,rkey,statustext,status, hash)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",

                System.currentTimeMillis(),
                error.sid,
                error.hid,
                error.iid,
                system.getCode(),
                error.inr,
                error.date.day(),
                error.date.time(),
                error.date.dateTime,
                error.date.epoch(),
                error.query,
                error.source,
                error.from,
                error.sender,
                error.receiver,
                error.host,
                error.key,
                error.status,
                error.status(),
                error.hash
        );
        manager.dbSAPMailErrors.queue(query);
    }



    /**
     * Outcome of one `read`: rows found, the newest send time, and an error flag.
     */
    class SAPMailErrorReadResult {
        public int found;
        public long maxTime;
        public boolean error = false;

        /**
         * Sets the flag and returns this object, so `read` can flag and return in one statement.
         */
        public SAPMailErrorReadResult error(){
            error = true;
            return this;
        }

    }
}
