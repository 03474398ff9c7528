/*
 * Collects operating-system metrics (CPU, memory, swap, file systems) from an SAP system's CCMS
 * through RFC calls, in three stages driven by the periodic execute tick: read the monitor list,
 * then the metric nodes of the "Operating System" template monitor, then each metric's current
 * value. Discovered metrics are kept per CCMS TID, each with its own check. Their values go to
 * reporting and, when the host's own collector probe is not running, into the host's CPU, memory
 * and disk model. From the discovered TIDs it also derives the CCMS system/context pairs, resolves
 * which one belongs to this instance and caches that resolution, and it serves JSON views of
 * monitors and metrics to the GUI.
 */
package com.beldelia.server.sap.ccms;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.reporting.CcmsHostMapping;
import com.beldelia.server.reporting.ReportMetric;
import com.beldelia.server.reporting.ReportReadiness;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.RFCCaller;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ST06Controller extends RFCCaller{

    /**
     * monitorError holds the last discovery failure and is shown by monitorList; error holds the
     * last failure passed to error() and is shown by items().
     */
    private String monitorError="";
    private String error="";
    /**
     * Timers gate the RFC calls: the monitor list and the metric tree are retried hourly while
     * still empty, and values are read at most every 10 seconds unless the GUI asks.
     */
    private Time timerMonitorList =new Time(), timerItems =new Time(), timeValues =new Time();
    /**
     * Items are keyed by TID key, so a rediscovered TID replaces its entry rather than adding a
     * duplicate.
     */
    private ConcurrentHashMap<String, ST06Monitor> monitors =new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, ST06MonitorItem> items =new ConcurrentHashMap<>();
    /**
     * Set from the GUI thread and cleared in execute's finally, so one GUI request forces value
     * reading for exactly one tick.
     */
    private volatile boolean guiRequest;
    /**
     * Replaced only with immutable copies (in tidsLoaded) or empty sets, so readers on other
     * threads always see a whole snapshot.
     */
    private volatile Set<CcmsHostMapping.Context> reportingContexts = Set.of();
    private volatile Map<CcmsHostMapping.Context, Set<String>> reportingMetrics = Map.of();

    /**
     * Partner host, system ID and system number read from the RFC destination; UNKNOWN_IDENTITY
     * stands for "not readable".
     */
    private record RfcIdentity(String host, String system, String number) {}
    private static final RfcIdentity UNKNOWN_IDENTITY = new RfcIdentity("", "", "");
    private volatile RfcIdentity reportingIdentity = UNKNOWN_IDENTITY;
    private JCoDestination reportingDestination;
    /**
     * Epoch milliseconds before which destination attributes are not read again; zero forces an
     * immediate read.
     */
    private long nextIdentityRefresh;
    /**
     * Inputs and result of the last CcmsHostMapping.resolve call, reused by reportingMatch while
     * all inputs stay the same.
     */
    private record MappingView(Set<CcmsHostMapping.Context> contexts, String host,
            RfcIdentity identity, CcmsHostMapping.Context saved, CcmsHostMapping.Match match) {}
    private volatile MappingView mappingView;

    public ST06Controller(SAPRFCController contr){
        super("ST06", contr);
        defineCheck("sap.st06.monitors", "ST06 monitor discovery", Long.MAX_VALUE);
        defineCheck("sap.st06.metrics", "ST06 metric discovery", Long.MAX_VALUE);
    }

    @Override
    public boolean execute(){
        // The identity is refreshed only while reporting asks for st06 data on this instance.
        if(manager.reporting!=null&&manager.reporting.requested(instance,"st06"))refreshReportingIdentity();
        // probe is true when the host collector probe is not running, so RFC values must stand in
        // for host metrics.
        boolean probe=!instance.host().collector().probeRunning();
        boolean read=guiRequest||probe||
            (manager.reporting!=null&&manager.reporting.readST06(instance));
        // With nothing to read, every discovered metric's check is marked disabled instead of left
        // stale.
        if(!read){
            for(var item:items.values())checkUnavailable(valueCheckId(item),"disabled",
                "ST06 collection is not requested by the current host/reporting policy.");
        }
        // The finally clears guiRequest even when check throws, so a failed GUI-triggered tick
        // does not repeat.
        try{check(read,probe);}
        catch(Exception e){ return error("Tick-check exception - "+Utils.exception(e)); }
        finally{guiRequest=false;}
        return true;
    }

    public void guiRequest(){guiRequest =true;}

    private void refreshReportingIdentity(){
        JCoDestination destination=connector.destination();
        long now=System.currentTimeMillis();
        // A new destination object (compared by reference) means a possibly different system:
        // value checks, discovered monitors and items, contexts and discovery timers are dropped
        // so discovery restarts. The very first destination skips this clearing because nothing
        // was discovered against a previous one.
        if(destination!=reportingDestination){
            if(reportingDestination!=null){
                for(CheckDefinition check:checks())
                    if(check.id.startsWith("sap.st06.value."))removeCheck(check.id);
                monitors.clear();
                items.clear();
                reportingContexts=Set.of();
                reportingMetrics=Map.of();
                timerMonitorList=new Time();
                timerItems=new Time();
            }
            reportingDestination=destination;
            reportingIdentity=UNKNOWN_IDENTITY;
            nextIdentityRefresh=0;
        }
        // Throttle: attributes are read at most once per 60 seconds, and a destination change
        // resets the deadline to zero.
        if(now<nextIdentityRefresh)return;
        nextIdentityRefresh=now+60_000;
        try{
            if(destination==null)reportingIdentity=UNKNOWN_IDENTITY;
            else{
                var attributes=destination.getAttributes();
                reportingIdentity=new RfcIdentity(attributes.getPartnerHost(),attributes.getSystemID(),
                    attributes.getSystemNumber());
            }
        }catch(Exception exception){
            // Any failure reading attributes leaves the identity unknown until the next minute's
            // retry.
            reportingIdentity=UNKNOWN_IDENTITY;
        }
    }

    /**
     * Returns null when the Context constructor rejects the TID's system or context name, so such
     * items belong to no context.
     */
    private static CcmsHostMapping.Context context(ST06MonitorItem item){
        try{return new CcmsHostMapping.Context(item.TID.MTSYSID,item.TID.MTMCNAME);}
        catch(IllegalArgumentException exception){ return null; }
    }

    /**
     * Resolves which discovered CCMS context matches this instance from contexts, configured host,
     * RFC identity and the saved mapping (looked up by instance id, host id and SID).
     */
    public CcmsHostMapping.Match reportingMatch(){
        var saved=manager.reporting==null?null:
            manager.reporting.ccmsMappings.get(instance.id,instance.hostID(),instance.SID);
        var contexts=reportingContexts;
        var host=instance.host().name;
        var identity=reportingIdentity;
        var view=mappingView;
        // contexts is compared by reference: tidsLoaded always publishes a new set, so any new
        // discovery invalidates the cached match.
        if(view!=null&&view.contexts==contexts&&view.host.equals(host)&&
            view.identity.equals(identity)&&
            Objects.equals(view.saved,saved))return view.match;
        var match=CcmsHostMapping.resolve(contexts,host,
            identity.host(),identity.system(),identity.number(),saved);
        mappingView=new MappingView(contexts,host,identity,saved,match);
        return match;
    }

    public boolean reportingMatches(ST06MonitorItem item){
        // An item is rejected rather than failing when matching throws IllegalArgumentException.
        try{return reportingMatch().accepts(context(item));}
        catch(IllegalArgumentException exception){ return false; }
    }

    public boolean hasReportingMetric(String metric){
        var match=reportingMatch();
        // True only when a context is matched and the metric names discovered for that context
        // contain the metric.
        return match.context()!=null&&
            reportingMetrics.getOrDefault(match.context(),Set.of()).contains(metric);
    }

    public boolean hasReportingContext(CcmsHostMapping.Context context){
        return reportingContexts.contains(context);
    }

    public Map<String,Object> reportingDiagnostics(){
        var match=reportingMatch();
        var saved=manager.reporting==null?null:
            manager.reporting.ccmsMappings.get(instance.id,instance.hostID(),instance.SID);
        var contexts=new ArrayList<>();
        // Contexts are listed sorted by system, then name, each with its item count and the count
        // that reporting policy enables.
        for(var context:reportingContexts.stream()
            .sorted(Comparator.comparing(CcmsHostMapping.Context::system)
                .thenComparing(CcmsHostMapping.Context::name)).toList()){
            long count=items.values().stream()
                .filter(item->context.equals(context(item))).count();
            long enabled=manager.reporting==null?0:items.values().stream()
                .filter(item->context.equals(context(item))&&
                    manager.reporting.readST06Item(instance,item)).count();
            // Reason order: accepted with enabled items gives "selected", accepted without them
            // "policy_or_shared_host"; otherwise the match reason decides "other_context",
            // "ambiguous" or "host_mismatch".
            String reason=match.accepts(context)?(enabled>0?"selected":"policy_or_shared_host"):
                match.reason().equals("explicit")?"other_context":
                match.reason().equals("ambiguous")?"ambiguous":"host_mismatch";
            contexts.add(Map.of("system",context.system(),"name",context.name(),"resources",count,
                "eligible",enabled,"reason",reason));
        }
        var result=new LinkedHashMap<String,Object>();
        result.put("instance",instance.id);
        result.put("host",instance.hostID());
        result.put("configuredHost",instance.host().name);
        result.put("partnerHost",reportingIdentity.host());
        result.put("reason",match.reason());
        result.put("detail",match.detail());
        result.put("saved",saved==null?null:saved.json());
        result.put("matched",match.context()==null?null:match.context().json());
        result.put("contexts",contexts);
        result.put("rfcAvailable",controller.reportingAvailable());
        return result;
    }

    /**
     * Estimates when reporting data will be ready: now while busy, the next hourly discovery
     * attempt while discovery is incomplete, else the earliest due time among enabled items.
     */
    public ReportReadiness.Timing reportingTiming(long now){
        if(busy())return new ReportReadiness.Timing("collecting",0);
        if(monitors.isEmpty()||items.isEmpty()){
            long since=monitors.isEmpty()?timerMonitorList.last():timerItems.last();
            return new ReportReadiness.Timing("discovering",
                ReportReadiness.Timing.next(since,3_600_000,now));
        }
        long next=Long.MAX_VALUE;
        for(var item:items.values()){
            if(manager.reporting==null||!manager.reporting.readST06Item(instance,item))continue;
            // Any enabled item with a request in flight means collection is under way now.
            if(item.request!=null)return new ReportReadiness.Timing("collecting",0);
            // An item is due after both its own period and the 10-second value gate; for example
            // requestTime=t and last value read at t+2000 gives max(t+period+1, t+12001).
            next=Math.min(next,Math.max(item.requestTime+Periods.SAP_CCMS_ST06.time+1,
                timeValues.last()+10_000+1));
        }
        // No enabled item means nothing will be collected, reported as "unmapped" with the match
        // detail.
        return next==Long.MAX_VALUE?new ReportReadiness.Timing("unmapped",0,reportingMatch().detail()):
            new ReportReadiness.Timing("scheduled",Math.max(now,next));
    }

    /**
     * Advances one stage per call: returns false while monitor or metric discovery is still
     * incomplete, true once values may be read.
     */
    private boolean check(boolean readValues,boolean probe){
        if(monitors.isEmpty()){
            // The metrics check is marked blocked while monitor discovery has found nothing.
            checkUnavailable("sap.st06.metrics","blocked","Waiting for CCMS monitor discovery.");
            if(timerMonitorList.elapsed(3_600_000))readMonitors();
            return false;
        }
        else if(items.isEmpty()){
            if(timerItems.elapsed(3_600_000))readTIDs();
            return false;
        }
        else if(readValues&&(timeValues.elapsed(10_000)||guiRequest))readValues(probe);
        return true;
    }

    public boolean readMonitors() {
        // Exceptions are turned into a monitor error, so callers only see false.
        try{ return _readMonitors(); }
        catch(Exception e){ return monitorError("readmonitorsexception - "+Utils.exception(e));}
    }

    private boolean _readMonitors() {
        // requestCheck binds the asynchronous RFC to the monitors check; monitorsLoaded runs on
        // the response.
        return requestCheck("sap.st06.monitors","CCMS monitor list read.",this::monitorsLoaded,listener -> new RFCRequest(SAPRFCFunctions.BAPI_SYSTEM_MON_GETLIST,
            listener).param("EXTERNAL_USER_NAME", connector.user()).logon("XAL")
            .execute(connector));
    }

    private boolean monitorsLoaded(RFCRequest request){
        if(request.error)return monitorError("MonitorsLoaded Error -"+request.errorText);
        JCoTable names=request.function.table("MONITOR_NAMES");
        if(names==null)return monitorError("Cannot get table:MONITOR_NAMES");
        JCOTableReader reader=new JCOTableReader(names);
        for(int i=0;i<names.getNumRows();i++){
            // JCOTableReader reads the current row, so the row must be selected before each read.
            names.setRow(i);
            ST06Monitor monitor=new ST06Monitor();
            monitor.name=reader.getString("MONI_NAME");
            monitor.setName=reader.getString("MS_NAME");
            monitors.put(monitor.key(),monitor);
        }
        // Tests the whole map, so monitors kept from an earlier read still count as success.
        if(monitors.isEmpty())return monitorError("CCMS returned no monitors.");
        checkSummary("Discovered "+monitors.size()+" CCMS monitors.");
        return true;
    }

    public String monitorList(){
        SRJson json=new SRJson();
        json.add("monitorerror",monitorError);
        SRJsonNode jArray=json.addArray("monitors");
        for(ST06Monitor monitor:monitors.values()){
            SRJsonNode jValue=new SRJsonNode();
            jValue.add("name",monitor.name);
            jValue.add("set",monitor.setName);
            jArray.addToArray(jValue);
        }
        return json.toString();
    }

    private boolean readTIDs(){
        try{ return _readTIDs(); }
        catch(Exception e){ return error("readTDSexception - "+Utils.exception(e));}
    }

    private boolean _readTIDs(){
        // Reads the node tree of one fixed monitor, "Operating System" in set "SAP CCMS Monitor
        // Templates", whose nodes become ST06 items.
        return requestCheck("sap.st06.metrics","ST06 metrics discovered.",this::tidsLoaded,listener -> new RFCRequest(SAPRFCFunctions.BAPI_SYSTEM_MON_GETTREE,
            listener).param("EXTERNAL_USER_NAME",connector.user())
            .param("MONITOR_NAME.MONI_NAME", "Operating System")
            .param("MONITOR_NAME.MS_NAME", "SAP CCMS Monitor Templates")
            .logon("XAL").execute(connector));
    }

    private boolean tidsLoaded(RFCRequest request){
        if(request.error)return monitorError("TIDsLoaded Error -"+request.errorText);
        JCoTable names=request.function.table("TREE_NODES");
        if(names==null)return monitorError("Cannot get table:MONITOR_NAMES");
        JCOTableReader reader=new JCOTableReader(names);
        for(int i=0;i<names.getNumRows();i++){
            names.setRow(i);
            String MTCLASS=reader.getString("MTCLASS");

            // Only rows with MTCLASS "100" and one of the seven group names below become items;
            // these are the groups setValue maps onto the host.
            if(!MTCLASS.equals("100"))continue;

            ST06MonitorItem item=new ST06MonitorItem();
            item.objectName=reader.getString("OBJECTNAME");
            item.groupName=reader.getString("CUSGRPNAME");
            item.shortName=reader.getString("MTNAMESHRT");

            if(   !item.groupName.equals("FilesystemFreeSpace")
               && !item.groupName.equals("FilesystemPercentageUsed")
               && !item.groupName.equals("CPU_Utilization")
               && !item.groupName.equals("MemoryFree")
               && !item.groupName.equals("MemoryConfigured")
               && !item.groupName.equals("MemoryMO_SwapConf")
               && !item.groupName.equals("MemoryMO_SwapFree")
              )continue;

            ST06TID tid=new ST06TID();
            tid.MTSYSID=reader.getString("MTSYSID");
            tid.MTMCNAME=reader.getString("MTMCNAME");
            tid.MTNUMRANGE=reader.getString("MTNUMRANGE");
            tid.MTUID=reader.getString("MTUID");
            tid.MTCLASS=MTCLASS;
            tid.MTINDEX=reader.getString("MTINDEX");
            tid.EXTINDEX=reader.getString("EXTINDEX");
            item.TID=tid;

            // Category prefixes A-, B-, C- put CPU before memory before the per-disk entries when
            // compared as strings.
            if(item.objectName.equals("CPU"))item.category="A-CPU";
            else if(item.objectName.equals("Memory"))item.category="B-Memory";
            else item.category="C-Disk-"+item.objectName;

            items.put(item.TID.key(),item);
            // Each metric gets its own check with the ST06 period; the id is stable for the same
            // TID.
            defineCheck(valueCheckId(item),"ST06 "+item.groupName+": "+item.objectName+
                " ("+item.TID.MTMCNAME+")",()->Periods.SAP_CCMS_ST06.time);
        }
        if(items.isEmpty())return error("CCMS returned no supported ST06 metrics.");
        checkSummary("Discovered "+items.size()+" ST06 metrics.");
        // Metric names per context are rebuilt from all known items, not just this response; items
        // without a context are left out.
        var mapped=new HashMap<CcmsHostMapping.Context,Set<String>>();
        for(var item:items.values()){
            var context=context(item);
            if(context!=null)mapped.computeIfAbsent(context,key->new HashSet<>())
                .add(ReportMetric.st06(item.groupName));
        }
        mapped.replaceAll((context,metrics)->Set.copyOf(metrics));
        reportingMetrics=Map.copyOf(mapped);
        reportingContexts=Set.copyOf(mapped.keySet());
        return true;
    }

    private  boolean readValues(boolean probe){
        // Reporting wants ST06 but policy enables none of the items, so the state is set to
        // unmapped.
        if(manager.reporting!=null&&manager.reporting.readST06(instance)&&
            items.values().stream().noneMatch(item->manager.reporting.readST06Item(instance,item)))
            manager.reporting.state(instance,"st06","unmapped",reportingMatch().detail());
        long now=System.currentTimeMillis();
        // Requests in flight longer than 60 seconds count as timed out; an idle item is due once
        // its last request is older than the ST06 period.
        long requestTimeout=now-60_000;
        long newRequestAt=now-Periods.SAP_CCMS_ST06.time;
        CPUMemory hostCPU = instance.host().getCPU();
        // Without a probe the host CPU record is marked as RFC-sourced and recalculated from
        // values stored by earlier responses, before this round's requests.
        if(probe){
            hostCPU.source="rfc";
            hostCPU.calculate();
            hostCPU.checkAlerts(instance.host());
        }
        for(ST06MonitorItem item : items.values()){
            // Items are skipped and marked disabled unless a probe substitute, GUI request or
            // reporting policy needs them.
            if(!probe&&!guiRequest&&(manager.reporting==null||
                !manager.reporting.readST06Item(instance,item))){
                checkUnavailable(valueCheckId(item),"disabled",
                    "ST06 collection is not requested by the current host/reporting policy.");
                continue;
            }
            if(item.request==null){
                if(item.requestTime<newRequestAt)addItemRequest(item,probe);
            }else if(item.request.created<requestTimeout){
                item.error="Timeout";
                addItemRequest(item,probe);
            }
        }
        return true;
    }

    private void addItemRequest(ST06MonitorItem item,boolean probe){
        // requestTime is set before the call, so even a failed request waits a full period before
        // the next.
        item.requestTime =System.currentTimeMillis();
        if(item.request!=null)item.request.close();
        item.request =null;
        item.status="request created";
        SAPRFCController contr=instance.rfcController();
        // The response callback captures this item and probe flag; the request is stored on the
        // item so readValues can detect timeouts.
        requestCheck(valueCheckId(item),"ST06 metric collected.",request -> valuesLoaded(item,probe,request),listener -> {
            item.request = new RFCRequest(SAPRFCFunctions.BAPI_SYSTEM_MTE_GETPERFCURVAL, listener);
            item.request.param("EXTERNAL_USER_NAME", contr.connector().user())
                .param("TID.MTSYSID", item.TID.MTSYSID)
                .param("TID.MTMCNAME", item.TID.MTMCNAME)
                .param("TID.MTNUMRANGE", item.TID.MTNUMRANGE)
                .param("TID.MTUID", item.TID.MTUID)
                .param("TID.MTCLASS", item.TID.MTCLASS)
                .param("TID.MTINDEX", item.TID.MTINDEX)
                .param("TID.EXTINDEX", item.TID.EXTINDEX)
                .logon("XAL");
            item.request.attach(item);
            item.request.execute(connector);
        });
    }

    private String valueCheckId(ST06MonitorItem item){
        // Name-based UUID of the TID key gives a deterministic check id, so rediscovery reuses the
        // same check.
        return "sap.st06.value."+UUID.nameUUIDFromBytes(item.TID.key()
            .getBytes(StandardCharsets.UTF_8));
    }

    private boolean valuesLoaded(ST06MonitorItem item,boolean probe,RFCRequest request){
        // Cleared only if this is still the item's current request, so a late response from a
        // replaced request keeps the newer one pending.
        if(item.request==request)item.request =null;
        item.status="received";
        if(request.error)return valueError(item,"ValueLoaded Error -"+request.errorText);

        SAPRFCFunction function=request.function;
        item.lastVal = function.getLong("CURRENT_VALUE.LASTPERVAL");
        item.avg1Min = function.getLong("CURRENT_VALUE.AVG01PVAL");
        item.avg5Min = function.getLong("CURRENT_VALUE.AVG05PVAL");
        item.avg15Min = function.getLong("CURRENT_VALUE.AVG15PVAL");
        item.min = function.getLong("CURRENT_VALUE.MINPFVALUE");
        item.max = function.getLong("CURRENT_VALUE.MAXPFVALUE");
        item.alertStat = function.getByte("CURRENT_VALUE.LASTALSTAT");
        item.minDate  = function.get("MINPFDATE")+" "+function.get("MINPFTIME");
        item.maxDate  = function.get("MAXPFDATE")+" "+function.get("MAXPFTIME");
        item.error   = function.get("RETURN.MESSAGE");

        String errorType   = function.get("RETURN.TYPE");
        // RETURN.TYPE "E" or "A" counts as failure, with RETURN.MESSAGE as the error text.
        if("E".equals(errorType)||"A".equals(errorType))return valueError(item,item.error);
        // Reporting receives the raw function result before the min/max sanity check below.
        if(manager.reporting!=null)manager.reporting.st06(instance,item,function);
        // min above max with no RFC message fails as "Incorrect values"; with a message present it
        // continues, and setDisk then ignores disk items.
        if(item.min>item.max&&item.error.isBlank()){
            item.error="Incorrect values";
            return valueError(item,item.error);
        }
        if(probe)setValue(instance.host(),item);
        checkSummary(item.groupName+" on "+item.TID.MTMCNAME+": "+item.lastVal+".");
        return true;
    }

    private void setValue(Host host, ST06MonitorItem item){
        switch (item.groupName){
            case "CPU_Utilization": host.getCPU().cpuLoad = item.lastVal;break;
            // Values are multiplied by 1024*1024, so 512 becomes 536,870,912 host bytes.
            case "MemoryFree": host.getCPU().memoryFree = item.lastVal * 1024L * 1024L;break;
            case "MemoryConfigured": host.getCPU().memoryTotal = item.lastVal * 1024L * 1024L;break;
            case "MemoryMO_SwapConf": host.getCPU().swapTotal = item.lastVal * 1024L * 1024L;break;
            case "MemoryMO_SwapFree": host.getCPU().swapFree = item.lastVal * 1024L * 1024L;break;
            case "FilesystemFreeSpace":
            case "FilesystemPercentageUsed": setDisk(host, item);break;
        }
    }

    private void setDisk(Host host, ST06MonitorItem item){
        String dName = item.objectName;

        if(item.min>item.max)return;

        // Windows volume GUID paths, raw or with separators replaced by underscores, are not
        // turned into file stores.
        if(dName.startsWith("\\\\?\\Volume"))return;
        if(dName.startsWith("__?_Volume"))return;

        ConcurrentHashMap<String, SRFileStore> stores = host.stores();
        SRFileStore store = stores.get(dName);

        // Stores created from RFC data are marked as not coming from the probe.
        if(store == null){
            store = new SRFileStore(dName);
            store.fromProbe = false;
            stores.put(dName, store);
        }

        if(item.groupName.equals("FilesystemFreeSpace")) store.free = item.lastVal * 1024L * 1024L;
        if(item.groupName.equals("FilesystemPercentageUsed")) store.usage = item.lastVal;

        // Derive total size from free space and usage percentage
        if(store.usage>0){
            if(store.usage>99)store.size = 1L;
            else store.size = (long) (store.free * (100.00 / (100.00 - store.usage)));
            store.used = store.size - store.free;
        }

        // Disk alerts are checked only once a size is known.
        if(store.size>0)host.checkDiskAlerts();
    }

    public String items(){
        SRJson json = new SRJson();
        SRJsonNode jArray = json.addArray("items");
        json.add("ccmserror",error);
        json.add("probe",instance.host().probeExist());
        for(ST06MonitorItem item:items.values()){
            SRJsonNode jValue = new SRJsonNode();
            jValue.add("object",item.objectName);
            jValue.add("group",item.groupName);
            jValue.add("short",item.shortName);
            jValue.add("ccmssystem",item.TID.MTSYSID);
            jValue.add("ccmscontext",item.TID.MTMCNAME);
            jValue.add("alertstat",item.alertStat);
            jValue.add("value",item.lastVal);
            jValue.add("avg1min",item.avg1Min);
            jValue.add("avg5min",item.avg5Min);
            jValue.add("avg15min",item.avg15Min);
            jValue.add("min",item.min);
            jValue.add("max",item.max);
            jValue.add("mindate",item.minDate);
            jValue.add("maxdate",item.maxDate);
            jValue.add("requesttime",item.requestTime);
            jValue.add("error",item.error);
            jValue.add("status",item.status);
            jValue.add("cat",item.category);
            jArray.addToArray(jValue);
        }

        return json.toString();
    }

    private boolean valueError(ST06MonitorItem item,String msg){
        checkFailure(msg);
        // Reporting is told of the failure only when policy enables this item; clearing request
        // lets readValues retry when due.
        if(manager.reporting!=null&&manager.reporting.readST06Item(instance,item))
            manager.reporting.state(instance,"st06","error","CCMS value collection failed");
        item.request=null;
        item.error=msg;
        return false;
    }

    private boolean monitorError(String msg){
        // Stored for monitorList, then handled like any other error.
        monitorError=msg;
        return error(msg);
    }

    private boolean error(String msg){
        // Fails the current check, sets reporting state, logs to the daily st06 file and keeps the
        // message for items().
        checkFailure(msg);
        if(manager.reporting!=null)manager.reporting.state(instance,"st06","error",
            "CCMS monitor discovery failed");
        SRFileLogger.logDaily("sap_ccms_st06",system.getCode()+" - ERROR "+msg);
        Debugger.error(msg);
        error=msg;
        return false;
    }
    public boolean disabled(){ return false; }
}
