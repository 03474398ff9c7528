/*
 * Background thread that reads one instance's live audit log a minute at a time, trailing the
 * clock, and applies alert rules through a shared SAPAuditReader. A cursor starts 60 minutes back
 * and advances one minute per pass while it is at least 7 minutes behind now. If the cursor falls
 * more than 62 minutes behind, it jumps back to 60. Rules are loaded from the database into the
 * reader on the first connected pass, again after the five-hour timer elapses, and when
 * reloadRules is called. A fixed set of default rules is inserted at start-up unless already
 * present, and the reader supplies the checks this class reports as a MetricCollector.
 */
package com.beldelia.server.sap.audit;

import com.beldelia.common.app.OutOfMemoryHandler;
import com.beldelia.common.database.GenericTable;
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
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class SAPAuditController extends Thread implements MetricCollector{
    //Variables
    private Instance            instance;
    private SAPSystem           system;
    private Manager             manager;
    private SAPRFCController    controller;
    private volatile boolean    exit=false;
    /**
     * Starts true so the first connected pass loads rules. reloadRules sets it from other threads,
     * hence volatile.
     */
    private volatile boolean    loadRules=true;
    private Time                timeLoadRules=new Time();
    private boolean             functionChecked=false;
    private boolean             functionAvailable=false;
    private volatile SAPTime    start=null;
    private final String        logFileName;
    /**
     * Largest lag of the read cursor behind the clock, in minutes.
     */
    private final long          maxShiftMinutes=60;
    private SAPAuditReader      reader;
    private volatile String     lastError ="";
    private volatile String     lastLog=""; 
    private volatile long       lastRunTime=0;

    //Constructor
    public SAPAuditController(SAPRFCController controller){
        this.controller=controller;
        this.instance=controller.instance();
        this.system=instance.system();
        this.manager=system.manager();

        reader=new SAPAuditReader(controller,(byte)0);
        logFileName="SAPAudit_"+system.getCode();
        this.setName("SAPAuditController_"+system.getCode()+"_"+instance.nr);
        // The cursor is set before the thread starts because both run and status read it.
        this.resetStart();
        init();
    }

    /**
     * The constructor already calls this. A second call would start the same Thread twice, which
     * throws IllegalThreadStateException.
     */
    public void init(){
        this.start();
    }

    @Override
    public Collection<CheckDefinition> checks(){
        return reader.checks();
    }

    private void resetStart(){
        // Example: at 10:37:45 the cursor becomes 09:37:00.
        LocalDateTime l=LocalDateTime.now().minusMinutes(maxShiftMinutes).truncatedTo(ChronoUnit.MINUTES);
        start=new SAPTime().from(l);
    }

    @Override
    public void run(){
        Utils.sleep(Data.test? 10000:120000);
        // Runs once per thread, after the initial delay and before any connection check.
        checkDefaults();
        while(!exit){
            Utils.sleep(10000);
            lastRunTime=System.currentTimeMillis();
    
            if(OutOfMemoryHandler.oom){
                Utils.interruptibleSleep(10*1000);
                continue;
            }
            // After an outage the cursor restarts 60 minutes back, so this thread does not read
            // older minutes missed during the outage.
            if(!controller.connected()){
                reader.reset();
                resetStart(); //reset time if connection is lost
                continue;
            }
            long startTime =System.currentTimeMillis();
            if(timeLoadRules.elapsed(5*3600*1000)) loadRules=true;
            if(loadRules) loadRules();
            // The check uses up a pass, so reading begins on the next one. It is not repeated
            // after reconnecting.
            if(!functionChecked){
                checkFunction();
                continue;
            }
            call(startTime);
        }
    } //run
    
    //private
    private boolean call(long startTime){
        if(!reader.ready()) return false;
        // increaseMinute advances the cursor before the window is built, so the minute read is the
        // one after the previous cursor value.
        if(!increaseMinute()) return false; //skip if start is too close to now

        SAPTime from    =start.clone();
        SAPTime to      =start.clone().addMinutes(1);
        to.minusSeconds(1);

        // Test-only branch for one system code. It reads a random span of 2 to 11 whole days
        // ending at 23:59:59 on a day 0 to 99 days ago, since nextInt(max) yields 0 to max-1.
        // Example: days=3 and daysAgo=5 read from 00:00 seven days ago to 23:59:59 five days ago.
        if(Data.test && system.getCode().equals("OR6")){
            Random random=new Random();
            int min=2;
            int max=10;
            int days=min+random.nextInt(max);
            min=0;
            max=100;
            int daysAgo=min+random.nextInt(max);

            LocalDateTime l=LocalDateTime.now().minusDays(daysAgo).with(LocalTime.MAX).truncatedTo(ChronoUnit.SECONDS);
            from.from(l.minusDays(days-1).truncatedTo(ChronoUnit.DAYS));
            to.from(l);

        }

        reader.read(from,to,functionAvailable);
        return true;

    } //call

    private boolean checkFunction(){
        if(!controller.connected()) return false;
        SAPRFCConnector connector=controller.connector();
        if(connector==null) return false;
        // A missing connector returns before functionChecked is set, so the check is retried. A
        // failed lookup only sets functionAvailable false and is not retried.
        SAPRFCFunction function=connector.function(SAPRFCFunctions.RSAU_API_GET_LOG_DATA);
        function.read();
        functionChecked=true;
        if(function.error){
            functionAvailable=false;
            return false;
        }
        functionAvailable=true;
        return true;
    }

    private boolean error(String error){
        Debugger.error(system.getCode() +"["+instance.id+"]"+error);
        String s=functionAvailable? "[NF]":"[OF]";
        SRFileLogger.logDaily(logFileName,s+"	"+"ERROR"+"	"+system.getCode() +"_"+instance.id+ " - "  +error);
        lastError=error;
        return false;
    }

    private boolean log(String log){
        String s=functionAvailable? "[NF]":"[OF]";
        SRFileLogger.logDaily(logFileName, s+"	"+"INFO"+"	"+system.getCode() +"_"+instance.id+ " - "   +log);
        lastLog=log;
        return true;
    }

    private boolean increaseMinute(){
        // Snaps the cursor back once it is more than 62 minutes old. Example: at 11:00 a cursor of
        // 09:50 becomes 10:00, and this pass then reads 10:01.
        if(start.dateTime<new SAPTime().minusMinutes(maxShiftMinutes+2).dateTime){
            resetStart();
        }
        
        // The cursor advances only while it is at or before now minus 7 minutes. At 11:00 the
        // latest minute that can be read is 10:54.
        SAPTime end=new SAPTime().minusMinutes(7);
        
        if(start.dateTime>end.dateTime){
            log("Read skipped Start:"+start.dateTimeWithDash()+" Limit:"+end.dateTimeWithDash());
            return false; // we are too early
        }
        start.addMinutes(1); //move it by 1!
        return true;
    }

    //Public
    synchronized public void dispose(){
        exit=true;
        reader.dispose();
        Utils.interrupt();
    }

    private boolean loadRules(){
        // The flag is cleared before loading, so a failure is not retried on every pass. The next
        // attempt comes from the five-hour timer or from reloadRules.
        loadRules=false;
        try{
            return _loadRules();
        }catch(Exception e){
            error(e.getMessage());
        }
        return false;
    }

    private boolean _loadRules() throws Exception{
        GenericTable rules=manager.database.getData(""
            +"select * from sap_audit_alert_rules where sid=? and removed=0"
            , system.id
        );

        // On a query error setRules is never reached, so the reader keeps its previous rules.
        if(rules.error)  return error("Cannot read alert rules:"+rules.errorMessage);

        ArrayList<SAPAuditAlertRule> list=new ArrayList<>();
        while(rules.next()){
            SAPAuditAlertRule rule=new SAPAuditAlertRule();
            rule.mid=rules.getString("mid");
            rule.midEx=rules.getString("midex");
            rule.description=rules.getString("description");
            rule.userName=rules.getString("uname");
            rule.userNameEx=rules.getString("unameex");
            rule.transaction=rules.getString("tran");
            rule.transactionEx=rules.getString("tranex");
            rule.program=rules.getString("program");
            rule.programEx=rules.getString("programex");
            rule.alertType=rules.getByte("alerttype");
            
            // Identity fields come from this controller, not from the row, so each instance's copy
            // of a rule carries its own host and instance ids.
            rule.sid=system.id;
            rule.iid=instance.id;
            rule.hid=instance.hostID();
            rule.scode=system.getCode();
            rule.sname=system.name;
            rule.inr=instance.nr;

            // Splits the filter strings. Without this the rule would match every record.
            rule.init();
            list.add(rule);
        }
        reader.setRules(list);
        log("load rules total:"+list.size());
        return true;
    }

    private boolean checkDefaults(){
        addDefaultRule("", "AUE",(byte)1, "Audit Configuration Changed (Very Critical)");
        addDefaultRule("", "AUH",(byte)1, "Application Server Stopped (Very Critical)");
        addDefaultRule("", "EU1,EU2",(byte)1, "Modifiability setting changed (Very Critical)");
        addDefaultRule("", "FU0",(byte)1, "Audit log medium changed (Very Critical)");
        addDefaultRule("", "CUM,CU_M,CUN,CUO,CUP",(byte)1, "Debugger started (Very Critical)");
        addDefaultRule("", "AUJ",(byte)1, "Audit Activation Changed (Very Critical)");
        
        addDefaultRule("CG3Y,CG3Z", "",(byte)1, "File downloaded or uploaded");
        return true;
    }

    private void addDefaultRule(String transaction, String mid,byte alertType, String description){
  
        // Matches on system, description, message IDs and transactions. An unchanged default is
        // not inserted twice, but a default whose description or filters were edited no longer
        // matches and is inserted again at the next start.
        if(manager.database.doesExist(
              "select id from sap_audit_alert_rules"
            +" where sid=?"
            +" and description=?"
            +" and mid=?"
            +" and tran=?"
            , system.id,description,mid,transaction)) return;

        // The row is only written to the database. The reader sees it at the next rule load.
        SAPAuditAlertRule rule=new SAPAuditAlertRule();
        rule.sid=system.id;
        rule.iid=instance.id;
        rule.hid=instance.hostID();
        rule.scode=system.getCode();
        rule.sname=system.name;
        rule.inr=instance.nr;
        rule.transaction=transaction;
        rule.mid=mid;
        rule.alertType=alertType;
        rule.description=description;
        rule.save(manager.database);
    }


    /**
     * Only raises the flag. Rules reload on the next connected loop pass, not immediately.
     */
    synchronized public void reloadRules(){
        loadRules=true;
    }

    public SAPAuditReaderStatus status(){
        SAPAuditReaderStatus status=new SAPAuditReaderStatus();
        status.error=lastError;
        status.log=lastLog;
        status.lastRunTime=lastRunTime;
        // The cursor can be moved by the run thread while this reads it, so the value is a
        // snapshot.
        status.currentCheckTime=start.dateTimeWithDash();

        status.lastRecordCount=reader.lastRecordCount;
        status.maxRecordCount=reader.maxRecordCount;
        status.readerError=reader.lastError;
        status.readerLog=reader.lastLog;
        status.function=functionAvailable? "NF":"OF";
        status.lastReadTime=reader.lastReadTime;
        status.callStarted=reader.callStarted;
        status.callEnded=reader.callEnded;

        return status;
    }
}//cls
