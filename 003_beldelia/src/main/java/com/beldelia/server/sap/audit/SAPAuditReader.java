/*
 * Collects SAP security-audit records for a time window over RFC, using either the structured
 * RSAU_API_GET_LOG_DATA function or RSAU_READ_FILE, whose fixed-width lines SAPAuditLog parses.
 * read() stamps callStarted, opens a checklist run and executes the request. The request's
 * listener calls completeChecklistRead, which converts rows, runs alert rules, queues audit
 * inserts plus a tracker upsert, reports the checklist outcome and stamps callEnded. ready()
 * compares callStarted with callEnded to decide whether a new read may begin, and raises a timeout
 * alert once a call runs 60 seconds. The public volatile counters and last messages expose status
 * to other threads.
 */
package com.beldelia.server.sap.audit;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.RFCImportTableParameters;
import com.beldelia.common.sap.rfc.RFCParameter;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SAPAuditReader implements MetricCollector 
{
    private final CheckDefinition checklistDefinition;
    private volatile CheckRun activeChecklistRun;
    /**
     * Per-thread error text for the current completion. completeChecklistRead sets it to an empty
     * string, error() overwrites it, and the final value decides between a partial and a failed
     * checklist result.
     */
    private final ThreadLocal<String> checklistError = new ThreadLocal<>();
    private Instance instance;
    private SAPSystem system;
    private Manager manager;
    private SAPRFCController controller;
    /**
     * Set by dispose(); only the new-format row loop checks it.
     */
    private volatile boolean exit=false;
    /**
     * A concurrent queue, so setRules can replace rules while a read iterates them in process().
     */
    private ConcurrentLinkedQueue<SAPAuditAlertRule>rules=new ConcurrentLinkedQueue<>();
    private volatile boolean newFunction=false;
    /**
     * callEnded starts above callStarted, and ready() treats callStarted below 1 as idle, so a
     * fresh reader reports ready.
     */
    public volatile long callStarted=0;
    public volatile long callEnded=1;
    private final String logFileName;
    private final String batchKey;
    private byte caller=0; //0 agent 1 archive
    private final long timeoutSec=60;
    /**
     * Row count of the latest table and the largest count seen so far, both updated before any row
     * is converted.
     */
    public volatile long maxRecordCount=0;
    public volatile long lastRecordCount=0;
    public volatile String lastError="";
    public volatile String lastLog="";
    public volatile long lastReadTime=0;
    /**
     * Log file name and batch key are fixed per system and instance. The constructor registers
     * whatever checks() returns, which is nothing for the archiver.
     */
    public SAPAuditReader(SAPRFCController controller,byte caller)
    {
        this.caller=caller;
        this.controller=controller;
        this.instance=controller.instance();
        this.system=instance.system();
        this.manager=system.manager();            
        this.logFileName="SAPAudit_"+system.getCode();
        this.batchKey="SAPAuditController_"+system.getCode()+"_"+instance.nr;
        checklistDefinition=new CheckDefinition(
                "instance",
                instance.id,
                "sap.security-audit",
                "Security audit logs",
                "SAP RFC",
                60000,
                60000
        );
        for(CheckDefinition check:checks()) manager.checklist.register(check);
    }
    /**
     * Only the agent reader (caller 0) exposes the check, and only for an ABAP instance or when
     * the RFC connector is set.
     */
    @Override
    public Collection<CheckDefinition> checks()
    {
        if(caller!=0
                ||(!instance.abap&&!controller.connector().isSet())) return List.of();
        return List.of(checklistDefinition);
    }
    /**
     * Returns true when no call has started or the last call has ended. Otherwise the elapsed
     * seconds decide: under 60 it returns false. At 60 or more, for example 75 seconds, it calls
     * timeout(75), marks the call ended now and returns true so a new read can start.
     */
    public boolean ready()
    {
        if(callStarted<1) return true;
        if(callEnded>=callStarted) return true;
        long timeNow=System.currentTimeMillis();
        long callSec=(timeNow-callStarted)/1000;
        log("ongoing call duration:"+callSec);
        if(callSec<timeoutSec) return false;
        timeout(callSec);
        callEnded=timeNow;
        return true;
    }
    /**
     * Fails the active checklist run and raises an alert using alert setting 226, with severity
     * forced to at least 1. The title and duration are also written to the error log.
     */
    private void timeout(long callSec)
    {
        CheckRun run=activeChecklistRun;
        if(run!=null) run.failure("Security-audit collection timed out after "+callSec+" seconds.");
        AlertSetting setting=AlertSettings.get(system, 226);
        byte severity=setting.getType(1);
        if(severity<1) severity=1;
        String title="RFC Audit Log reading timeout";
        String message=(caller==1?"Archiver":"Reader")+" Duration:"+callSec+" seconds";
        if(severity>0) manager.alerts.creator.queue(instance, severity, setting.code, setting.name, title, message);
        error(title+" - "+message);            
    }
    /**
     * Clearing callStarted makes ready() return true immediately, whatever call is still open.
     */
    public void reset()
    {
        this.callStarted=0;
    }

    /**
     * Stores the format flag for log prefixes and stamps the start time that later callbacks
     * compare against. A checklist run is opened only when checks() is non-empty. Success here
     * only means no exception escaped while issuing the request; the row outcome is reported
     * through the checklist run and lastError.
     */
    public CallResult read(SAPTime from,SAPTime to,boolean newFunction)
    {
        this.newFunction=newFunction;
        this.callStarted=System.currentTimeMillis();
        CheckRun checklistRun=checks().isEmpty()?null:manager.checklist.checkStarted(checklistDefinition);
        activeChecklistRun=checklistRun;
        try
        {
            if(newFunction) readLogs(from, to, this.callStarted,checklistRun);
            else readOldFormatLogs(from, to, this.callStarted,checklistRun);
        }
        catch(Exception e)
        {
            // A failure while issuing the request closes the call at once, so ready() does not
            // wait for the timeout.
            if(checklistRun!=null)checklistRun.failure(e.getMessage());
            this.callEnded=System.currentTimeMillis();
            error(Utils.exception(e));  
            return CallResult.error(e);
        }
        return CallResult.success();
    }    
    private boolean readLogs(SAPTime fromTime,SAPTime toTime,long startTime,CheckRun checklistRun)
    {
        // New-format request: the window is sent as separate date and time fields.
        log("Read Start:"+fromTime.dateTimeWithDash()+" End:"+toTime.dateTimeWithDash());
        RFCRequest req=new RFCRequest(SAPRFCFunctions.RSAU_API_GET_LOG_DATA,new RFCRequestListener()
        {
            @Override
            public boolean completed(RFCRequest request)
            {
                // In test mode, for one system code, completion is delayed 100 seconds, longer
                // than timeoutSec, so ready() goes through the timeout path.
                if(Data.test&&system.getCode().equals("OR6")) {log("TEST sleeping....");Utils.sleep(100000);}
                return completeChecklistRead(request,fromTime,toTime,startTime,checklistRun,false);
            }            
        });
        req.param("IS_INTERVAL.DAT_FROM",fromTime.dateWithDash()).
            param("IS_INTERVAL.DAT_TO",toTime.dateWithDash()).
            param("IS_INTERVAL.TIM_FROM",fromTime.timeWithColon()).
            param("IS_INTERVAL.TIM_TO",toTime.timeWithColon());        
        // The range entries use sign E with option EQ, which excludes exact matches: the reader's
        // own RFC user, empty user names, DDIC and JOBUSER, plus the system's configured
        // exclusions.
        RFCImportTableParameters users=new RFCImportTableParameters("IT_R_USER");
        users.add(new RFCParameter("IT_R_USER","E","EQ",controller.rfcUser()));//always ignore the own RFC user
        users.add(new RFCParameter("IT_R_USER","E","EQ",""));//empty user names
        users.add(new RFCParameter("IT_R_USER","E","EQ","DDIC"));
        users.add(new RFCParameter("IT_R_USER","E","EQ","JOBUSER"));
        req.importTableParameters(users);
        req.importTableParameters(this.system.auditLogExcludeParams);
        log("Excluded:"+this.system.auditLogExcludeParams.size()+" non-dialog users");
        req.execute(controller.connector());

        return true;
    }
    /**
     * Converts each ET_LOG row into a SAPAuditLog and saves it into one batch. The batch is then
     * queued together with a tracker row. It returns false without queuing anything if the table
     * is missing or dispose() interrupts the loop.
     */
    private boolean logsLoaded(RFCRequest req,SAPTime fromTime,long startTime)
    {              
        JCoTable table=req.function.exportTable("ET_LOG");
        if(table==null) return error("Cannot read ET_LOG table");
        JCOTableReader reader=new JCOTableReader(table);        
        // Measured from the read start, so the duration includes the RFC round trip but not row
        // conversion.
        long duration=System.currentTimeMillis()-startTime;
        long maxTime=0;
        SRQueryBatch batch=new SRQueryBatch(batchKey);
        this.lastRecordCount=table.getNumRows();
        if(maxRecordCount<table.getNumRows()) this.maxRecordCount=table.getNumRows();
        this.lastReadTime=System.currentTimeMillis();
        for(int i=0;i<table.getNumRows();i++)
        {            
            // Stopping here drops the whole batch: none of this read's rows are stored and no
            // tracker row is written.
            if(exit) return false;
            table.setRow(i);
            SAPAuditLog log=new SAPAuditLog();
            log.source=SAPAuditLog.SOURCE_RFC_NEW;
            log.sid=system.id;            
            log.date=reader.getString("SAL_DATE");
            log.time=reader.getString("SAL_TIME");            
            // Stripping the separators lets date plus time form the compact timestamp string that
            // SAPTime parses.
            log.date=log.date.replaceAll("-","");
            log.time=log.time.replaceAll(":","");
            log.dateTime=new SAPTime(log.date+log.time).dateTimeLong();            
            log.client=reader.getString("SLGMAND");
            log.instance=reader.getString("INSTANCE");
            log.datasource=reader.getString("SRC");
            log.terminal=reader.getString("SLGLTRM2");
            log.messageID=reader.getString("MSG");
            // The three parameter fields and PARAMX are joined with " - " into one column.
            log.parameters=reader.getString("PARAM1")+" - "+reader.getString("PARAM2")+" - "+reader.getString("PARAM3")+" - "+reader.getString("PARAMX"); 
            log.severityText=reader.getString("TXSEVERITY");            
            log.severity=reader.getByte("SEVERITY");            
            // Upper-cased to match old-format records, whose whole line is upper-cased during
            // parsing.
            log.user=reader.getString("SLGUSER").toUpperCase();
            log.transaction=reader.getString("SLGTC").toUpperCase();
            log.program=reader.getString("SLGREPNA");
            log.subClass=reader.getString("TXSUBCLSID");
            log.subClassID=reader.getInt("SUBCLASID");  
            log.subID=reader.getString("SUBID");
            log.taskType=reader.getString("TASKTYPE");
            log.message=reader.getString("SAL_DATA");
            if(log.dateTime>maxTime) maxTime = log.dateTime;
            save(log,batch);
        }     
        log("Logs loaded:"+table.getNumRows()+" Duration:"+duration+" Max:"+maxTime);
        
        table=null;
        req.function=null;//maximum memory release
        addBatch(batch, fromTime, "RSAU_API_GET_LOG_DATA", duration);
        batch=null;
        
        return true;
    }
    /**
     * Appends one tracker upsert keyed by system, host, instance and the minute of the window
     * start. logcount is the batch size taken before this query is added, so it counts only the
     * audit rows save() kept. Re-reading the same minute overwrites status, count, source,
     * function, duration and update time. The whole batch then goes to the audit database queue.
     */
    private void addBatch(SRQueryBatch batch,SAPTime fromTime,String functionName,long duration)
    {
        int size=batch.size();
        long minute=fromTime.dateTimeMinuteLong();
        int status=TrackerStatus.COMPLETED;         
        long now=System.currentTimeMillis();
        long date=fromTime.dayLong();
        long time=fromTime.minute();
        batch.addMixed(new SRQuery("insert into srsap_audit_tracker "+
                    "(sid,hid,iid,minute,logcount,status,retry,source,date,time,updated,error,function,duration)  values"+
                    "(?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(sid,hid,iid,minute) "+
                    "DO UPDATE SET "+
                    "status = excluded.status,"+
                    "logcount = excluded.logcount,"+
                    "status = excluded.status,"+
                    "retry = excluded.retry,"+
                    "source= excluded.source,"+
                    "updated = excluded.updated,"+
                    "error=excluded.error,"+
                    "function=excluded.function,"+
                    "duration=excluded.duration",
                    system.id,instance.hostID(),instance.id,minute,size,(byte)status,0,caller,date,time,now,"",functionName,duration
            ));
        this.manager.dbSAPAudit.queue(batch);        
    }
    /**
     * Each rule returns a severity, and below 1 means no match. Every matching rule queues its own
     * alert (code 21) with user, message ID, transaction and program as content.
     */
    private void process(SAPAuditLog log)
    {
        for(SAPAuditAlertRule rule:rules)
        {
            byte severity=rule.check(log);
            if(severity<1) continue;           
            String title=rule.description;
            String content=log.user+" - "+log.messageID+" - "+log.transaction+" - "+log.program;
            this.manager.alerts.creator.queue(instance,severity,21,"SAP Audit",title,content);
        }
    }
    /**
     * Own-user RFC function calls and all RFC/CPIC logons are skipped. They return true but get no
     * alert check and no insert, so they also do not count in the tracker.
     */
    private boolean save(SAPAuditLog log,SRQueryBatch batch)
    {
        if((log.user.equalsIgnoreCase(this.controller.rfcUser())&&log.subClass.equals("RFC Function Call"))
                ||
        (log.subClass.equals("RFC/CPIC Logon")))
        {
            return true;
        }
        // A failing rule check does not stop the insert. Through error() it does mark this
        // completion, which turns the checklist result into partial.
        try{process(log);}catch(Exception e){error("Cannot process log:"+log.hash());}
        long now=System.currentTimeMillis();

        // The SQL text is set once per batch, and every row is added with an empty statement and
        // its 33 values. The conflict rule on timestamp plus hash makes re-read windows skip
        // records already stored.
        if(batch.sql.isEmpty()) batch.sql="insert into srsap_audit_logs"+
                "(sid,hid,iid,scode,inr,ver,mid,date,time,dt,caller,pid,lgnt,user,trn,prg,trm,msg,alt,alh,ins,cli,dsrc,src,svr,svrt,sbctext,subid,subclsid,task,params,tm,longhash) "+
                "values (?  ,?  ,?  ,?    " +
                        ",?  ,?  ,?  ,?   ,?   ,? ,?  ," +
                                "? ,?  ,?   ,?  ,?  ,?  ,?  ,?  ,?  ,?  ,?  ,?, ? ,? ,?  ,?   ,?     ,? ,?,?,?,?   " +
                                ")   " +
                                "ON CONFLICT(dt,longhash) DO NOTHING;";
        // Host, system and instance ids are set before hash() is read as the row's last value.
        log.hid=instance.hostID();
        log.sid=system.id;
        log.iid=instance.id;
        batch.add(new SRQuery("",
                log.sid,log.hid,log.iid,
                system.getCode(),instance.nr,
                log.version,log.messageID,Utils.toLong(log.date),Utils.toLong(log.time),log.dateTime
                ,caller
                ,log.pid,log.logonType,
                log.user,log.transaction,log.program,log.terminal,log.message,log.alertText,log.alertHash,
                log.instance,log.client,log.datasource,log.source,
                log.severity,log.severityText,log.subClass,log.subID,log.subClassID,log.taskType
                ,log.parameters,now,
                log.hash()
                ));

        return true;
    }
    /**
     * Old-format request: the window is passed as full timestamps. There is no user exclusion
     * here, so only save() filters rows.
     */
    private boolean readOldFormatLogs(SAPTime fromTime,SAPTime toTime,long startTime,CheckRun checklistRun)
    {
        log("OLD Read Start:"+fromTime.dateTimeWithDash()+" End:"+toTime.dateTimeWithDash());
        RFCRequest request=new RFCRequest(SAPRFCFunctions.RSAU_READ_FILE,new RFCRequestListener()
        {
            @Override
            public boolean completed(RFCRequest completedRequest)
            {
                return completeChecklistRead(completedRequest,fromTime,toTime,startTime,checklistRun,true);
            }
        });
        request.param("SELECTION.STARTDATE",fromTime.dateTime).
            param("SELECTION.STOP_DATE",toTime.dateTime).
            param("SELECTION_AUDIT.SUBCLASID",255);
        request.execute(this.controller.connector());
        return true;
    }
    /**
     * Each CENTDATA line goes through the fixed-width parser. Unlike the new-format loop, this one
     * does not check the exit flag.
     */
    private boolean oldFormatLogsLoaded(RFCRequest request,SAPTime fromTime,long startTime)
    {
        JCoTable table=request.function.table("SYSLOG_IN_TABLE");
        if(table==null) return error("Cannot read SYSLOG_IN_TABLE table");
        JCOTableReader reader=new JCOTableReader(table);
        long duration=System.currentTimeMillis()-startTime;

        long maxDateTime=0;
        // The separate key suffix keeps old-format batches apart from new-format ones for the same
        // instance.
        SRQueryBatch batch=new SRQueryBatch(batchKey+"-OLD");

        this.lastRecordCount=table.getNumRows();
        if(this.maxRecordCount<table.getNumRows()) maxRecordCount=table.getNumRows();
        this.lastReadTime=System.currentTimeMillis();
        for(int i=0;i<table.getNumRows();i++)
        {
            table.setRow(i);
            String logLine=reader.getString("CENTDATA");
            SAPAuditLog log=new SAPAuditLog(logLine);
            log.source=SAPAuditLog.SOURCE_RFC_OLD;
            log.sid=system.id;
            if(log.dateTime>maxDateTime) maxDateTime=log.dateTime;
            save(log,batch);
        }

        log("Logs loaded:"+table.getNumRows()+" Duration:"+duration+" Max:"+maxDateTime);
        
        table=null;
        request.function=null;//maximum memory release
        addBatch(batch, fromTime, "RSAU_READ_FILE", duration);
        batch=null;
        
        return true;
    }
    /**
     * Synchronized so two replacements cannot interleave their clear and addAll steps.
     */
    public synchronized void setRules(ArrayList<SAPAuditAlertRule>rules)
    {
        this.rules.clear();
        this.rules.addAll(rules);
    }
    /**
     * Records the message for the checklist only when a completion on this thread has set
     * checklistError; calls from ready() or timeout() leave it unset. It returns false so callers
     * can write return error(...).
     */
    private boolean error(String message)
    {
        if(this.checklistError.get()!=null) this.checklistError.set(message);
        Debugger.error(system.getCode()+"["+instance.id+"]"+message);
        String function=newFunction?"[NF]":"[OF]";
        String caller_=this.caller==1?"[Archiver  ]":"[Controller]";
        SRFileLogger.logDaily(logFileName,function+"\t"+caller_+"\tERROR\t"+system.getCode()+"_"+instance.id+" - "+message);
        this.lastError=message;
        return false;
    }

    /**
     * Shared completion path for both formats. It turns the load result plus any recorded error
     * into a checklist outcome: failure, partial, or success with the record count.
     */
    private boolean completeChecklistRead(
            RFCRequest request,
            SAPTime fromTime,
            SAPTime toTime,
            long startTime,
            CheckRun checklistRun,
            boolean oldFormat
            )
    {
        // When the checklist run is already finished, the result is discarded without loading
        // rows.
        if(checklistRun!=null&&checklistRun.finished()) return false;
        checklistError.set("");
        try
        {
            // An RFC error skips loading and counts as not loaded, with its text as the recorded
            // error.
            boolean loaded=request.error
                    ? error(request.errorText)
                    : oldFormat
                        ? oldFormatLogsLoaded(request,fromTime,startTime)
                        : logsLoaded(request,fromTime,startTime);
            if(checklistRun!=null)
            {
                String error=checklistError.get();
                // Not loaded fails with the recorded text, or a generic message if none was
                // recorded. Loaded with a recorded error, such as a rule-check failure from
                // save(), is partial.
                if(!loaded) checklistRun.failure(error.isBlank()?"Security-audit collection did not complete.":error);
                else if(!error.isBlank()) checklistRun.partial(error);
                else checklistRun.success("Checked "+lastRecordCount+" audit records for "+fromTime.dateTimeWithDash()+" to "+toTime.dateTimeWithDash()+".");
            }
            return loaded;
        }
        catch(Exception e)
        {
            if(checklistRun!=null)checklistRun.failure(e.getMessage());
            return error(e.getMessage());
        }
        finally
        {
            // Only closes the call if no newer read has replaced callStarted, so a late callback
            // cannot mark a newer call as ended.
            if(this.callStarted==startTime) this.callEnded=System.currentTimeMillis();
            // Removed so a reused thread does not carry this completion's error marker into a
            // later error() call.
            checklistError.remove();
        }
    }
    /**
     * Writes an INFO line tagged with the format and caller to the daily log and keeps the text in
     * lastLog. It always returns true.
     */
    private boolean log(String message)
    {   
        String function=newFunction?"[NF]":"[OF]";
        String caller_=this.caller==1?"[Archiver  ]":"[Controller]";
        SRFileLogger.logDaily(logFileName,function+"\t"+caller_+"\tINFO\t"+system.getCode()+"_"+instance.id+" - "+message);
        this.lastLog=message;
        return true;
    }
    /**
     * Stops only the new-format row loop, at its next row.
     */
    public void dispose()
    {
        this.exit=true;
    }
}
