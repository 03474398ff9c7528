/*
 * Discovers the active ABAP application servers of one SAP system over RFC and checks, for each
 * one, whether CCMS operating-system metrics and SAPTune buffer statistics can be read. scan
 * connects to the requested instance and verifies its identity. It then asks TH_SERVER_LIST for
 * the other servers and passes each reachable one to inspect, which calls ccms and then tune.
 * Every connection is a Session that registers a uniquely named destination with the shared
 * SAPRFCDestinationProvider and removes it on close. Failures to reach additional servers become
 * rows marked unavailable instead of ending the scan, but a CancellationException is always
 * rethrown.
 */
package com.beldelia.server.sap.router;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.Environment;
import com.beldelia.common.sap.rfc.SAPRFCConnectionData;
import com.beldelia.common.sap.rfc.SAPRFCDestinationProvider;
import com.beldelia.server.reporting.CcmsHostMapping;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

public final class RouterRfcProbe implements RouterDiscovery.Probe {
    /**
     * Fields that together identify one CCMS monitoring node. ccms copies them from each tree row
     * and later writes them back into the TID structure of BAPI_SYSTEM_MTE_GETPERFCURVAL, so these
     * names must exist in both places.
     */
    private static final List<String> TID = List.of("MTSYSID","MTMCNAME","MTNUMRANGE","MTUID","MTCLASS","MTINDEX","EXTINDEX");
    /**
     * Supported CCMS metric group names mapped to the labels shown in samples. Tree nodes whose
     * CUSGRPNAME is not a key here are ignored.
     */
    private static final Map<String,String> METRICS = Map.of("CPU_Utilization","CPU utilization (%)","MemoryConfigured","Configured memory (MB)","MemoryFree","Free memory (MB)","MemoryMO_SwapConf","Configured swap (MB)","MemoryMO_SwapFree","Free swap (MB)","FilesystemPercentageUsed","Filesystem used (%)","FilesystemFreeSpace","Filesystem free (MB)");
    /**
     * target is the address used to connect: the input target for the connected instance and the
     * listed host for every other server.
     */
    private record Server(String host,String number,String name,String target) {}
    @Override public RouterDiscovery.Result scan(RouterDiscovery.Input in,RouterDiscovery.Progress progress) throws Exception{
        List<String> notes=new ArrayList<>(); List<RouterDiscovery.Row> rows=new ArrayList<>();
        progress.update("Connecting to the initial SAP application server",0,0);
        // This session stays open for the whole scan because the first server is inspected through
        // it rather than through a second connection.
        try(Session s=new Session(in,in.target(),in.number())){
            JCoAttributes a=s.destination.getAttributes(); String sid=a.getSystemID().trim(); String branch=a.getPartnerHost().trim(); String initial=a.getSystemNumber().trim();
            // The partner host must pass hostValid and the reported number must be two digits
            // equal to the requested one; otherwise the whole scan fails before any row is built.
            if(!RouterDiscovery.hostValid(branch)||!initial.matches("[0-9]{2}")||!initial.equals(in.number()))throw new IllegalStateException("Unexpected initial identity");
            // LinkedHashMap keeps the connected instance first and the rest in server-list order.
            // Keys come from key, so hosts differing only in letter case collapse to one entry.
            Map<String,Server> servers=new LinkedHashMap<>(); Server first=new Server(branch,initial,branch+"_"+sid+"_"+initial,in.target()); servers.put(key(branch,initial),first);
            progress.update("Discovering active ABAP application servers",0,0);
            // Reads at most 512 list rows but keeps at most 32 servers, the connected one
            // included. The 32-instance note depends only on the raw row count. The connected
            // instance is skipped here because it is already in the map. An entry whose number
            // cannot be verified is keyed by its instance name instead, e.g. "app1/" plus that
            // name, so it is not merged with others.
            try{JCoFunction list=function(s.destination,"TH_SERVER_LIST");list.execute(s.destination);JCoTable t=list.getTableParameterList().getTable("LIST");if(t.getNumRows()>32)notes.add("Discovery is limited to 32 application-server instances. Additional servers were not checked.");for(int i=0;i<Math.min(t.getNumRows(),512);i++){t.setRow(i);String name=field(t,"NAME");String host=field(t,"HOST");String number=instanceNumber(host,name,sid);if(!RouterDiscovery.hostValid(host)){notes.add("A server-list entry had no usable hostname and was skipped.");continue;}if(CcmsHostMapping.sameHost(host,branch)&&number.equals(initial))continue;if(servers.size()>=32)break;servers.putIfAbsent(key(host,number.isEmpty()?name:number),new Server(host,number,name,host));}if(t.getNumRows()==0)notes.add("The server list was empty. Only the connected instance was discovered.");}
            catch(CancellationException e){throw e;}
            catch(Exception e){notes.add("TH_SERVER_LIST was unavailable or not authorized. Only the connected instance was discovered.");}
            // Each server yields exactly one row, in map order. An unknown number gives a row with
            // RFC off and no connection attempt. Other servers get their own Session, closed right
            // after inspect. A failed connection gives a row with RFC on but unverified.
            int done=0;for(Server server:servers.values()){progress.update("Checking RFC and reporting data for "+server.host()+" / "+(server.number().isEmpty()?"unknown instance":server.number()),done,servers.size()); if(server.number().isEmpty())rows.add(unavailable(server,false,"Instance number could not be identified safely. Add this instance manually after verifying its number."));else if(server==first)rows.add(inspect(s,server,sid,in,progress,done,servers.size()));else{try(Session target=new Session(in,server.target(),server.number())){rows.add(inspect(target,server,sid,in,progress,done,servers.size()));}catch(CancellationException e){throw e;}catch(Exception e){rows.add(unavailable(server,true,"Listed by SAP, but direct RFC access failed. New instances will be added with RFC disabled; existing settings are preserved."));}}done++;}
            notes.add("Discovery covers active ABAP application servers, not a complete HANA, database, ASCS, Java or hardware inventory.");
            notes.add("Samples show what SAP returned during this check; they do not establish historical coverage or system health. Reporting collection follows your existing policies after adding.");
            // distinct removes repeated notes, such as the skipped-hostname note added once per
            // bad entry; at most 8 remain.
            return new RouterDiscovery.Result(sid,rows,notes.stream().distinct().limit(8).toList());
        }
    }
    /**
     * Example: key("App1","00") gives "app1/00".
     */
    static String key(String host,String number){return host.toLowerCase(Locale.ROOT)+"/"+number;}
    /**
     * Returns the parsed number only when the instance name parses, belongs to this system
     * (case-insensitive) and names the same host. Any mismatch gives "", which scan treats as an
     * unknown instance.
     */
    public static String instanceNumber(String host,String name,String system){CcmsHostMapping.InstanceName parsed=CcmsHostMapping.parseInstanceName(name);return parsed!=null&&parsed.system().equalsIgnoreCase(system)&&CcmsHostMapping.sameHost(host,parsed.host())?parsed.number():"";}
    /**
     * With no number the key falls back to the instance name, so unknown instances on one host
     * keep distinct keys. Release and OS stay empty, and both capabilities are marked not checked.
     */
    private RouterDiscovery.Row unavailable(Server server,boolean rfc,String state){return new RouterDiscovery.Row(key(server.host(),server.number().isEmpty()?server.name():server.number()),server.host(),server.number(),server.name(),server.target(),false,rfc,"","",state,RouterDiscovery.Capability.unavailable("Not checked: no verified RFC connection"),RouterDiscovery.Capability.unavailable("Not checked: no verified RFC connection"));}
    /**
     * Re-checks system, number and host on the live session, since the route could reach another
     * instance; a mismatch yields a row that cannot be added. The OS lookup is best effort and
     * stays empty on failure.
     */
    private RouterDiscovery.Row inspect(Session s,Server server,String sid,RouterDiscovery.Input in,RouterDiscovery.Progress progress,int done,int total)throws Exception{JCoAttributes a=s.destination.getAttributes();if(!sid.equalsIgnoreCase(a.getSystemID().trim())||!server.number().equals(a.getSystemNumber().trim())||!CcmsHostMapping.sameHost(server.host(),a.getPartnerHost()))return unavailable(server,false,"RFC reached a different SAP system, host or instance. This row cannot be added.");String os="";try{JCoFunction f=function(s.destination,"RFC_SYSTEM_INFO");f.execute(s.destination);os=field(f.getExportParameterList().getStructure("RFCSI_EXPORT"),"RFCOPSYS");}catch(Exception ignore){}progress.update("Checking CCMS/ST06 on "+server.host()+" / "+server.number(),done,total);RouterDiscovery.Capability ccms=ccms(s.destination,in.user(),server.host());progress.update("Checking SAPTune on "+server.host()+" / "+server.number(),done,total);return new RouterDiscovery.Row(key(server.host(),server.number()),server.host(),server.number(),server.name(),server.target(),true,true,a.getPartnerRelease(),os,"RFC connection verified",ccms,tune(s.destination));}
    /**
     * Skips rows with missing values, a request count of zero or less, or a hit ratio outside
     * 0–100; only the remaining rows count, and the first three become samples. Any exception,
     * including an error RETURN or a non-numeric value, makes the whole result unavailable.
     */
    private RouterDiscovery.Capability tune(JCoDestination d){try{JCoFunction f=function(d,"SAPTUNE_GET_SUMMARY_STATISTIC");f.execute(d);checkReturn(f);JCoTable t=f.getTableParameterList().getTable("BUFFER_STATISTIC");List<RouterDiscovery.Sample> samples=new ArrayList<>();int usable=0;for(int i=0;i<Math.min(t.getNumRows(),512);i++){t.setRow(i);String name=field(t,"NAME"),request=field(t,"REQUEST"),hit=field(t,"HITRATIO");if(name.isEmpty()||request.isEmpty()||hit.isEmpty())continue;double r=Double.parseDouble(request),h=Double.parseDouble(hit);if(!Double.isFinite(r)||!Double.isFinite(h)||r<=0||h<0||h>100)continue;usable++;if(samples.size()<3)samples.add(new RouterDiscovery.Sample(name+" hit ratio",hit+"%"));}return new RouterDiscovery.Capability(usable>0?"available":"empty",usable>0?usable+" buffer rows with requests retrieved":"SAPTune responded, but no buffer rows with usable requests were returned",samples);}catch(Exception e){return RouterDiscovery.Capability.unavailable("SAPTune could not be read. Check function availability and RFC permissions.");}}
    /**
     * JCoContext.begin keeps the calls on one stateful connection, so the XAL logon stays in
     * effect for the tree and value calls. ended is set right after begin, so finally ends only a
     * context that was started. The logon counts as failed on an error RETURN or an empty
     * SESSIONID.
     */
    private RouterDiscovery.Capability ccms(JCoDestination d,String user,String selected){boolean ended=false;try{JCoContext.begin(d);ended=true;JCoFunction login=function(d,"BAPI_XMI_LOGON");JCoParameterList in=login.getImportParameterList();in.setValue("EXTCOMPANY","BeldeLia");in.setValue("EXTPRODUCT","BeldeLia");in.setValue("INTERFACE","XAL");in.setValue("VERSION","1.0");login.execute(d);checkReturn(login);if(field(login.getExportParameterList(),"SESSIONID").isEmpty())throw new IllegalStateException("XAL logon failed");
            // Trees over 20000 rows are refused before any row is read. Kept nodes need MTCLASS
            // 100, a supported metric and a context name, and they are grouped by system and
            // context. Without a resolved context the result is "unmapped" but still carries the
            // context listing. Only the first node per metric is read, and a failed read is not
            // retried on another node. Values must be finite and non-negative, and percentages at
            // most 100. Status is empty with no samples, partial if any read failed, else
            // available.
            JCoFunction tree=function(d,"BAPI_SYSTEM_MON_GETTREE");tree.getImportParameterList().setValue("EXTERNAL_USER_NAME",user);JCoStructure name=tree.getImportParameterList().getStructure("MONITOR_NAME");name.setValue("MONI_NAME","Operating System");name.setValue("MS_NAME","SAP CCMS Monitor Templates");tree.execute(d);checkReturn(tree);JCoTable t=tree.getTableParameterList().getTable("TREE_NODES");Map<CcmsHostMapping.Context,List<Map<String,String>>> byContext=new LinkedHashMap<>();if(t.getNumRows()>20000)return RouterDiscovery.Capability.unavailable("CCMS tree exceeds the onboarding limit. Review it in CCMS host mapping after adding.");for(int i=0;i<t.getNumRows();i++){t.setRow(i);String metric=field(t,"CUSGRPNAME");if(!field(t,"MTCLASS").equals("100")||!METRICS.containsKey(metric)||field(t,"MTMCNAME").isEmpty())continue;CcmsHostMapping.Context c=new CcmsHostMapping.Context(field(t,"MTSYSID"),field(t,"MTMCNAME"));Map<String,String> tid=new HashMap<>();for(String key:TID)tid.put(key,field(t,key));tid.put("metric",metric);tid.put("object",field(t,"OBJECTNAME"));byContext.computeIfAbsent(c,x->new ArrayList<>()).add(tid);}JCoAttributes attrs=d.getAttributes();String server=attrs.getPartnerHost();CcmsHostMapping.Match match=CcmsHostMapping.resolve(byContext.keySet(),selected,server,attrs.getSystemID(),attrs.getSystemNumber(),null);RouterDiscovery.CcmsContexts mapping=contextDiscovery(byContext,selected,server,match);if(match.context()==null)return new RouterDiscovery.Capability("unmapped",byContext.isEmpty()?"CCMS returned no supported host-resource contexts.":match.detail(),List.of(),mapping);List<RouterDiscovery.Sample> samples=new ArrayList<>();int failedSamples=0;Set<String> metrics=new HashSet<>();for(Map<String,String> tid:byContext.get(match.context())){if(!metrics.add(tid.get("metric")))continue;try{JCoFunction sample=function(d,"BAPI_SYSTEM_MTE_GETPERFCURVAL");sample.getImportParameterList().setValue("EXTERNAL_USER_NAME",user);JCoStructure id=sample.getImportParameterList().getStructure("TID");for(String key:TID)id.setValue(key,tid.get(key));sample.execute(d);checkReturn(sample);String value=field(sample.getExportParameterList().getStructure("CURRENT_VALUE"),"LASTPERVAL");double numeric=Double.parseDouble(value);if(!Double.isFinite(numeric)||numeric<0||(tid.get("metric").equals("CPU_Utilization")||tid.get("metric").equals("FilesystemPercentageUsed"))&&numeric>100)throw new IllegalStateException("Invalid sample");samples.add(new RouterDiscovery.Sample(METRICS.get(tid.get("metric"))+(tid.get("metric").startsWith("Filesystem")?" · "+tid.get("object"):""),value));}catch(Exception ignore){failedSamples++;}}return new RouterDiscovery.Capability(samples.isEmpty()?"empty":failedSamples>0?"partial":"available",samples.size()+" metric samples retrieved from "+match.context().name()+(failedSamples>0?"; "+failedSamples+" sample reads failed":""),samples,mapping);}catch(Exception e){return RouterDiscovery.Capability.unavailable("CCMS/ST06 could not be read. Check XAL authorization and the Operating System monitor.");}finally{if(ended)try{JCoContext.end(d);}catch(Exception ignore){}}}
    /**
     * Sorts by system, then context name, so the listing does not depend on tree order. Each entry
     * records its node count and whether the match accepts it.
     */
    static RouterDiscovery.CcmsContexts contextDiscovery(Map<CcmsHostMapping.Context,List<Map<String,String>>> byContext,String selectedHost,String server,CcmsHostMapping.Match match){List<RouterDiscovery.CcmsContext> contexts=byContext.entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(CcmsHostMapping.Context::system).thenComparing(CcmsHostMapping.Context::name))).map(entry->new RouterDiscovery.CcmsContext(entry.getKey().system(),entry.getKey().name(),entry.getValue().size(),match.accepts(entry.getKey()))).toList();return new RouterDiscovery.CcmsContexts(selectedHost,server,contexts);}
    /**
     * Returns "" for a null record or an absent field, so callers only test isEmpty.
     */
    private static String field(JCoRecord r,String n){return r!=null&&r.getMetaData().hasField(n)?r.getString(n).trim():"";}
    /**
     * Turns a missing function into an exception, so callers' catch blocks handle it like any
     * other failure.
     */
    private static JCoFunction function(JCoDestination d,String n)throws JCoException{JCoFunction f=d.getRepository().getFunction(n);if(f==null)throw new IllegalStateException("Function unavailable");return f;}
    /**
     * Only functions exporting RETURN are checked. Types E, A and X count as rejection; any other
     * type, including empty, passes.
     */
    private static void checkReturn(JCoFunction f){JCoParameterList e=f.getExportParameterList();if(e!=null&&e.getMetaData().hasField("RETURN")){String t=field(e.getStructure("RETURN"),"TYPE");if(List.of("E","A","X").contains(t))throw new IllegalStateException("SAP rejected the request");}}
    /**
     * The UUID keeps concurrent sessions from sharing a destination name. The class lock ensures
     * the provider is registered at most once, as the JCo environment holds a single destination
     * data provider. The constructor calls close itself on failure because try-with-resources
     * never closes an object whose constructor threw, and ping forces a real connection so
     * unreachable servers fail here.
     */
    private static final class Session implements AutoCloseable{final String name="BELDELIA_DISCOVERY_"+UUID.randomUUID();final SAPRFCDestinationProvider provider=SAPRFCDestinationProvider.getInstance();JCoDestination destination;Session(RouterDiscovery.Input in,String target,String number)throws Exception{SAPRFCConnectionData data=new SAPRFCConnectionData();data.destinationName=name;data.host=target;data.systemNumber=number;data.client=in.client();data.username=in.user();data.password=in.password();data.routerString=in.route();synchronized(SAPRFCDestinationProvider.class){if(!Environment.isDestinationDataProviderRegistered())Environment.registerDestinationDataProvider(provider);}try{provider.addDestination(data);destination=JCoDestinationManager.getDestination(name);destination.ping();}catch(Exception|LinkageError e){close();throw e;}}@Override public void close(){provider.removeDestination(name);}}
}
