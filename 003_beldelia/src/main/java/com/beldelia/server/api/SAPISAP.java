/*
 * Serves the SAP operations of a web API. get() reads the "op" request parameter and hands it to
 * one private handler, and each handler returns a JSON string. A handler works in one of three
 * ways: it queries local database tables through the GenericTable readers on api.manager, it calls
 * a checker object on a connected SAPRFCController directly, or it queues an RFCRequest whose
 * listener builds the reply and sends it through sendHttpResponse once the remote call completes.
 * Queuing handlers then return a fixed error JSON string of their own. Most handlers first turn
 * the "sid" parameter into an SAPSystem and answer "Incorrect parameter" when no system matches.
 */
package com.beldelia.server.api;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.sap.rfc.SAPRFCDestination;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.api.sap.report.SAPReport;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.SAPJobListRequest;
import com.beldelia.server.sap.controller.SAPTableLock;
import com.beldelia.server.sap.controller.SAPTrustManagerCertificate;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.UserRights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Wraps one RequestContainer. Every handler reads its input from api.request and reaches systems,
 * instances, database handles and user rights through api and api.manager.
 */
public class SAPISAP {
    private RequestContainer api;
    public SAPISAP(RequestContainer a){
        api=a;
    }
    
    /**
     * Dispatches on "op" and returns the chosen handler's JSON. A missing or unknown op gives
     * "Incorrect Operation", and destination ops that name an instance are checked before the
     * switch runs.
     */
    public String get(){
        String op=api.request.getParameter("op");
        if(op==null) return JsonUtils.error("Incorrect Operation");
        // For rfc_destinations and every op starting with rfc_destination_ (check_all too) that
        // carries an iid, the system and the instance are checked here so the handler never sees a
        // bad iid. For example, op=rfc_destination_ping with an iid whose instance has a different
        // SID, or with iid=0, makes rfcDestinationInstance return null, and the reply is
        // "Incorrect parameter". rfc_logs and the other rfc_log ops do not match this prefix.
        if((op.equals("rfc_destinations")||op.startsWith("rfc_destination_"))&&api.request.getParameter("iid")!=null){
           SAPSystem system=api.manager.systems.get(Web.getParameterInteger(api.request, "sid"));
           if(system==null||rfcDestinationInstance(system)==null) return JsonUtils.error("Incorrect parameter");
        }    
        // Every case returns at once, so no break is needed. An op string must match a case label
        // exactly as written, or it falls through to the error below.
        switch(op){
            case "abapruntimeerrors":           return abapRuntimeErrors();
            case "jobs":                        return jobs();
            case "jobsfromdb":                  return jobsFromBeldeLiaDB();
            case "mailerrors":                  return mailErrors();
            case "updateerors":                 return updateErrors();
            case "systemconfiguration":         return systemConfiguration();    
            case "systemlogs":                  return systemLogs();    
            case "jobreport":                   return jobReport();    
            case "tablelocks":                  return tableLocks();
            case "tablelockcounts":             return tableLockCounts();
            case "tablelocklogs":               return tableLockLogs();
            case "dailymaxtablelocks":          return dailyMaxTableLocks();
            case "systemmessages":              return systemMessages();       
            case "clients":                     return clients();     
            case "globalsettings":              return globalSettingsSE06();     
            case "systemtime":                  return systemTime();     
            case "icmstatus":                   return icmStatus();   
            case "wptable":                     return wpTable();   
            case "systemparameters":            return systemParameters();
            case "trustmanager":                return trustManager();
            case "trustedsystems":              return trustedSystems();
            case "srtutilerrors":               return srtutilerrors();    
                
                
            // These five ops pass straight to the function or table checker of the system's
            // connected RFC controller and return that checker's JSON as is.
            case "check_rfc_functions_start_all":   return checkRFCFunctionsAll();
            case "check_rfc_functions_reset":       return checkRFCFunctionsReset();
            case "check_rfc_functions_status":      return checkRFCFunctionsStatus();
            case "check_rfc_tables_start":          return checkRFCTablesStart();
            case "check_rfc_tables_status":         return checkRFCTablesStatus();
                
            // Destination ops either list or flag destinations kept by the instance's
            // destinationChecker, or start remote checks on them. Which instance is used depends
            // on whether iid was sent.
            case "rfc_destinations":                return rfcDestinations();    
            case "rfc_destination_ping":            return rfcDestinationPing();    
            case "rfc_destination_logon":           return rfcDestinationLogon();    
            case "rfc_destination_info":            return rfcDestinationInfo();    
            case "rfc_destination_check_ping":      return rfcDestinationEnablePingCheck();    
            case "rfc_destination_check_logon":     return rfcDestinationEnableLogonCheck();   
            case "rfc_destination_create_alert":    return rfcDestinationSetFlag(true);   
            case "rfc_destination_is_sap":          return rfcDestinationSetFlag(false);   
            case "rfc_destination_check_all":       return rfcDestinationCheckAll();   
            case "rfc_logs":                        return  rfcLogs();  
            case "rfc_log_functions":               return  rfcLogFunctions();  
            case "rfc_log_summary":                 return  rfcLogSummary();
            
            case "profiles":                        return profiles();    
            case "profileparameters":               return profileParameters();
            
            // White list edits require the WHITE_LIST right, and the handlers check it themselves.
            // Reading the list is a separate op.
            case "white_list_add":    return addToWhiteList();
            case "white_list_remove": return removeFromWhiteList();
            case "white_list_get":    return getWhiteList();
            
        }        
        return JsonUtils.error("Incorrect Operation");
    }
    
    // Doubles single quotes so a value stays inside an ABAP string literal of an RFC table filter
    private static String rfcLiteral(String value){
        return value.replace("'","''");
    }
    
    /**
     * Collects the job filter from the request into a SAPJobListRequest, resolves the system and
     * its connected RFC controller, then reads TBTCO synchronously through that controller's
     * connector. Nothing is queued, so the reply is ready when this method returns.
     */
    private String jobs(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPJobListRequest req=new SAPJobListRequest();
        req.statuses=Web.getParameterString(api.request, "status");
        req.start=Web.getParameterString(api.request, "start");
        req.end=Web.getParameterString(api.request, "end");
        req.name=Web.getParameterString(api.request, "name");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter"); 
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("No RFC connection");
        return jobsFromRFCForUIView(req,rfc.connector());
    }

    /**
     * Public, so other code can reuse it with any connector. It checks the connection first, reads
     * the selected TBTCO fields with a WHERE clause assembled from req, and maps each row to a
     * compact job object. req.start, req.end, req.name and req.statuses must be non-null, because
     * all of them are used without a null check.
     */
    public String jobsFromRFCForUIView(SAPJobListRequest req,SAPRFCConnector rfc){
        // When the connector reports a failure, its own CallResult JSON is returned and no table
        // read is attempted.
        CallResult pr=rfc.connected();
        if(pr.error) return pr.json();
        SAPRFCTableReader r=new SAPRFCTableReader(rfc);
        r.table(SAPRFCTables.TBTCO).fields(new String[]{"SDLSTRTDT","SDLSTRTTM","STRTDATE","STRTTIME","ENDDATE","ENDTIME","JOBNAME","JOBCOUNT","STATUS","REAXSERVER",
                    "SDLUNAME","PRDMINS","PRDHOURS","PRDDAYS","PRDWEEKS","PRDMONTHS","PERIODIC"});
        // Both bounds are escaped once here and then used in both halves of the date filter below.
        String start=rfcLiteral(req.start);
        String end=rfcLiteral(req.end);
        // Together, these two filter calls build one parenthesised OR group: the job ended within
        // [start,end], or it was scheduled to start within it. The "( (" opened here is closed by
        // the ") )" on the next line, so any AND clause added later applies to the whole group.
        // Keep the two calls paired.
        r.filter("( ( ENDDATE >= '"+start+"' AND ENDDATE <= '"+end+"' )");
        r.filter(" OR ( SDLSTRTDT >= '"+start+"' AND SDLSTRTDT <= '"+end+"' ) )");
        // A name adds a substring match, so the name "BACK" matches any job whose name contains
        // BACK.
        if(!req.name.isBlank()) r.filter(" AND JOBNAME LIKE '%" + rfcLiteral(req.name) + "%'");
        if(!req.statuses.isBlank()) {
            // Each character of the status string is one status code. Single quotes are stripped
            // first, then split("") cuts the string into characters and join quotes each one, so
            // "AF" becomes 'A','F' and the filter reads STATUS IN ('A','F').
            String s="'"+String.join("','",req.statuses.replace("'","").split(""))+"'";
            r.filter(" AND STATUS IN ("+s+")");
        }
        // read() runs the remote table read now. Failure is reported through r.error and
        // r.errorText instead of an exception.
        r.read();
        if(r.error) return JsonUtils.error(r.errorText);
        SRJson json=new SRJson();
        // stm is this server's clock and dst is the connector's last activity. type "rfc" tells
        // the client that the rows came live from SAP, while the database variant sends
        // "sysrangerdb" and uses the same per-job keys.
        json.add("stm",System.currentTimeMillis());
        json.add("dst",rfc.lastActivity());
        json.add("type","rfc");
        SRJsonNode list=json.addArray("jobs");
        SAPRFCTableRow row;
        while((row=r.next())!=null){
            SRJsonNode o=new SRJsonNode();
            // The date and time fields are joined with no separator into one string, so the client
            // receives a single value for each moment. The same is done for "ed" and "sr".
            o.add("sc",row.get("SDLSTRTDT")+row.get("SDLSTRTTM"));
            o.add("nm",row.get("JOBNAME"));
            o.add("id",row.get("JOBCOUNT"));
            o.add("st",row.get("STATUS"));
            o.add("in",row.get("REAXSERVER"));
            o.add("us",row.get("SDLUNAME"));
            o.add("ed",row.get("ENDDATE")+row.get("ENDTIME"));
            o.add("sr",row.get("STRTDATE")+row.get("STRTTIME"));
            list.addToArray(o);
        }
        return json.toString();
    }
    
    /**
     * Answers the same kind of job query as jobsFromRFCForUIView, but from jobs stored in the
     * local srj_jobs table. Stored times are numeric date-time values, and results are capped at a
     * few hundred rows.
     */
    private String jobsFromBeldeLiaDB(){
        String start,end,name,statuses;
        int sid;                    
        sid=Web.getParameterInteger(api.request, "sid");
        statuses=Web.getParameterString(api.request, "status");
        start=Web.getParameterString(api.request, "start");
        end=Web.getParameterString(api.request, "end");
        name=Web.getParameterString(api.request, "name");
        // The start and end parameters are day strings. Appending six digits turns them into
        // 14-digit date-time numbers: the start becomes the first second of its day, and the end
        // takes the suffix 240000 so that every stored time on the last day is still at or below
        // it.
        start+="000000";
        end+="240000";
        long startr=Utils.toLong(start),endr=Utils.toLong(end);
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        ArrayList<Object>params=new ArrayList<>();
        // The numeric bounds are written into the text, while sid and every later value is bound
        // through "?". A job qualifies when its start, its schedule or its end falls within the
        // range.
        String query="select name,status,jid,host,end,started,scheduled,user,program,duration,delay from srj_jobs "+
                    " where sid=? and ( (started>="+startr+" and started<="+endr+")"+
                                    " or (scheduled>="+startr+" and scheduled<="+endr+")"+
                                    " or (end>="+startr+" and end<="+endr+")) ";
        // params must stay in the order of the "?" marks in the query: first sid, then one value
        // per status character, then the name pattern. Adding a clause out of this order would
        // bind values to the wrong columns.
        params.add(sid);
        if(!statuses.isBlank()) {
            // Same character-per-status rule as the RFC variant, but each character gets its own
            // placeholder. For example, "AF" appends "AND STATUS IN (?,?)" and adds "A" and "F" to
            // params.
            String[]sts=statuses.split("");
            ArrayList<String>res=new ArrayList<>();
            for(String s:sts) if(s.length()==1) res.add(s);
            query+=" AND STATUS IN ("+String.join(",",Collections.nCopies(res.size(),"?"))+") ";
            params.addAll(res);
        }
        if(!name.isBlank()) {
            query+=" AND name LIKE ? ";
            // The name is wrapped in % so that LIKE does a substring match.
            params.add("%"+name+"%");
        }
        GenericTable sp=api.manager.dbJobs.getData(query,params.toArray());
        if(sp.error) return JsonUtils.error("Database error - "+sp.errorMessage);
        
        SRJson json=new SRJson();
        // The final SQL text is echoed in the reply as "sql". Bound values do not appear in it.
        json.add("sql",query);
        SRJsonNode list=json.addArray("jobs");
        json.add("stm",System.currentTimeMillis());
        // The database has no live connection to time, so dst is simply the current server time.
        json.add("dst",System.currentTimeMillis());
        json.add("type","sysrangerdb");
        int count=0;
        while(sp.next()){
            SRJsonNode o=new SRJsonNode();
            o.add("sc",sp.getLong("scheduled"));
            o.add("nm",sp.getString("name"));
            o.add("id",sp.getString("jid"));
            o.add("st",sp.getString("status"));                        
            o.add("in",sp.getString("host"));
            o.add("us",sp.getString("user"));
            o.add("ed",sp.getLong("end"));
            o.add("sr",sp.getLong("started"));
            o.add("duration",sp.getLong("duration"));
            o.add("delay",sp.getLong("delay"));
            list.addToArray(o);
            // count is compared before it is incremented, so the loop stops only after the row
            // where count was already 501. With enough rows that is row 502: rows 1 to 502 compare
            // 0 to 501 and the break comes after the last one is added.
            if(count++>500) break;
        }        
        return json.toString();
    }
    
    /**
     * Reads stored mail errors for one system over a date range, newest first, with the client's
     * limit. The reply holds a subset of columns under short keys, plus the query text and the
     * bounds used.
     */
    private String mailErrors(){
        int sid=Web.getParameterInteger(api.request, "sid");
        long start=Web.getParameterLong(api.request, "start"),end=Web.getParameterLong(api.request, "end");
        int limit=Web.getParameterInteger(api.request, "limit");
        // sid, start, end and limit are numbers parsed from the request, so they are concatenated
        // into the SQL text instead of bound. No upper cap is applied to limit here.
        String query="select saved,sid,hid,iid, scode, inr, date,time,datetime,epoch,query, source,readfrom, sender,receiver, host,rkey,statustext,status, hash "+
                    " from srsap_mail_errors "+                        
                    " where sid="+sid+" and date>="+start+" and date<="+end+" order by datetime desc limit " + limit;
        GenericTable sp=api.manager.dbSAPMailErrors.getData(query);
        // A database failure returns its message directly, and no partial list is built.
        if(sp.error) return JsonUtils.error(sp.errorMessage);
        SRJson json=new SRJson();
        json.add("query",query);
        SRJsonNode list=json.addArray("mails");
        while(sp.next()){
            SRJsonNode o=new SRJsonNode();
            o.add("hst",sp.getString("host"));
            o.add("frm",sp.getString("readfrom"));
            o.add("dtm",sp.getString("datetime"));
            o.add("stt",sp.getString("statustext"));
            o.add("crt",sp.getLong("saved"));
            o.add("key",sp.getString("rkey"));
            o.add("qry",sp.getString("query"));
            list.addToArray(o);
        }
        json.add("start",start);
        json.add("end",end);
        json.add("limit",limit);
        return json.toString();
    }
    
    /**
     * Returns stored daily totals of ABAP runtime errors per error id for one system, newest day
     * first. Column aliases keep the JSON field names short: d date, e error id, t total, s
     * source.
     */
    private String abapRuntimeErrors(){
        int sid=Web.getParameterInteger(api.request, "sid");
        long start=Web.getParameterLong(api.request, "start"),end=Web.getParameterLong(api.request, "end");
        int limit=Web.getParameterInteger(api.request, "limit");        
        String query="select date d,errorid e,total t,readfrom s "+
                    " from srsap_runtimeerror_total "+
                    " where sid=? and date>=? and date<=?  order by date desc limit "+limit;
        // sid, start and end are bound in the order of the three "?" marks. Only limit is written
        // into the text.
        GenericTable sp=api.manager.dbSAPRuntimeErrors.getData(query,sid,start,end);
        SRJson js=sp.toJSON("runtimeerrors");
        js.add("start",start);
        js.add("end",end);
        js.add("limit",limit);        
        return js.toString();
    }
    
    /**
     * Same shape as abapRuntimeErrors, for stored update errors: numeric filters go into the SQL
     * text, and aliases shorten the column names in the JSON built from the result.
     */
    private String updateErrors(){
        int sid=Web.getParameterInteger(api.request, "sid");
        long start=Web.getParameterLong(api.request, "start"),end=Web.getParameterLong(api.request, "end");
        int limit=Web.getParameterInteger(api.request, "limit");
        String query="select updkey key,datetime dtt,user usr,tcode tcd,program prg,readfrom frm "+
                    " ,returncode rtc, status st, host hst, clientnumber cli, description dsc "+
                    " from srsap_update_errors"+
                    " where sid="+sid+" and date>="+start+" and date<="+end+
                    " order by datetime desc limit " + limit;
        GenericTable sp=api.manager.dbSAPUpdateErrors.getData(query);
        SRJson js=sp.toJSON();
        js.add("start",start);
        js.add("end",end);
        js.add("limit",limit);        
        return js.toString();
    }
    
    //RFC Functions check
    private String checkRFCFunctionsAll(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        return rfc.functionChecker().checkAll();                    
    }
    
    private String checkRFCFunctionsReset(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        return rfc.functionChecker().reset();                    
    }
    
    private String checkRFCFunctionsStatus(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        return rfc.functionChecker().status();                    
    }
    
    private String checkRFCTablesStart(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        return rfc.RFCTableChecker().force();                    
    }
    
    private String checkRFCTablesStatus(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        return rfc.RFCTableChecker().status();                    
    }
    
    /**
     * Daily peak of stored table-lock counts: the samples are grouped by day and the maximum of
     * each day is kept, newest day first. limit is capped at 500, so a request for 800 returns at
     * most 500 days.
     */
    private String dailyMaxTableLocks(){
        int sid=Web.getParameterInteger(api.request, "sid");
        int limit=Web.getParameterInteger(api.request, "limit");
        if(limit>500) limit=500;
        String query="select day,max(locks) as maxlocks from sr_sap_table_lock_counts "+
                     " where sid=? "+
                     " group by day order by day desc limit "+limit;
        GenericTable sp=api.manager.dbSAPTableLocks.getData(query,sid);        
        return sp.toJSON().toString();
    }
    
    /**
     * Raw lock-count samples for one system, newest first, with limit capped at 500.
     */
    private String tableLockCounts(){
        int sid=Web.getParameterInteger(api.request, "sid");
        int limit=Web.getParameterInteger(api.request, "limit");
        if(limit>500) limit=500;
        String query="select tm,locks from sr_sap_table_lock_counts where sid=? order by tm desc limit "+limit;
        GenericTable sp=api.manager.dbSAPTableLocks.getData(query,sid);        
        return sp.toJSON().toString();
    }
    
    /**
     * Searches the stored lock log. Each lock field named in searchParams that arrives as a
     * non-blank request parameter adds a substring LIKE condition on that column. Column names
     * come only from the fixed array, and only the values are bound. limit is capped at 1000.
     */
    private String tableLockLogs(){
        int sid=Web.getParameterInteger(api.request, "sid");
        int limit=Web.getParameterInteger(api.request, "limit");
        if(limit>1000) limit=1000;
        String[]searchParams={"GUSE","GUNAME","GUSRVB","GMODE","GTARG","GTUSEC","GTWP","GTSYSNR","GUSETXT","GUSR","GARG","GUSEVB","GUSEVBT","GOBJ","GTMARK","GCLIENT","GTTIME","GBCKTYPE","GTHOST","GTDATE","GTCODE","GNAME"};
        ArrayList<Object>params=new ArrayList<Object>();        
        String query="",where="";
        params.add(sid);
        // For example, GUNAME=ab and GTCODE=SE produce " and GUNAME like ?  and GTCODE like ? "
        // with params sid, "%ab%", "%SE%", in the order the placeholders appear.
        for(int i=0;i<searchParams.length;i++) {
            String param=searchParams[i];
            String value=Web.getParameterString(api.request, param);
            if(value.isBlank()) continue;
            where+=" and "+param+" like ? ";
            params.add("%"+value+"%");
        }
        query="select * from sr_sap_table_lock_logs where sid=? "+where+" order by tm desc limit "+limit;
        GenericTable sp=api.manager.dbSAPTableLocks.getData(query,params.toArray());        
        SRJson js=sp.toJSON();
        js.add("query",query);
        js.add("period",Periods.SAP_TABLE_LOCK_DATE);
        return js.toString();
    }
    
    /**
     * Reads current enqueue locks live through ENQUE_READ. First it checks the latest stored lock
     * count, so that a huge lock table is not pulled over RFC. The listener then turns at most
     * limit rows of table ENQ into JSON, including each lock's age and white-list status.
     */
    private String tableLocks(){
        int sid=Web.getParameterInteger(api.request, "sid");
        int limit=Web.getParameterInteger(api.request, "limit");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        long c=api.manager.dbSAPTableLocks.selectID("select locks from sr_sap_table_lock_counts where sid=? order by tm desc limit 1",sid);
        // The request is refused when the latest count exceeds either the caller's limit or 5000.
        // With limit 100 and a stored count of 250 it is refused, and with limit 10000 and a count
        // of 6000 it is refused by the 5000 bound.
        if(c>limit||c>5000) return JsonUtils.error("There are too many table locks to fetch. ["+c+"] locks. Please check SM12.");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        // Queued, not run now. The listener below sends the real HTTP reply when the call
        // completes, and this method falls through to the fixed error return.
        rfc.addRequest(
            new RFCRequest(SAPRFCFunctions.ENQUE_READ,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText));
                    JCoTable t=r.function.table("ENQ");
                    if(t==null) return r.sendHttpResponse(JsonUtils.error("Cannot read table ENQ from RFC")); 
                    SRJson json=new SRJson();
                    json.add("sid",system.id);
                    json.add("scode",system.getCode());              
                    json.add("iid",rfc.instance().id);
                    json.add("instancename",rfc.instance().name);
                    json.add("instancenumber",rfc.instance().nr);
                    SRJsonNode list=json.addArray("locks");
                    // Stops at the caller's limit even if ENQ has more rows. Rows are read by
                    // moving the table cursor with setRow.
                    for(int i=0;i<t.getNumRows()&&i<limit;i++){
                        t.setRow(i);
                        SAPTableLock table=new SAPTableLock();
                        table.gtDate=t.getString("GTDATE");
                        table.gtTime=t.getString("GTTIME");
                        table.garg=t.getString("GARG");
                        table.gtarg=t.getString("GTARG");
                        table.gname=t.getString("GNAME");     
                        // The white-list decision uses the same SAPTableLock fields filled just
                        // above, so they must be set before isIn is called.
                        table.inWhiteList=system.whiteListTableLock.isIn(table);
                        long seconds=0;
                        String errorText="";
                        // A failure to compute the lock age does not fail the reply. That row
                        // keeps sec=0 and carries the exception text in "pe".
                        try { seconds=table.secondsPassed(); } catch (Exception e) { errorText=Utils.exception(e); }
                        SRJsonNode o=new SRJsonNode();
                        o.add("us",t.getString("GUNAME"));
                        o.add("ldt",table.lockDateTime);
                        o.add("cdt",table.gtDate+" "+table.gtTime);
                        o.add("cl",t.getString("GCLIENT"));
                        o.add("in",t.getString("GTSYSNR"));
                        o.add("ob",t.getString("GOBJ"));    
                        o.add("md",t.getString("GMODE"));
                        o.add("GNAME",table.gname);
                        o.add("GARG",table.garg);
                        o.add("GTARG",table.gtarg);
                        o.add("sec",seconds);    
                        o.add("pe",errorText);    
                        o.add("wht",table.inWhiteList?1:0);    
                        list.addToArray(o);
                    }
                    return r.sendHttpResponse(json.toString());
                }
            })
            .param("GUNAME","*")
            .param("GARG","*")
            .param("GCLIENT","*")
            .param("GNAME","*")
        );
        return JsonUtils.error("Cannot get tablelocks info");
    }
    
    
    /**
     * Gathers one system message that SAP returns as several rows. ids and message start empty
     * because each row appends to them. The other fields are taken from the row that starts the
     * message.
     */
    class SAPSystemMessage {
        String ids="",user,message="",creationDate,removeDate,client,server;
    }
    /**
     * Reads system messages live through SM02_READ_MESSAGES and merges continuation rows into
     * whole messages before replying. Up to limit+1 messages are sent.
     */
    private String systemMessages(){
        int sid=Web.getParameterInteger(api.request, "sid");
        int limit=Web.getParameterInteger(api.request, "limit");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        rfc.addRequest(
            new RFCRequest(SAPRFCFunctions.SM02_READ_MESSAGES,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    JCoTable t=r.function.table("MESSAGES");
                    if(t==null) return r.sendHttpResponse(JsonUtils.error("Cannot read table MESSAGES from RFC"));                    
                    LinkedList<SAPSystemMessage>messages=new LinkedList<>();
                    SRJson js=new SRJson();
                    SRJsonNode json=js.addArray("messages");
                    for(int i=0;i<t.getNumRows();i++){
                        t.setRow(i);                        
                        String creationDate=t.getString("DATCRE")+" "+t.getString("TIMCRE");
                        String removeDate=t.getString("DATREM")+" "+t.getString("TIMREM");
                        String user=t.getString("AUTHOR");
                        String server=t.getString("APPLSERVER");
                        String client=t.getString("CLIENT");
                        // CUROW below 2 marks the first row of a message, and higher values
                        // continue the last message. Rows with CUROW 1,2,3,1 give two messages:
                        // the first holds three IDs and three text pieces, and the second holds
                        // one.
                        long curow=t.getLong("CUROW");
                        // On the first row the list is empty, so peekLast() returns null and a new
                        // message is started whatever CUROW is.
                        SAPSystemMessage message=messages.peekLast();
                        if( message==null||curow<2 ){                            
                            message=new SAPSystemMessage();
                            message.user=user;
                            message.creationDate=creationDate;
                            message.removeDate=removeDate;
                            message.server=server;
                            message.client=client;
                            messages.add(message);
                        } 
                        // Every row, first or continuation, adds its ID and text, each followed by
                        // a space.
                        message.ids+=t.getLong("ID")+" ";
                        message.message+=t.getString("EMTEXT")+" ";
                    }
                    int count=0;
                    for(SAPSystemMessage message:messages){
                        SRJsonNode o=new SRJsonNode();
                        o.add("id",message.ids);
                        o.add("usr",message.user);
                        o.add("crd",message.creationDate);
                        o.add("red",message.removeDate);
                        o.add("srv",message.server);
                        o.add("cli",message.client);
                        o.add("txt",message.message);
                        json.addToArray(o);
                        count++;
                        // The check runs after the message is added, so limit 2 yields three
                        // messages and limit 0 yields one.
                        if(count>limit) break;
                    }
                    return r.sendHttpResponse(js.toString());
                }
            })
        );
        return JsonUtils.error("Cannot get systemmessages info");
    }
    
    /**
     * Synchronous. The controller's modification-settings object builds the JSON itself.
     */
    private String globalSettingsSE06(){  
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        return rfc.modificationSettings().json();
    }
    
    /**
     * Reads table T000 through an RFCRequest that wraps a table reader instead of a function name.
     * The listener gets the rows back through r.tableReader and lists each client with its change
     * data and the T000 settings columns.
     */
    private String clients(){  
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        SAPRFCTableReader r=new SAPRFCTableReader(rfc.connector());
        r.table(SAPRFCTables.T000);
        rfc.addRequest(
            new RFCRequest(r,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    SAPRFCTableReader tr=r.tableReader;
                    SRJson js=new SRJson();
                    SRJsonNode json=js.addArray("clients");
                    SAPRFCTableRow row;
                    while((row=tr.next())!=null){
                        SRJsonNode o=new SRJsonNode();
                        o.add("no",row.get("MANDT"));
                        o.add("nm",row.get("MTEXT"));
                        o.add("chd",row.get("CHANGEDATE"));
                        o.add("chu",row.get("CHANGEUSER"));
                        o.add("CCCATEGORY",row.get("CCCATEGORY"));
                        o.add("CCCORACTIV",row.get("CCCORACTIV"));
                        o.add("CCNOCLIIND",row.get("CCNOCLIIND"));
                        o.add("CCCOPYLOCK",row.get("CCCOPYLOCK"));
                        o.add("CCNOCASCAD",row.get("CCNOCASCAD"));
                        o.add("CCSOFTLOCK",row.get("CCSOFTLOCK"));
                        o.add("CCORIGCONT",row.get("CCORIGCONT"));
                        o.add("CCIMAILDIS",row.get("CCIMAILDIS"));
                        o.add("CCTEMPLOCK",row.get("CCTEMPLOCK"));
                        o.add("LOGSYS",row.get("LOGSYS"));
                        json.addToArray(o);
                    }
                    return r.sendHttpResponse(js.toString());
                }
            })
        );        
        return JsonUtils.error("Cannot get clients info");        
    }
    
    /**
     * Calls GET_SYSTEM_TIME_REMOTE and compares three clocks: the K pair as "ostime", the L pair
     * as "systemtime" and this server's clock as "localtime". It replies with the L-minus-K and
     * local-minus-L differences.
     */
    private String systemTime(){  
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        rfc.addRequest(
            new RFCRequest(SAPRFCFunctions.GET_SYSTEM_TIME_REMOTE,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    SRJson json=new SRJson();
                    // Taken when the listener runs, that is, after the reply has arrived, so
                    // diffsapsysranger also contains the call's round-trip time.
                    SAPTime savedTime=new SAPTime();
                    // Dashes and colons are stripped so that the date and time join into the plain
                    // digit string the SAPTime constructor is given.
                    SAPTime scanTime=new SAPTime(r.function.get("K_DATE").replace("-","")+r.function.get("K_TIME").replace(":",""));
                    SAPTime onThSapTime=new SAPTime(r.function.get("L_DATE").replace("-","")+r.function.get("L_TIME").replace(":",""));
                    long difSS=onThSapTime.epoch()-scanTime.epoch();
                    long difSV=savedTime.epoch()-onThSapTime.epoch();
                    json.add("currenttimemilis",System.currentTimeMillis());
                    json.add("systemtime",onThSapTime.dateTimeWithDash());                                        
                    json.add("ostime",scanTime.dateTimeWithDash());
                    json.add("localtime",savedTime.dateTimeWithDash());
                    json.add("diffsapos",difSS);
                    json.add("diffsapsysranger",difSV);
                    return r.sendHttpResponse(json.toString());
                }
            })
        );        
        return JsonUtils.error("Cannot get system time from RFC");
    }
    
    /**
     * Passes the ICM_GET_INFO result through unchanged, as the function object's own JSON
     * conversion.
     */
    private String icmStatus(){  
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        rfc.addRequest(
            new RFCRequest(SAPRFCFunctions.ICM_GET_INFO,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    return r.sendHttpResponse(r.function.json(100));
                }
            })
        );        
        return JsonUtils.error("Cannot get from RFC");
    }
    
    /**
     * Same as icmStatus for TH_WPINFO, using the conversion without an argument.
     */
    private String wpTable(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        rfc.addRequest(
            new RFCRequest(SAPRFCFunctions.TH_WPINFO,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    return r.sendHttpResponse(r.function.json());
                }
            })
        );        
        return JsonUtils.error("Cannot get from RFC");
    }
    
    /**
     * Synchronous. The controller's trusted-systems object builds the JSON.
     */
    private String trustedSystems(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        return rfc.trustedSystems().json();        
    }
    
    /**
     * Lists the certificates held by the trust manager of the system's RFC or ABAP instance. It
     * does not require a live connection. Each certificate gets an alert type derived from its
     * remaining days through the system's alert setting.
     */
    private String trustManager(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        Instance inst=system.getRFCorABAPInstance();
        if(inst==null) return JsonUtils.error("There is no ABAP instance");        
        Collection<SAPTrustManagerCertificate>certificates=inst.rfcController().trustManager().certificates();
        // An empty collection is reported as an error rather than an empty list.
        if(certificates.isEmpty()) return JsonUtils.error("Certificate list is empty. Please be sure an ABAP instance is added to this system and check if RFC connection to this instance is configured properly");
        SRJson json=new SRJson();
        SRJsonNode list=json.addArray("certificates");
        int i=0;
        AlertSetting as=AlertSettings.get(system,223);
        for(SAPTrustManagerCertificate certificate:certificates){            
            SRJsonNode o=new SRJsonNode();
            // getTypeReverse maps the certificate's remainingDays to the alert type the client
            // shows in "atp".
            byte alertType=as.getTypeReverse(certificate.remainingDays);
            // id is only the position in this reply, not a stable key for the certificate.
            o.add("id",i++);
            o.add("ctx",certificate.context);
            o.add("app",certificate.applic);
            o.add("des",certificate.pseDescription);
            o.add("atp",alertType);
            o.add("alg",certificate.algorithm);
            o.add("cn",certificate.commonName);
            o.add("iss",certificate.issuer);
            o.add("own",certificate.own);
            o.add("sub",certificate.subject);
            o.add("typ",certificate.type);
            o.add("val",certificate.valid);
            o.add("vfr",certificate.validFromStr);
            o.add("vto",certificate.validToStr);
            o.add("uid",certificate.updateID);
            o.add("days",certificate.remainingDays);
            list.addToArray(o);
        }
        return json.toString();
    }
       
    /**
     * Without iid, the system's RFC or ABAP instance is returned, which may be null. With iid, the
     * instance must exist, belong to this system (inst.SID equals sys.id) and have an RFC
     * controller. iid 0 or below gives null without a lookup.
     */
    private Instance rfcDestinationInstance(SAPSystem sys){
        if(api.request.getParameter("iid")==null) return sys.getRFCorABAPInstance();
        int iid=Web.getParameterInteger(api.request, "iid");
        Instance inst=iid>0 ? api.manager.instances.get(iid) : null;
        if(inst==null||inst.SID!=sys.id||inst.rfcController()==null) return null;
        return inst;
    }
    
    /**
     * Like rfcDestinationInstance, but it also requires a live connection. Without iid it uses the
     * system's connected RFC, and with iid the chosen instance must report rfcConnected().
     */
    private SAPRFCController connectedDestinationRFC(SAPSystem sys){
        if(api.request.getParameter("iid")==null) return sys.getConnectedRFC();
        Instance inst=rfcDestinationInstance(sys);
        if(inst==null||!inst.rfcConnected()) return null;
        return inst.rfcController();
    }
    /**
     * Lists the destinations known to the chosen instance's destination checker, together with
     * their ping and logon state, flags, latencies and hash. It reads checker state only and makes
     * no remote call.
     */
    private String rfcDestinations(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        Instance inst=rfcDestinationInstance(system);
        if(inst==null) return JsonUtils.error("There is no ABAP instance");
        Collection<SAPRFCDestination>destinations=inst.rfcController().destinationChecker().destinations.values();
        if(destinations.isEmpty()) return JsonUtils.error("Destination list is empty. Please be sure an ABAP instance is added to this system and check if RFC connection to this instance is configured properly");
        SRJson json=new SRJson();
        SRJsonNode list=json.addArray("destinations");
        int i=0;
        for(SAPRFCDestination destination:destinations){                        
            SRJsonNode o=new SRJsonNode();
            // id is a running index within this reply. Later ops name a destination by "hash".
            o.add("id",i++);
            o.add("nm",destination.name);
            o.add("tp",destination.type);
            o.add("ds",destination.description);
            o.add("ps",destination.pingSuccess);
            o.add("ls",destination.logonSuccess);
            o.add("lpt",destination.lastPing);
            o.add("llt",destination.lastLogon);
            o.add("pst",destination.pingStatus);
            o.add("lst",destination.logonStatus);
            o.add("pingAlertType",destination.pingAlertType);
            o.add("logoAlertType",destination.logoAlertType);
            o.add("pla",destination.pingLatency);
            o.add("lla",destination.logonLatency);
            o.add("chp",destination.checkPing);
            o.add("chl",destination.checkLogon);
            o.add("createalert",destination.createAlert);
            o.add("issap",destination.isSAP);
            o.add("hash",destination.hash);
            list.addToArray(o);
        }
        
        return json.toString();
    }
    
    /**
     * Looks up the destination by hash and starts a ping through the connected controller's
     * checker. The name is used only in the not-found message, and the success reply carries no
     * ping result.
     */
    private String rfcDestinationPing(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String destination=Web.getParameterString(api.request, "destination");
        String hash=Web.getParameterString(api.request, "hash");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=connectedDestinationRFC(system);
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        SAPRFCDestination dest=rfc.destinationChecker().ping(hash);
        if(dest==null) return JsonUtils.error("Destination is not found:"+destination);
        return JsonUtils.success();
    }
    
    /**
     * Same as rfcDestinationPing, but it starts a logon check.
     */
    private String rfcDestinationLogon(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String destination=Web.getParameterString(api.request, "destination");
        String hash=Web.getParameterString(api.request, "hash");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=connectedDestinationRFC(system);
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        SAPRFCDestination dest=rfc.destinationChecker().logon(hash);
        if(dest==null) return JsonUtils.error("Destination is not found:"+destination);
        return JsonUtils.success();
    }
    
    /**
     * Picks the remote function from the destination's type: "G" reads an external HTTP
     * destination, "H" an ABAP HTTP destination, and any other type, including a name the checker
     * does not know (type ""), asks RFC_GET_SYSTEM_INFO through that destination.
     */
    private String rfcDestinationInfo(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String destination=Web.getParameterString(api.request, "destination");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=connectedDestinationRFC(system);
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        SAPRFCDestination desc=rfc.destinationChecker().destinations.values().stream().filter(d->destination.equals(d.name)).findFirst().orElse(null);
        String type=desc==null?"":desc.type;
        // type, gettingHTTPInfo and destination are used inside the anonymous listener. They must
        // stay effectively final, which is why they are computed once before the request is built.
        boolean gettingHTTPInfo=("G".equals(type) || "H".equals(type));
        SAPRFCFunctionName func="G".equals(type) ? SAPRFCFunctions.DEST_HTTP_EXT_READ : ("H".equals(type) ? SAPRFCFunctions.DEST_HTTP_ABAP_READ : SAPRFCFunctions.RFC_GET_SYSTEM_INFO );
        rfc.addRequest(
            new RFCRequest(func,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText));
                    SAPRFCFunction x=r.function;
                    SRJson json=new SRJson();
                    json.add("destination",destination);
                    json.add("type",type);
                    // HTTP reads reply with connection settings. Otherwise the system-info fields
                    // of the remote system are returned.
                    if(gettingHTTPInfo){
                        json.add("description",x.get("DESCRIPTION"));
                        json.add("host",x.get("SERVER_NAME"));
                        json.add("port",x.get("SERVICE_NUMBER"));
                        json.add("pathprefix",x.get("PATH_PREFIX"));
                        // The ABAP flag "X" becomes true, and any other value becomes false.
                        json.add("sslenabled","X".equals(x.get("SSL_ACTIVE")));
                        json.add("sslapplication",x.get("SSL_APPLICATION"));
                        json.add("proxyhost",x.get("PROXY_SERVER"));
                        json.add("proxyport",x.get("PROXY_SERVICE_NUMBER"));
                        json.add("httptimeout",x.getInt("HTTP_TIMEOUT"));
                        return r.sendHttpResponse(json.toString());
                    }
                    
                    
                    json.add("communicationmessage",x.get("DEST_COMMUNICATION_MESSAGE"));
                    json.add("systemmessage",x.get("DEST_SYSTEM_MESSAGE"));
                    json.add("component",x.get("RFCSI_EXPORT.RFCDEST"));
                    json.add("host",x.get("RFCSI_EXPORT.RFCHOST"));
                    json.add("scode",x.get("RFCSI_EXPORT.RFCSYSID"));
                    json.add("database",x.get("RFCSI_EXPORT.RFCDATABS"));
                    json.add("dbhost",x.get("RFCSI_EXPORT.RFCDBHOST"));
                    json.add("dbtype",x.get("RFCSI_EXPORT.RFCDBSYS"));
                    json.add("saprelease",x.get("RFCSI_EXPORT.RFCSAPRL"));
                    json.add("mach",x.get("RFCSI_EXPORT.RFCMACH"));
                    json.add("os",x.get("RFCSI_EXPORT.RFCOPSYS"));
                    json.add("ip",x.get("RFCSI_EXPORT.RFCIPADDR"));
                    json.add("kernel",x.get("RFCSI_EXPORT.RFCKERNRL"));
                    json.add("host2",x.get("RFCSI_EXPORT.RFCHOST2"));
                    
                    return r.sendHttpResponse(json.toString());
                }
            })
            .param(gettingHTTPInfo?"NAME":"DESTINATION",destination)
        );
        return JsonUtils.error("Cannot get RFC destination info from RFC");
    }
    
    /**
     * Switches the periodic ping check of one destination, found by hash, on or off in the
     * instance's destination checker. No live connection is needed. A checker error is returned as
     * its CallResult JSON.
     */
    private String rfcDestinationEnablePingCheck(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String destination=Web.getParameterString(api.request, "destination");
        String hash=Web.getParameterString(api.request, "hash");
        boolean enable=Web.getParameterBoolean(api.request, "enable");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        Instance inst=rfcDestinationInstance(system);
        if(inst==null) return JsonUtils.error("There is no ABAP instance");
        CallResult cr=inst.rfcController().destinationChecker().enablePing(hash,enable);
        if(cr.error) return cr.json();
        SRJson json=new SRJson();
        json.add("message",destination+" ping check is "+(enable?"enabled":"disabled"));
        return json.toString();        
    }    
    
    /**
     * Same as rfcDestinationEnablePingCheck for the logon check.
     */
    private String rfcDestinationEnableLogonCheck(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String destination=Web.getParameterString(api.request, "destination");
        String hash=Web.getParameterString(api.request, "hash");
        boolean enable=Web.getParameterBoolean(api.request, "enable");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        Instance inst=rfcDestinationInstance(system);
        if(inst==null) return JsonUtils.error("There is no ABAP instance");        
        CallResult cr=inst.rfcController().destinationChecker().enableLogon(hash,enable);
        if(cr.error) return cr.json();
        SRJson json=new SRJson();
        json.add("message",destination+" logon check is "+(enable?"enabled":"disabled"));
         return json.toString();        
    }    
    
    /**
     * One handler for two flags: alert=true sets the create-alert flag through enableAlerts, and
     * false sets the is-SAP flag through setSAP. Both use the request's "enable" value, and the
     * CallResult JSON is returned as is.
     */
    private String rfcDestinationSetFlag(boolean alert){
        int sid=Web.getParameterInteger(api.request, "sid");        
        String hash=Web.getParameterString(api.request, "hash");
        boolean enable=Web.getParameterBoolean(api.request, "enable");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");        
        Instance inst=rfcDestinationInstance(system);
        if(inst==null) return JsonUtils.error("There is no ABAP instance");
        CallResult cr=alert?inst.rfcController().destinationChecker().enableAlerts(hash,enable):
                inst.rfcController().destinationChecker().setSAP(hash,enable);
        return cr.json();
    }
    
    /**
     * Only starts the checks and replies at once. Results appear later in the destination list.
     */
    private String rfcDestinationCheckAll(){
        int sid=Web.getParameterInteger(api.request, "sid");        
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=connectedDestinationRFC(system);
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        rfc.destinationChecker().startCheckingAll();
        return JsonUtils.success("message","Checking is scheduled");
    }
    
    /**
     * Describes each instance of the system with its RFC connection settings and disabled state,
     * read from the instance's connector. It makes no remote call.
     */
    private String systemConfiguration(){
        int sid=Web.getParameterInteger(api.request, "sid");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");        
        SRJson json=new SRJson();
        ArrayList<Instance>instances=system.instances(false);
        SRJsonNode list=json.addArray("instances");
        for(Instance inst:instances){
            SRJsonNode o=new SRJsonNode();
            SAPRFCConnector c=inst.rfc();
            o.add("id",inst.id);
            o.add("nr",inst.nr);
            o.add("nm",inst.name);
            o.add("abap",inst.abap);
            o.add("rfcclient",c.getData().client);
            o.add("rfcuser",c.getData().username);
            o.add("rfchost",c.getData().host);
            o.add("rfcrouter",c.getData().routerString);
            o.add("rfcdisabled",c.disabled);
            o.add("hn",inst.hostName());
            list.addToArray(o);
        }        
        return json.toString();
    }
    
    
    /**
     * Stored RFC call log for one system within [start,end], newest first and never more than 1000
     * rows. All three filters are bound.
     */
    private String rfcLogs(){
        int sid=Web.getParameterInteger(api.request, "sid");
        long start=Web.getParameterLong(api.request, "start"),end=Web.getParameterLong(api.request, "end");
        String query="select fnc,tbl,status,statustext,params,tm,duration "+
                     "from srsap_rfc_logs "+
                     "where sid=? and tm>=? and tm<=? "+
                     "order by tm desc "+
                     " limit 1000";
        GenericTable sp=api.manager.dbRFCLog.getData(query,sid,start,end);        
        return sp.toJSON().toString();
    }
    
    /**
     * Aggregates the same log per function and table: call count, maximum, total and rounded
     * average duration, most-called first. For example, three calls with durations 10, 20 and 40
     * give cnt 3, md 40, sd 70 and ad 23.
     */
    private String rfcLogSummary(){
        int sid=Web.getParameterInteger(api.request, "sid");
        long start=Web.getParameterLong(api.request, "start"),end=Web.getParameterLong(api.request, "end");
        String query="select fnc,tbl,count(fnc) as cnt,max(duration) as md,sum(duration) as sd,round(avg(duration)) as ad "+
                     "from srsap_rfc_logs "+
                     "where sid=? and tm>=? and tm<=? "+
                     "group by fnc,tbl "+
                     "order by cnt desc "+
                     "limit 1000 ";
        GenericTable sp=api.manager.dbRFCLog.getData(query,sid,start,end);        
        return sp.toJSON().toString();
    }
    
    /**
     * Distinct function names in the log for one system, sorted, for example to fill a filter
     * list.
     */
    private String rfcLogFunctions(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String query="select distinct fnc from srsap_rfc_logs where sid=? order by fnc";
        GenericTable sp=api.manager.dbRFCLog.getData(query,sid);        
        return sp.toJSON().toString();
    }    
    
    /**
     * Raises any limit below 10 to 10, then leaves the report to SAPReport.
     */
    private String jobReport(){
        long start=Web.getParameterLong(api.request, "start"),end=Web.getParameterLong(api.request, "end");
        long sid=Web.getParameterLong(api.request, "sid");     
        int limit=Web.getParameterInteger(api.request, "limit");
        if(limit<10) limit=10;
        return new SAPReport(api.manager).getReport(sid,start,end,limit);
    }
    
    /**
     * Reads profile-parameter history from PAHI live, from a lower date bound up to now,
     * optionally narrowed by a name substring. At most 1000 rows are read.
     */
    private String systemParameters(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String dp=Web.getParameterString(api.request, "date");
        String name=Web.getParameterString(api.request, "name");        
        SAPTime lowerBorder=new SAPTime();
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");        
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        boolean unlimited=false;
        // Presets move the lower bound back from the current time. Any unknown value falls back to
        // the last week. "all" uses a fixed early bound and also sets unlimited, which drops the
        // date filter altogether.
        switch(dp){
            case "today": break;
            case "yesterday": lowerBorder.minusDay(1); break;
            case "lastweek":  lowerBorder.minusDay(7); break;            
            case "lastmonth": lowerBorder.minusMonth(1); break;
            case "lastyear": lowerBorder.minusYear(1); break;
            case "all": lowerBorder=new SAPTime("19000101000000");unlimited=true;break;
            default: lowerBorder.minusDay(7); break;
        }
        SAPRFCTableReader r=new SAPRFCTableReader(rfc.connector());
        r.table(SAPRFCTables.PAHI).maxRows(1000);
        // Later filters start with " AND", so this first clause must always come first.
        r.filter("( PARTYPE > '' )");
        // dayLong gives the day part of the bound, so "yesterday" keeps parameters changed on or
        // after the previous day.
        if(unlimited==false) r.filter(" AND ( PARDATE >= '"+lowerBorder.dayLong()+"' )");
        if(!name.isBlank()) r.filter(" AND PARNAME LIKE '%" + rfcLiteral(name) + "%'");
        rfc.addRequest(
            new RFCRequest(r,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    SAPRFCTableReader tr=r.tableReader;
                    SRJson js=new SRJson();
                    SRJsonNode json=js.addArray("parameters");
                    SAPRFCTableRow row;
                    while((row=tr.next())!=null){
                        SRJsonNode o=new SRJsonNode();
                        o.add("t",row.get("PARTYPE"));
                        o.add("hst",row.get("HOSTNAME"));
                        o.add("sid",row.get("SYSTEMID"));
                        o.add("dt",row.get("PARDATE"));
                        o.add("nm",row.get("PARNAME"));
                        o.add("st",row.get("PARSTATE"));
                        o.add("val",row.get("PARVALUE"));
                        json.addToArray(o);
                    }
                    return r.sendHttpResponse(js.toString());
                }
            })
       );
       return JsonUtils.error("Cannot get clients info"); 
    }
    
    
    /**
     * Calls SDF_GET_SYSTEM_LOG for a time window and returns the entries of ET_E2E_LOG. The
     * listener is attached first, and the parameters and table request are set before the
     * RFCRequest is queued.
     */
    private String systemLogs(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String start=Web.getParameterString(api.request, "start");
        String end=Web.getParameterString(api.request, "end");
        
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        RFCRequest r=new RFCRequest(SAPRFCFunctions.SDF_GET_SYSTEM_LOG,api,new RFCRequestListener(){
            @Override
            public boolean completed(RFCRequest r) {
                if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText));
                SRJson json=new SRJson();                    
                // The reply echoes the parameters that were sent, so the client can see the window
                // actually used.
                json.add("params",r.parameterList());
                SRJsonNode list=json.addArray("logs");
                JCoTable t=r.function.table("ET_E2E_LOG");
                if(t==null) return r.sendHttpResponse(JsonUtils.error("No such table:ET_E2E_LOG"));
                JCOTableReader tr=new JCOTableReader(t);
                for(int i=0;i<t.getNumRows();i++){
                    t.setRow(i);
                    SRJsonNode o=new SRJsonNode();
                    o.add("svr",tr.getInt("E2E_SEVERITY"));
                    o.add("msg",tr.getString("FIELD6"));
                    o.add("mid",tr.getString("FIELD7"));
                    o.add("dt",tr.getString("E2E_DATE")+" "+tr.getString("E2E_TIME"));
                    o.add("usr",tr.getString("E2E_USER"));
                    o.add("hst",tr.getString("E2E_HOST"));
                    list.addToArray(o);
                }
                return r.sendHttpResponse(json.toString());
            }
        });
        // start and end are parsed into SAPTime and reformatted into the separate date-with-dash
        // and time-with-colon values the function takes.
        SAPTime st=new SAPTime(start),en=new SAPTime(end);
        r.param("DATE_FROM",st.dateWithDash());
        r.param("TIME_FROM",st.timeWithColon());
        r.param("DATE_TO",en.dateWithDash());
        r.param("TIME_TO",en.timeWithColon());
        // Asks for ET_E2E_LOG to be fetched with the call. The listener reads this table and
        // replies with an error if it is missing.
        r.enableTables("ET_E2E_LOG");
        rfc.addRequest(r);
        return JsonUtils.error("Cannot get RFC destination info from RFC");
    }
    
    /**
     * Reads all of TPFHT and reports one row per profile name, the one with the highest version
     * number.
     */
    private String profiles(){
        int sid=Web.getParameterInteger(api.request, "sid");        
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");        
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        SAPRFCTableReader r=new SAPRFCTableReader(rfc.connector());
        r.table(SAPRFCTables.TPFHT);
        rfc.addRequest(
            new RFCRequest(r,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    SAPRFCTableReader tr=r.tableReader;
                    SRJson js=new SRJson();
                    SRJsonNode json=js.addArray("profiles");
                    SAPRFCTableRow row;                    
                    HashMap<String,SAPRFCTableRow>profiles=new HashMap<>();
                    while((row=tr.next())!=null){
                        int v=row.getInt("VERSNR");
                        String n=row.get("PFNAME");
                        SAPRFCTableRow prof=profiles.get(n);
                        // A later row replaces the stored one only when its VERSNR is higher, so
                        // rows for one profile with versions 1, 3 and 2 leave version 3. The
                        // output order follows HashMap iteration, not the table order.
                        if(prof==null||v>prof.getInt("VERSNR")) profiles.put(n,row);
                    }
                    for(SAPRFCTableRow p:profiles.values()){
                        SRJsonNode o=new SRJsonNode();
                        o.add("name",p.get("PFNAME"));
                        o.add("version",p.get("VERSNR"));
                        o.add("mdate",p.get("MDATE"));
                        o.add("muser",p.get("MUSR"));
                        o.add("file",p.get("PFFILE"));
                        o.add("type",p.get("TYPE"));
                        json.addToArray(o);
                    }
                    return r.sendHttpResponse(js.toString());
                }
            })
       );
       return JsonUtils.error("Cannot get profiles info"); 
    }
    
    /**
     * Reads up to 1000 parameter rows of one profile from TPFET with an exact PFNAME match.
     */
    private String profileParameters(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String profile=Web.getParameterString(api.request, "profile");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");        
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        SAPRFCTableReader r=new SAPRFCTableReader(rfc.connector());
        r.table(SAPRFCTables.TPFET)
                .maxRows(1000)
                .filter("PFNAME = '"+rfcLiteral(profile)+"'");
        rfc.addRequest(
            new RFCRequest(r,api,new RFCRequestListener(){
                @Override
                public boolean completed(RFCRequest r) {
                    if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText+" "+r.debug));
                    SAPRFCTableReader tr=r.tableReader;
                    SRJson js=new SRJson();
                    SRJsonNode json=js.addArray("parameters");
                    SAPRFCTableRow row;
                    while((row=tr.next())!=null){
                        SRJsonNode o=new SRJsonNode();
                        o.add("name",row.get("PARNAME"));
                        o.add("value",row.get("PVALUE"));
                        json.addToArray(o);
                    }
                    return r.sendHttpResponse(js.toString());
                }
            })
       );
       return JsonUtils.error("Cannot get parameters info");         
    }
    
    /**
     * Calls SRTUTIL_LOG_GET_SUMMARY and lists its SUMMARY_LIST rows. start and end are passed as
     * the timestamp bounds exactly as received.
     */
    private String srtutilerrors(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String start=Web.getParameterString(api.request, "start");
        String end=Web.getParameterString(api.request, "end");
        SAPSystem system=api.manager.systems.get(sid);
        if(system==null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController rfc=system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        RFCRequest rfcRequest=new RFCRequest(SAPRFCFunctions.SRTUTIL_LOG_GET_SUMMARY,api,new RFCRequestListener(){
            @Override
            public boolean completed(RFCRequest r) {
                if(r.error) return r.sendHttpResponse(JsonUtils.error("RFCE:"+r.errorText));
                SRJson json=new SRJson();
                SRJsonNode list=json.addArray("logs");
                JCoTable table=r.function.table("SUMMARY_LIST");
                if(table==null) return r.sendHttpResponse(JsonUtils.error("No such table:SUMMARY_LIST"));
                JCOTableReader tr=new JCOTableReader(table);
                for(int i=0;i<table.getNumRows();i++){
                    table.setRow(i);
                    SRJsonNode o=new SRJsonNode();
                    o.add("fid",tr.getString("FIDATE")+" "+tr.getString("FITIME"));
                    o.add("lad",tr.getString("LADATE")+" "+tr.getString("LATIME"));
                    o.add("txt",tr.getString("SHORT_TEXT"));                    
                    o.add("tms",tr.getString("TIMESTAMP")); 
                    o.add("cat",tr.getString("ERROR_CATEGORY"));
                    list.addToArray(o);
                }
                return r.sendHttpResponse(json.toString());   
            }
        });
        rfcRequest.param("TIMESTAMP_FROM",start);
        rfcRequest.param("TIMESTAMP_TO",end);
        rfc.addRequest(rfcRequest);
        return JsonUtils.error("Incorrect handle");
    }
    
    
    /**
     * The rights check comes first, then app and value must both be non-blank. After the entry is
     * added to the system's white list, a connected controller's user checker is forced to rescan
     * inactive users so that the change takes effect now. With no connection, only the list
     * changes.
     */
    private String addToWhiteList(){
        if(!api.opAllowed(UserRights.WHITE_LIST)) return JsonUtils.error("Insufficient user privileges");
        int sid=Web.getParameterInteger(api.request, "sid");
        String app=Web.getParameterString(api.request, "app");
        String value=Web.getParameterString(api.request, "value");
        if(app.isBlank()) return JsonUtils.error("Incorrect app parameter");
        if(value.isBlank()) return JsonUtils.error("Value is empty");
        SAPSystem sys=api.manager.systems.get(sid);
        if(sys==null) return JsonUtils.error("Incorrect parameter");
        sys.whiteList.put(app,value);
        SAPRFCController rfc=sys.getConnectedRFC();
        if(rfc!=null) rfc.userChecker().forceInactiveScan();
        return JsonUtils.success();       
    }
    
    /**
     * Mirror of addToWhiteList: it removes the app/value pair and forces the same rescan when an
     * RFC connection exists.
     */
    private String removeFromWhiteList(){
        if(!api.opAllowed(UserRights.WHITE_LIST)) return JsonUtils.error("Insufficient user privileges");
        int sid=Web.getParameterInteger(api.request, "sid");
        String app=Web.getParameterString(api.request, "app");
        String value=Web.getParameterString(api.request, "value");
        if(app.isBlank()) return JsonUtils.error("Incorrect app parameter");
        if(value.isBlank()) return JsonUtils.error("Value is empty");
        SAPSystem sys=api.manager.systems.get(sid);
        if(sys==null) return JsonUtils.error("Incorrect parameter");
        sys.whiteList.remove(app,value);
        SAPRFCController rfc=sys.getConnectedRFC();
        if(rfc!=null) rfc.userChecker().forceInactiveScan();
        return JsonUtils.success();       
    }
    
    /**
     * Returns the system's white list for one app as built by the list itself.
     */
    private String getWhiteList(){
        int sid=Web.getParameterInteger(api.request, "sid");
        String app=Web.getParameterString(api.request, "app");
        SAPSystem sys=api.manager.systems.get(sid);
        if(sys==null) return JsonUtils.error("Incorrect parameter");
        return sys.whiteList.json(app);
    }
    
}
