/*
 * Background thread that backfills one instance's audit log minute by minute, driven by a tracker
 * table. fillGaps runs at most once an hour and seeds tracker rows: one row per day for about
 * three months, refreshed at most daily, and then one row per minute for the most recent past day
 * that is incomplete. readMinutes loads up to 100 pending minutes into a queue, and call hands one
 * queued minute per loop pass to a SAPAuditReader. status lets other threads read the last
 * messages and the reader's counters.
 */
package com.beldelia.server.sap.audit;

import com.beldelia.common.app.OutOfMemoryHandler;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SAPAuditArchiver extends Thread{
    //Variables
    private Instance            instance;
    private SAPSystem           system;
    private Manager             manager;
    private SAPRFCController    controller;
    /**
     * Written by dispose on another thread and read by the run loop, hence volatile.
     */
    private volatile boolean    exit=false;
    private Time                timeFillGaps=new Time();
    private Time                timeGenerateDays=new Time();
    /**
     * Set true once a lookup has run and never reset, so a disconnect does not trigger a second
     * check.
     */
    private boolean             functionChecked=false;
    private boolean             newFunction=false;
    private final String        logFileName;
    /**
     * Includes the instance number, so each instance has its own batch key. logFileName uses only
     * the system code, so all instances of a system share one daily log.
     */
    private final String        batchKey;
    private SAPAuditReader      reader;
    /**
     * Pending minute keys from the tracker. readMinutes fills the queue only when it is empty, and
     * call drains one entry per pass.
     */
    private ConcurrentLinkedQueue<Long> minutes=new ConcurrentLinkedQueue<>();
    private volatile String     lastError ="";
    private volatile String     lastLog="";
    private volatile long       lastRunTime=0;
    /**
     * Start of the minute currently being read, kept for status().
     */
    private volatile SAPTime    start=new SAPTime();

    //Constructor
    public SAPAuditArchiver(SAPRFCController controller){
        this.controller=controller;
        this.instance=controller.instance();
        this.system=instance.system();
        this.manager=system.manager();

        reader=new SAPAuditReader(controller,(byte)1);
        logFileName="SAPAuditArchiver_"+system.getCode();
        batchKey="SAPAuditArchiver_"+system.getCode()+"_"+instance.nr;
        this.setName("SAPAuditArchiver_"+system.getCode()+"_"+instance.nr);
        this.start();
    }

    //Override
    @Override
    public void run(){
        // Waits 120 s (10 s in test mode) before the first pass. Each later pass waits 10 s (1 s
        // in test mode).
        Utils.sleep(Data.test? 10000:120000);
        while(!exit){
            Utils.sleep(Data.test? 1000:10000);
            lastRunTime=System.currentTimeMillis();
            if(OutOfMemoryHandler.oom){
                Utils.interruptibleSleep(10*1000);
                continue;
            }
            // After a disconnect the reader is reset and nothing is read until the connection
            // returns.
            if(!controller.connected()){
                reader.reset();
                continue;
            }
            long time =System.currentTimeMillis();
            // The function check uses up a whole pass, so reading starts on the next one.
            if(!functionChecked){
                checkFunction();
                log("Function checked new function :"+newFunction);
                continue;
            }
            if(timeFillGaps.elapsed(3600*1000)){ //once a hour
                fillGaps();
            }
            readMinutes();
            call(time);
        }
    } //run
    
    //Private
    private boolean call(long startTime){
        // Reads at most one queued minute. Returns false when exiting, when the reader is not
        // ready or when the queue is empty. Any exception is logged here and does not end the
        // thread.
        if(exit) return false;
        if(!reader.ready()) return false;

        Long minute=minutes.poll();
        if(minute==null) return false;
        try{
            getMinute(minute);

            return true;
        }catch(Exception e){
            return error("call - "+Utils.exception(e));
        }
    }

    private boolean getMinute(long minute){

        // Appends seconds to the minute key and reads one minute inclusive: a key ending in 1230
        // covers 12:30:00 through 12:30:59.
        start=new SAPTime(minute+"00");
        SAPTime end=start.clone().addMinutes(1);
        end.minusSeconds(1);

        log("Get Minute From RFC - "+start.dateTimeWithDash()+" --- "+end.dateTimeWithDash());

        reader.read(start, end, newFunction);
        return true;
    }

    private void readMinutes(){
        // Refills only after the queue is drained, so minutes already queued are not added twice.
        if(!minutes.isEmpty()) return;

        long start=Utils.toLong(new SAPTime().dayLong()+"000000");
        // Picks up to 100 minutes with status 10 and fewer than three retries for this system,
        // host and instance, newest first.
        GenericTable minutesRead=manager.dbSAPAudit.getData(
              "select minute from srsap_audit_tracker "
            +" where status=10 and retry<3 and minute<? "
            +" and sid=? and hid=? and iid=? "
            +" order by minute desc "
            +" limit 100"
            ,  start,system.id,instance.hostID(),instance.id);
            
        while(minutesRead.next()){
            minutes.add(minutesRead.getLong("minute"));
        }
        log("Minutes added to queue :"+minutes.size());
        minutesRead.close();
        minutesRead=null;
    }

    private void fillGaps(){
        // Day rows are regenerated at most once a day. The minute check runs on every call.
        if(timeGenerateDays.elapsed(24*3600*1000)) generateDays();
        checkMinutes();
    }

    private void checkMinutes(){
        SAPTime time=new SAPTime();
        // Finds the most recent day before today with fewer than 1440 rows, i.e. fewer than one
        // row per minute. Because of limit 1, at most one day is filled per call.
        GenericTable daysRead=manager.dbSAPAudit.getData(
              "select date from srsap_audit_tracker "
            +" where date<? and sid=? and hid=? and iid=? "
            +" group by date "
            +" having count(date)<1440 "
            +" order by date desc "
            +" limit 1 "
            , time.dayLong(),system.id,instance.hostID(),instance.id);
        log("Check Minutes Days:"+daysRead.size());
        int limit=0;
        while(daysRead.next()){
            generateMinutes(daysRead.getLong("date"));
            if(++limit>5) break;
        }
        daysRead.close();
        daysRead=null;
    }

    private void generateMinutes(long date){
        if(exit) return;
        log("Generate Minutes Day:"+date);
        SAPTime time=new SAPTime(date+"000000");
        long timestamp=System.currentTimeMillis();
        // The batch is queued rather than run here, so the rows exist only after the database
        // queue processes it.
        SRQueryBatch batch=new SRQueryBatch(batchKey);
        // ON CONFLICT DO NOTHING keeps existing rows with their status and retry count, so only a
        // day's missing minutes are added.
        batch.sql="insert into srsap_audit_tracker (sid,hid,iid,minute,logcount,status,retry,source,date,time,updated,error,function) "
            +" values(?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(sid,hid,iid,minute) DO NOTHING;";
        long i=0;
        // Walks from 00:00 until the day changes. The 1440 cap keeps the loop to one day of
        // minutes.
        while(time.dayLong()==date){
            i++;
            if(i>1440) break;
            long minute=time.dateTimeMinuteLong();
            batch.add(new SRQuery("",system.id,instance.hostID(),instance.id,minute,0,TrackerStatus.INITED,0,1,time.dayLong(),time.minute(),timestamp,"",""));
            time.addMinutes(1);
        }
        manager.dbSAPAudit.queue(batch);
    }

    private void generateDays(){
        SAPTime today=new SAPTime();
        long today2=today.dayLong();
        // Starts three months back at midnight. The day is advanced before each insert, so the
        // rows cover the next day through today, one row per day at 00:00.
        SAPTime time=new SAPTime().from(LocalDateTime.now().minusMonths(3).truncatedTo(ChronoUnit.DAYS));

        long timestamp=System.currentTimeMillis();
        SRQueryBatch batch=new SRQueryBatch(batchKey);
        batch.sql="insert into srsap_audit_tracker (sid,hid,iid,minute,logcount,status,retry,source,date,time,updated,error,function) "
        +" values(?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(sid,hid,iid,minute) DO NOTHING";

        while(time.dayLong()<today2){
            time.addDays(1);
            batch.add(new SRQuery("",system.id,instance.hostID(),instance.id,time.dateTimeMinuteLong(),0,TrackerStatus.INITED,0,1,time.dayLong(),time.minute(),timestamp,"",""));
        }
        manager.dbSAPAudit.queue(batch);
    }

    private boolean checkFunction(){
        if(!controller.connected()) return false;
        SAPRFCConnector connector=controller.connector();
        if(connector==null) return false;
        // newFunction records whether this lookup succeeded and is passed to every reader.read
        // call. A missing connector returns before functionChecked is set, so the check is retried
        // on the next pass. A failed lookup is not retried.
        SAPRFCFunction function=connector.function(SAPRFCFunctions.RSAU_API_GET_LOG_DATA);
        function.read();
        functionChecked=true;
        if(function.error){
            newFunction=false;
            return false;
        }
        newFunction=true;
        return true;
    }

    private boolean error(String error){
        Debugger.error(error);
        // Entries are tab-separated: [NF] or [OF] for the function flag, then the level, system
        // code with instance id, and the message. The last message is kept for status().
        String s=newFunction? "[NF]":"[OF]";
        SRFileLogger.logDaily(logFileName,s+"	"+"ERROR"+"	"+system.getCode() +"_"+instance.id+ " - "  +error);
        lastError=error;
        return false;
    }

    private boolean log(String log){
        String s=newFunction? "[NF]":"[OF]";
        SRFileLogger.logDaily(logFileName, s+"	"+"INFO"+"	"+system.getCode() +"_"+instance.id+ " - "   +log);
        lastLog=log;
        return true;
    }

    //Public
    synchronized public void dispose(){
        // Setting exit first makes run stop after its current pass. The reader is disposed with
        // it.
        exit=true;
        reader.dispose();
        Utils.interrupt();
    }

    /**
     * Copies volatile fields and the reader's public counters without locking, so the values can
     * come from slightly different moments.
     */
    public SAPAuditReaderStatus status(){
        SAPAuditReaderStatus status=new SAPAuditReaderStatus();
        status.error=lastError;
        status.log=lastLog;
        status.lastRunTime=lastRunTime;
        status.currentCheckTime=start.dateTimeWithDash();
        status.lastRecordCount=reader.lastRecordCount;
        status.maxRecordCount=reader.maxRecordCount;
        status.readerError=reader.lastError;
        status.readerLog=reader.lastLog;
        status.function=newFunction? "NF":"OF";
        status.lastReadTime=reader.lastReadTime;
        status.callStarted=reader.callStarted;
        status.callEnded=reader.callEnded;
        return status;
    }
}//cls
