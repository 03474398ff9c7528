/*
 * Drives all RFC-based monitoring for one SAP instance on a dedicated thread. The constructor
 * wires the instance's connector, a bounded executor and a set of sub-controllers that each get
 * this object back. start() launches run(). run() waits 15 s and then loops every 5 s: it
 * refreshes checklist availability and, while the connector is configured and enabled, calls
 * tick(). tick() checks the connection on its own period, runs queued RFCRequests and then the
 * sub-controllers, which are period-gated. Other threads hand work in through addRequest(), but
 * only this loop executes it. dispose() and stopMonitoring() set flags that the loop and the
 * checklist status read.
 */
package com.beldelia.server.sap;

import com.beldelia.common.data.Periods;
import com.beldelia.common.host.SRThreadFactory;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.reporting.ReportReadiness;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.SAPRFCFunctionChecker;
import com.beldelia.server.rfc.SAPRFCTableChecker;
import com.beldelia.server.sap.audit.SAPAuditArchiver;
import com.beldelia.server.sap.audit.SAPAuditController;
import com.beldelia.server.sap.ccms.ST06Controller;
import com.beldelia.server.sap.controller.ABAPRuntimeErrors;
import com.beldelia.server.sap.controller.RFCCaller;
import com.beldelia.server.sap.controller.SAPGodModeChecker;
import com.beldelia.server.sap.controller.SAPICMStatusController;
import com.beldelia.server.sap.controller.SAPMailErrors;
import com.beldelia.server.sap.controller.SAPModificationSettings;
import com.beldelia.server.sap.controller.SAPRFCBottleneckTester;
import com.beldelia.server.sap.controller.SAPSDFMonController;
import com.beldelia.server.sap.controller.SAPSrtUtilErrors;
import com.beldelia.server.sap.controller.SAPSystemMessageController;
import com.beldelia.server.sap.controller.SAPSystemParameters;
import com.beldelia.server.sap.controller.SAPSystemTimeChecker;
import com.beldelia.server.sap.controller.SAPTableLocks;
import com.beldelia.server.sap.controller.SAPTrustManager;
import com.beldelia.server.sap.controller.SAPTrustedSystems;
import com.beldelia.server.sap.controller.SAPTune;
import com.beldelia.server.sap.controller.SAPUpdateErrors;
import com.beldelia.server.sap.controller.SAPWorkloadController;
import com.beldelia.server.sap.job.SAPJobController;
import com.beldelia.server.sap.suim.SAPSUIMAuthorizationChangeController;
import com.beldelia.server.sap.suim.SAPUsers;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SAPRFCController implements Runnable, MetricCollector
{
    /**
     * Starts as an empty list so checks() returns only the audit checks (or nothing) until the
     * constructor assigns the real list.
     */
    private List<RFCCaller> checklistCollectors = List.of();
    private Instance instance;
    private Manager manager;
    private SAPRFCConnector connector;
    /**
     * Filled by addRequest() from any thread and drained only by the controller thread, either
     * executed in executeRequests() or failed in clearRequests().
     */
    private ConcurrentLinkedQueue<RFCRequest> requests = new ConcurrentLinkedQueue<RFCRequest>();
    private SAPRFCFunctionChecker functionChecker;
    private SAPRFCTableChecker rfcTableChecker;
    private RFCDestinationChecker destinationChecker;
    private SAPTrustManager trustManager;
    private SAPTune sapTune;
    private SAPAuditController audit;
    private SAPAuditArchiver auditArchiver;
    private SAPModificationSettings modificationSettings;
    private SAPUsers users;
    private SAPTrustedSystems trustedSystems;
    private SAPSystemParameters systemParameters;
    private SAPJobController jobContoller;
    private SAPSrtUtilErrors srtUtilErrors;
    private SAPSUIMAuthorizationChangeController suimAuthorizationChanges;
    private SAPSystemTimeChecker systemTime;
    private SAPSDFMonController sdfMonController;
    private SAPICMStatusController icmStatusController;
    private SAPSystemMessageController systemMessageController;
    private ABAPRuntimeErrors abapRuntimeErrors;
    private SAPMailErrors mailErrors;
    private SAPTableLocks tableLocks;
    private SAPUpdateErrors updateErrors;
    private SAPWorkloadController workload;
    private SAPGodModeChecker godModeChecker;
    private SAPRFCBottleneckTester bottleneckTester;
    private WPTable wpTable;
    
    public int SID = 0;
    
    private Time timerRFCCheck = new Time();
    
    private ST06Controller st06;
    /**
     * Volatile because dispose() sets it from another thread and run() reads it as its loop
     * condition.
     */
    private volatile boolean exited = false;
    
    private ThreadPoolExecutor executor;
    /**
     * Maps a worker name to the start value passed to threadRunning(); entries stay until
     * threadFinished() is called with the same name.
     */
    public ConcurrentHashMap<String,Long> currentThreads = new ConcurrentHashMap<>();
    
    private SAPSystem system;
    
    private boolean stopMonitoring = false;
    
    /**
     * Random per-instance tag written into each "Run" log line, so entries from different
     * controller objects can be told apart in the shared daily log.
     */
    private final String hash = Utils.randomString(10);
    
    /**
     * Set at start() and at the top of each loop pass; stopped() compares against it.
     */
    public volatile long lastRunTime=0;
    
    public volatile String lastLog = "";
    public volatile String lastError = "";

    /**
     * Merges the checks of every collector in checklistCollectors with the audit controller's
     * checks, which are kept out of that list, and returns an unmodifiable copy.
     */
    @Override
    public Collection<CheckDefinition> checks()
    {
        java.util.ArrayList<CheckDefinition> checks = new java.util.ArrayList<>();
        for (RFCCaller collector : checklistCollectors) checks.addAll(collector.checks());
        if (audit != null) checks.addAll(audit.checks());
        return List.copyOf(checks);
    }

    private void checklistUnavailable(String status, String reason)
    {
        for (CheckDefinition check : checks())
        {
            manager.checklist.unavailable(check, status, reason);
        }
    }

    /**
     * Re-registers every check on each call, then marks all of them unavailable for the first
     * reason that applies, in this order: stopped or disposed, connector disabled, credentials
     * missing, not connected. When none applies, nothing is marked unavailable here.
     */
    private void updateChecklistAvailability()
    {
        for (CheckDefinition check : checks())
        {
            manager.checklist.register(check);
        }

        if (stopMonitoring || exited)
        {
            checklistUnavailable("disabled", "SAP RFC monitoring is stopped.");
            return;
        }

        if (connector.disabled)
        {
            checklistUnavailable("disabled", "The RFC connection is disabled.");
            return;
        }

        if (!connector.isSet())
        {
            checklistUnavailable("blocked", "RFC credentials are not configured.");
            return;
        }

        if (!connected())
        {
            checklistUnavailable("blocked", "RFC is not connected: " + connector.error);
        }
    }

    public ThreadPoolExecutor executor()
    {
        return executor;
    }
    
    public SAPRFCController(Instance is)
    {
        instance = is;
        connector = instance.rfc();
        system = instance.system();
        SID = system.id;
        manager = system.manager();
                
        // 3 core threads, up to 5, 5-minute idle timeout, 100-slot queue. A ThreadPoolExecutor
        // adds threads beyond the core only when that queue is full, and with the default policy
        // it rejects tasks once 5 threads are busy and 100 are queued.
        executor = new ThreadPoolExecutor(3, 5, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(100), new SRThreadFactory("BeldeLia RFCExecuterPool - " + is.sCode() + " " + is.nr + " " + is.hostName()));
        // Lets even the 3 core threads exit after 5 idle minutes, so an idle instance holds no
        // pool threads.
        executor.allowCoreThreadTimeOut(true);
        
        functionChecker = new SAPRFCFunctionChecker(this);
        rfcTableChecker  = new SAPRFCTableChecker(this);
        destinationChecker = new RFCDestinationChecker(this);
        systemTime = new SAPSystemTimeChecker(this);
        trustManager = new SAPTrustManager(this);
        sapTune = new SAPTune(this);
        audit = new SAPAuditController(this);
        auditArchiver = new SAPAuditArchiver(this);    
        modificationSettings = new SAPModificationSettings(this);
        wpTable = new WPTable(this);
        users = new SAPUsers(this);
        trustedSystems = new SAPTrustedSystems(this);
        systemParameters = new SAPSystemParameters(this);
        jobContoller = new SAPJobController(this);
        st06 = new ST06Controller(this);
        srtUtilErrors = new SAPSrtUtilErrors(this);
        suimAuthorizationChanges = new SAPSUIMAuthorizationChangeController(this);
        sdfMonController = new SAPSDFMonController(this);
        icmStatusController = new SAPICMStatusController(this);
        systemMessageController = new SAPSystemMessageController(this);
        abapRuntimeErrors = new ABAPRuntimeErrors(this);
        mailErrors = new SAPMailErrors(this);
        tableLocks = new SAPTableLocks(this);
        updateErrors = new SAPUpdateErrors(this);
        workload = new SAPWorkloadController(this);
        godModeChecker = new SAPGodModeChecker(this);
        bottleneckTester = new SAPRFCBottleneckTester(this);
        
        // Holds every sub-controller whose checks() feed the checklist; functionChecker,
        // rfcTableChecker, audit, auditArchiver and bottleneckTester are not in it.
        checklistCollectors = List.of(
            destinationChecker,
            systemTime,
            trustManager,
            sapTune,
            modificationSettings,
            wpTable,
            users,
            trustedSystems,
            systemParameters,
            jobContoller,
            st06,
            srtUtilErrors,
            suimAuthorizationChanges,
            sdfMonController,
            icmStatusController,
            systemMessageController,
            abapRuntimeErrors,
            mailErrors,
            tableLocks,
            updateErrors,
            workload,
            godModeChecker);
    }
            
    public void start()
    {
        lastRunTime = System.currentTimeMillis();
        Thread thread=new Thread(this);
        thread.setName("BeldeLia-SAPRFCController - "+instance.sCode()+" "+instance.nr+" "+instance.hostName());
        thread.start();
    }
    
    public void threadRunning(String threadName, long startTime)
    {
        currentThreads.put(threadName, startTime);
    }

    public void threadFinished(String threadName)
    {
        currentThreads.remove(threadName);
    }
    
    /**
     * Lists the running worker names, newest start value first, each followed by that value
     * floor-divided by 1000 and a trailing comma. Example: {a=5000, b=12000} gives "b(12),a(5),",
     * and an empty map gives "".
     */
    public String currentThreadNames()
    {
        ArrayList<Map.Entry<String,Long>> alist = new ArrayList<Map.Entry<String,Long>>();
        alist.addAll(currentThreads.entrySet());
        
        alist.sort(new Comparator<Map.Entry<String, Long>>()
        {
            @Override
            public int compare(Map.Entry<String, Long> e1, Map.Entry<String, Long> e2)
            {
                return e2.getValue().compareTo(e1.getValue());
            }
        });
        
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,Long> e : alist)
        {
            sb.append(e.getKey());
            sb.append("(");
            sb.append(Math.floorDiv(e.getValue(),1000));
            sb.append(")");
            sb.append(",");
        }
        return sb.toString();
    }
    
    /**
     * Reports a hung loop only while connected: true when more than 300000 ms (5 minutes) have
     * passed since the loop last began a pass. The loop refreshes lastRunTime even while
     * monitoring is stopped, so a stopped-but-alive loop does not count.
     */
    public boolean stopped()
    {
        if (!connected()) return false;
        return System.currentTimeMillis() - lastRunTime > 300000L;
    }
    
    @Override
    public void run()
    {   
        // Initial 15 s delay before the first pass.
        Utils.sleep(15000L);
        while (!exited)
        {
            lastRunTime = System.currentTimeMillis();
            updateChecklistAvailability();

            // While stopped the loop keeps running, keeping lastRunTime and checklist status
            // current, but does no RFC work and logs every 10 s.
            if (stopMonitoring)
            {
                Utils.sleep(10000L);
                log("ERROR - Monitoring stopped !");
                continue;
            }
                
            log("Run");
            
            try
            {
                boolean connectorSet = connector.isSet();
                boolean connectorDisabled = connector.disabled;
                
                log("Set:" + connectorSet + " Disabled:" + connectorDisabled + " Hash:" + hash);
                
                // Values are read once per pass, so a concurrent change takes effect on the next
                // pass.
                if (connectorSet && !connectorDisabled)
                {
                    tick();
                }
                
            }
            catch (Exception e)
            {
                // Any exception from tick() is logged and alerted, and the loop continues with the
                // next pass after the 5 s pause.
                error("SAPRFCController " + Utils.exception(e));
            }
            
            Utils.sleep(5000L);
        }
    }
    
    /**
     * Raises alert 232 only when its configured type for this instance is above zero; the message
     * is always written to the debugger and the log and kept in lastError.
     */
    private void error(String message)
    {
        byte alertType = AlertSettings.get(instance, 232).getType(1L);
        
        if (alertType > 0)
        {
            manager.alerts.creator.queue(instance,alertType,232,"RFC Error","RFC Controller Error",message);
        }
        
        Debugger.error(instance.sCode()+" "+instance.nr+" "+message);
        log("ERROR "+message);
        lastError = message;
    }
    
    private void log(String text)
    {
        // One daily log file per system code, instance number and host, each line prefixed with
        // the instance code; lastLog keeps the latest text.
        SRFileLogger.logDaily("sap_rfc_controller_"+system.getCode()+"_"+instance.nr+"_"+instance.hostName(), instance.sCode()+" - "+text);
        lastLog = text;
    }
    
    /**
     * Fails every queued request with "Connection closed" so callers waiting on it are released
     * instead of waiting for a connection that is not there.
     */
    private void clearRequests()
    {
        RFCRequest req;
        while ((req = requests.poll()) != null)
        {
            req.error("Connection closed");
        }
    }
    
    public int requestSize()
    {
        return requests.size();
    }

    public boolean connected()
    {
        return connector.connected;
    }

    /**
     * Same conditions as the status checks in updateChecklistAvailability(): reporting is
     * available only when none of the unavailability reasons applies.
     */
    public boolean reportingAvailable()
    {
        return !stopMonitoring && !exited && connector.isSet() && !connector.disabled && connected();
    }

    /**
     * "st06" is answered by the ST06 controller. Any other check is reported as "collecting" while
     * SAPTune is busy, otherwise as "scheduled" for the next SAP_BUFFER_HITRATIO period after
     * SAPTune's last run.
     */
    public ReportReadiness.Timing reportingTiming(String check, long now)
    {
        if (check.equals("st06")) return st06.reportingTiming(now);
        if (sapTune.busy()) return new ReportReadiness.Timing("collecting", 0L);
        return new ReportReadiness.Timing("scheduled", ReportReadiness.Timing.next(sapTune.timer.last(), Periods.SAP_BUFFER_HITRATIO.time, now));
    }
               
    private void tick()
    {
        log("Tick");
        
        // The connection is re-tested only once per CHECK_SAP_RFC_CONNECTION period; in between,
        // connected() returns the connector's last known state.
        if (timerRFCCheck.elapsed(Periods.CHECK_SAP_RFC_CONNECTION))
        {
            connector.checkConnection();
        }
        
        // While disconnected no requests or controllers run, and pending requests are failed
        // rather than kept for later.
        if (!connected())
        {
            updateChecklistAvailability();
            clearRequests();
            log("Not connected");
            return;
        }

        // Queued requests run before the controllers on each tick, so on-demand calls are not
        // delayed by a full controller round.
        executeRequests();        
        try
        {
            runControllers();
        }
        catch (Exception e)
        {
            error("SAPRFCController - runControllers"+Utils.exception(e));
        }
    }

    /**
     * The first group runs only when its own timer period has elapsed (the work-process table also
     * only on ABAP instances). The reporter group and the checkers after it are called on every
     * tick.
     */
    private void runControllers()
    {
        if (sdfMonController.timer.elapsed(Periods.CHECK_RFC_SDF_MON)) sdfMonController.tick();
        if (icmStatusController.timer.elapsed(Periods.SAP_ICM_CONTROL)) icmStatusController.tick();
        if (instance.abap && wpTable.timer.elapsed(Periods.SAP_WORKPROCESS_TABLE_CHECK)) wpTable.tick();
        if (mailErrors.timer.elapsed(Periods.SAP_MAIL_ERROR_CHECK)) mailErrors.tick();
        if (updateErrors.timer.elapsed(Periods.SAP_UPDATE_ERROR_CHECK)) updateErrors.tick();
        if (workload.timer.elapsed(Periods.SAP_WORKLOAD_DATA_COLLECTOR)) workload.tick();
        if (godModeChecker.timer.elapsed(Periods.SAP_GOD_MODE)) godModeChecker.tick();
        if (trustManager.timer.elapsed(Periods.SAP_STRUST_CHECK)) trustManager.tick();
        if (systemMessageController.timer.elapsed(Periods.SAP_CHECK_SYSTEM_MESSAGES)) systemMessageController.tick();
        if (sapTune.timer.elapsed(Periods.SAP_BUFFER_HITRATIO)) sapTune.tick();
        if (srtUtilErrors.timer.elapsed(Periods.SAP_SRTUTIL_ERRORS)) srtUtilErrors.tick();
        if (modificationSettings.timer.elapsed(Periods.SAP_MODIFICATION_SETTINGS)) modificationSettings.tick();
        if (systemParameters.timer.elapsed(Periods.SAP_SYSTEM_PARAMETERS)) systemParameters.tick();
        
        //Tick Reporters
        users.tick();
        trustedSystems.tick();
        tableLocks.tick();
        jobContoller.tick();
        abapRuntimeErrors.tick();
        st06.tick();
        suimAuthorizationChanges.tick();
        systemTime.tick();
        
        destinationChecker.tick();
        functionChecker.tick();
        rfcTableChecker.tick();
        bottleneckTester.tick();
        // Runs the system's next custom function module through this instance's connector.
        system.rfcCustomFMS.runNext(connector);
    }
    
    public SAPSUIMAuthorizationChangeController SUIMAuthorizationChangeController()
    {
        return suimAuthorizationChanges;
    }
    
    public SAPUsers userChecker()
    {
        return users;
    }
    
    public SAPRFCFunctionChecker functionChecker()
    {
        return functionChecker;
    }

    public SAPRFCTableChecker RFCTableChecker()
    {
        return rfcTableChecker;
    }

    public RFCDestinationChecker destinationChecker()
    {
        return destinationChecker;
    }

    public SAPTrustManager trustManager()
    {
        return trustManager;
    }
    
    public Instance instance()
    {
        return instance;
    }

    public SAPAuditController audit()
    {
        return audit;
    }
    
    public SAPAuditArchiver auditArchiver()
    {
        return auditArchiver;
    }
    
    public SAPModificationSettings modificationSettings()
    {
        return modificationSettings;
    }
    
    public SAPTrustedSystems trustedSystems()
    {
        return trustedSystems;
    }

    public ST06Controller ccms()
    {
        return st06;
    }
    
    public WPTable wpTable()
    {
        return wpTable;
    }
    
    /**
     * Attaches this instance's connector before queuing; the request runs on the controller thread
     * during a connected tick, or fails with "Connection closed" if the connection is down.
     */
    public void addRequest(RFCRequest rr)
    {
        rr.connector = connector;
        requests.add(rr);
    }

    /**
     * Drains the queue one request at a time until it is empty. If a poll returns null after an
     * isEmpty() check, it stops and returns false. An exception stops the drain, and the requests
     * left in the queue wait for the next tick.
     */
    private boolean executeRequests()
    {
        try
        {
            while (true)
            {
                if (!requests.isEmpty())
                {
                    RFCRequest rr = requests.poll();
                    if (rr == null) return false;
                    rr.execute(connector);
                }
                else
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            error("Exception while executing requests " + Utils.exception(e));
        }
        return true;
    }
    
    public SAPRFCConnector connector()
    {
        return connector;
    }
    
    public String rfcUser()
    {
        return connector.user();
    }
    
    /**
     * Setting exited ends run() after the pass in progress and marks every check "disabled" before
     * the audit parts are disposed.
     */
    public void dispose()
    {
        exited = true;
        updateChecklistAvailability();
        auditArchiver.dispose();
        audit.dispose();
    }

    /**
     * The loop keeps running but skips RFC work from its next pass on; the checks are marked
     * "disabled" right away.
     */
    public void stopMonitoring()
    {
        stopMonitoring=true;
        updateChecklistAvailability();
    }

    public SAPTableLocks tableLockController()
    {
        return tableLocks;
    }
    
    public SAPRFCBottleneckTester bottleneckTester()
    {
        return bottleneckTester;
    }

}
