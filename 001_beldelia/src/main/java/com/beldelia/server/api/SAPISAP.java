/*
 * Answers API requests for SAP system data by dispatching on the "op" request parameter to one
 * handler, and each handler returns a JSON string. Most handlers look up the system by the "sid"
 * parameter and return a JSON error when it is unknown. The database-backed handlers then need the
 * schema connection from getSAPDB, run one SELECT against SAP tables through its schemaConnector,
 * and map each row to a node with short keys inside a named array. Job listing prefers a connected
 * RFC controller and falls back to the database. Runtime errors come from data already held by the
 * systems, and the job report is handed to SAPReport.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFilters;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.api.sap.report.SAPReport;
import com.beldelia.server.sap.ABAPRuntimeErrors;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.InstanceSAPRFCController;
import com.beldelia.server.sap.SAPJobListRequest;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;

public class SAPISAP {

    /**
     * Request container that supplies the HTTP request parameters and the manager with its
     * registry of systems.
     */
    private RequestContainer api;

    public SAPISAP(RequestContainer api) {
        this.api = api;
    }

    public String get() {

        // If getParameter returns null, the switch on a String throws NullPointerException instead
        // of reaching default; any other unmatched value gets the error JSON.
        switch (api.request.getParameter("op")) {
            case "abapruntimeerrors":
                return abapRuntimeErrors();
            case "jobs":
                return jobs();
            case "loggedusers":
                return loggedUsers();
            case "users":
                return users();
            case "mailerrors":
                return mailErrors();
            case "rfccalls":
                return RFCCalls();
            case "updateerors":
                return updateErrors();
            case "systemconfiguration":
                return systemConfiguration();
            case "jobreport":
                return jobReport();
            default:
                return JsonUtils.error("Incorrect Operation");
        }
    }

    /**
     * Needs a schema-connected database on some system with the same code. It starts from this
     * system's own error data and replaces it with each non-empty set found among the same-code
     * systems, so the last non-empty one in getByCode order wins. If all of them are empty, this
     * system's own data is returned.
     */
    private String abapRuntimeErrors() {
        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        boolean validDB = checkSchemaConnection(s);
        if (!validDB) return JsonUtils.error("The system doesn't have any database connection to schema. Please provide a schema user and password to use SAP transaction codes.");

        String code = s.getCode();

        ArrayList<SAPSystem> systems = api.manager.systems.getByCode(code);

        // Created fresh and never filled from request parameters before it is passed to json.
        SRFilters filters = new SRFilters();
        ABAPRuntimeErrors data = s.abapRuntimeErrors;

        for (SAPSystem sys : systems) {
            if (sys.abapRuntimeErrors.isEmpty()) continue;
            data = sys.abapRuntimeErrors;
        }

        return data.json(filters);

    }

    /**
     * Returns true as soon as any database of any system sharing s's code reports a schema
     * connection, and false when none does or none are listed.
     */
    private boolean checkSchemaConnection(SAPSystem s) {
        for (SAPSystem sx : this.api.manager.systems.getByCode(s.getCode())) {
            for (SRDatabase d : sx.databases()) {
                if (d.schemaConnected()) return true;
            }
        }
        return false;
    }

    /**
     * Reads the filter parameters into a SAPJobListRequest before the system lookup. A live RFC
     * controller answers directly; otherwise the same request is served from the TBTCO table.
     */
    private String jobs() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPJobListRequest request = new SAPJobListRequest();
        request.statuses = Web.getParameterString(api.request, "status");
        request.start = Web.getParameterString(api.request, "start");
        request.end = Web.getParameterString(api.request, "end");
        request.name = Web.getParameterString(api.request, "name");

        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        InstanceSAPRFCController controller = s.getConnectedRFC();
        if (controller != null) return controller.jobs(request);

        return jobsFromDB(s, request);

    }

    /**
     * Builds the WHERE clause from the request. Status characters are checked against a fixed
     * alphabet and inlined as quoted literals. The date range and the name go in as bind
     * parameters, added to params in the same order as their placeholders.
     */
    private String jobsFromDB(SAPSystem s, SAPJobListRequest request) {

        SRDatabase db = s.getSAPDB();
        if (db == null) return JsonUtils.error("There is no connection to SAP database by schema user.");

        // Caps the status string at ten characters before it is inlined into the SQL text.
        if (request.statuses.length() > 10) return JsonUtils.error("Incorrect parameters");

        String validStatuses = "RZFAPSY";

        String statuses = "";
        String where = "";

        // Each character is checked on its own; for example "RF" gives "'R','F'," after the loop,
        // and one character outside validStatuses rejects the whole request.
        for (int i = 0; i < request.statuses.length(); i++) {
            String s_status = request.statuses.substring(i, i + 1);
            if (!validStatuses.contains(s_status)) return JsonUtils.error("Incorrect parameters");
            statuses += "'" + s_status + "',";
        }


        // Drops the trailing comma. With no statuses the string stays empty, so no STATUS
        // condition is added.
        if (statuses.length() > 0) statuses = statuses.substring(0, statuses.length() - 1);

        if (statuses.length() > 0) where += " and STATUS in (" + statuses + ")";


        ArrayList<Object> params = new ArrayList<>();

        // Appending a time makes the date comparable with the concatenated schedule date and time.
        // The start date gets 000000, the first moment of its day, and the end date gets 240000,
        // so every time on the end day compares as less or equal.
        request.start += "000000";
        where += " and concat(sdlstrtdt,sdlstrttm)>=?";
        params.add(request.start);


        request.end += "240000";
        where += " and concat(sdlstrtdt,sdlstrttm)<=?";
        params.add(request.end);

        // A non-empty name adds a LIKE filter with the value wrapped in %, so the job name only
        // has to contain it.
        if (!request.name.isEmpty()) {

            where += " and JOBNAME LIKE ?";
            params.add("%" + request.name + "%");

        }

        // Orders the newest scheduled jobs first; the loop below reads only the seven selected
        // columns.
        String query = "select TOP 200 JOBNAME,CONCAT(ENDDATE,ENDTIME) AS ENDDATETIME,STATUS,REAXSERVER,SDLUNAME,  concat(sdlstrtdt,sdlstrttm) as SCHEDULEDATETIME," +
                "concat(strtdate,strttime) as STARTDATETIME from TBTCO  where 1=1 " + where + "  order by sdlstrtdt DESC,sdlstrttm DESC  limit 500 ";

        QueryResult qr = db.schemaConnector.select(query, params.toArray());
        if (qr.error) return JsonUtils.error(qr.errorMessage);

        SRJson json = new SRJson();
        // stm and dst both hold the current time in milliseconds, dst one less, and type "db"
        // labels this database path.
        json.add("stm", System.currentTimeMillis());
        json.add("dst", System.currentTimeMillis() - 1);
        json.add("type", "db");

        SRJsonNode jobs = json.addArray("jobs");

        // Each TBTCO row becomes one node with two-letter keys; the three date-time values are the
        // concatenated date and time strings from the query.
        while (qr.next()) {
            SRJsonNode node = new SRJsonNode();
            node.add("nm", qr.getString("JOBNAME"));
            node.add("us", qr.getString("SDLUNAME"));
            node.add("st", qr.getString("STATUS"));
            node.add("in", qr.getString("REAXSERVER"));
            node.add("sc", qr.getString("SCHEDULEDATETIME"));
            node.add("sr", qr.getString("STARTDATETIME"));
            node.add("ed", qr.getString("ENDDATETIME"));
            jobs.addToArray(node);
        }

        return json.toString();

    }

    /**
     * Lists up to 200 rows of usr41, newest logon first, under "users" with one-letter keys.
     */
    private String loggedUsers() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        SRDatabase db = s.getSAPDB();
        if (db == null) return JsonUtils.error("There is no connection to SAP database by schema user.");

        QueryResult qr = db.schemaConnector.select("select top 200 BNAME,SERVER,TERMINAL,CONCAT(LOGON_DATE,LOGON_TIME) as LOGONDATETIME  from usr41 " +
                "order by LOGONDATETIME DESC ");

        if (qr.error) return JsonUtils.error(qr.errorMessage);

        SRJson json = new SRJson();
        SRJsonNode ps = json.addArray("users");
        while (qr.next()) {
            SRJsonNode node = new SRJsonNode();
            node.add("n", qr.getString("BNAME"));
            node.add("s", qr.getString("SERVER"));
            node.add("t", qr.getString("TERMINAL"));
            node.add("l", qr.getString("LOGONDATETIME"));
            ps.addToArray(node);
        }

        return json.toString();

    }

    /**
     * Follows the same pattern as loggedUsers over USR02, ordered by the concatenated TRDAT and
     * LTIME, and adds client, user class, creator and creation date.
     */
    private String users() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        SRDatabase db = s.getSAPDB();
        if (db == null) return JsonUtils.error("There is no connection to SAP database by schema user.");

        QueryResult qr = db.schemaConnector.select("select top 200 MANDT,BNAME,CLASS,ANAME,ERDAT,concat(TRDAT,LTIME) as LOGONDATETIME  from USR02 order by LOGONDATETIME DESC");

        if (qr.error) return JsonUtils.error(qr.errorMessage);

        SRJson json = new SRJson();
        SRJsonNode ps = json.addArray("users");
        while (qr.next()) {
            SRJsonNode node = new SRJsonNode();
            node.add("cl", qr.getString("MANDT"));
            node.add("nm", qr.getString("BNAME"));
            node.add("cs", qr.getString("CLASS"));
            node.add("ow", qr.getString("ANAME"));
            node.add("cd", qr.getString("ERDAT"));
            node.add("lg", qr.getString("LOGONDATETIME"));
            ps.addToArray(node);
        }

        return json.toString();

    }

    /**
     * The transit flag widens the status filter with the 701–729 range. Without it, only W, 751
     * and the 601–699 and 801–899 ranges match.
     */
    private String mailErrors() {

        int sid = Web.getParameterInteger(api.request, "sid");
        boolean transit = Web.getParameterBoolean(api.request, "transit");

        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        SRDatabase db = s.getSAPDB();
        if (db == null) return JsonUtils.error("There is no connection to SAP database by schema user.");

        String transitCondition = "";
        if (transit) transitCondition += " or (g.status between '701' and '729') ";

        // Joins each send-status row to its send and object records. The subquery picks a single
        // receiver name, the MAX when several persons match the address key.
        String query = "select f.mandt,f.sndnam,CONCAT(g.snddat,g.sndtim) as sndDateTime, g.sndart,g.status,g.mailstatus,g.msgty,g.msgv1,g.msgv2,g.msgv3,g.msgv4,h.objlen,h.objdblen,h.attlen,h.objdes," +
                "(SELECT MAX(NAME_TEXT) FROM ADRP WHERE persnumber in(select persnumber from ADCP where SO_KEY=g.ADRNR)) AS receiver " +
                " from soos f join soes g on f.rectp = g.rectp and f.recyr = g.recyr and f.recno = g.recno join sood h ON f.objtp = h.objtp AND f.objyr = h.objyr AND f.objno = h.objno " +
                "where g.status in ('W','751') or (g.status between '601' and '699') or (g.status between '801' and '899') " + transitCondition + "order by sndDateTime desc limit 200";

        QueryResult qr = db.schemaConnector.select(query);
        if (qr.error) return JsonUtils.error(qr.errorMessage);

        SRJson json = new SRJson();
        SRJsonNode ps = json.addArray("mails");
        while (qr.next()) {
            SRJsonNode node = new SRJsonNode();

            // The four message variables are joined with no separator into one msg value.
            String msg = qr.getString("msgv1") + qr.getString("msgv2") + qr.getString("msgv3") + qr.getString("msgv4");

            node.add("cli", qr.getString("mandt"));
            node.add("snd", qr.getString("sndnam"));
            node.add("dtt", qr.getString("sndDateTime"));
            node.add("art", qr.getString("sndart"));
            node.add("stt", qr.getString("status"));
            node.add("mst", qr.getString("mailstatus"));
            node.add("mgt", qr.getString("msgty"));
            node.add("msg", msg);
            // The lengths are read as longs, so the JSON carries them as numbers rather than
            // strings.
            node.add("obl", qr.getLong("objlen"));
            node.add("odl", qr.getLong("objdblen"));
            node.add("atl", qr.getLong("attlen"));
            node.add("des", qr.getString("objdes"));
            node.add("rec", qr.getString("receiver"));

            ps.addToArray(node);
        }

        return json.toString();

    }

    /**
     * Returns up to 200 ARFCSSTATE rows whose state is one of the six listed values, newest first.
     */
    private String RFCCalls() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        SRDatabase db = s.getSAPDB();
        if (db == null) return JsonUtils.error("There is no connection to SAP database by schema user.");

        QueryResult qr = db.schemaConnector.select("SELECT CONCAT(ARFCDATUM,ARFCUZEIT) as DTT,ARFCUSER,ARFCTCODE,ARFCMSG,ARFCSTATE,ARFCDEST,ARFCFNAM from ARFCSSTATE  " +
                "where ARFCSTATE  in ('ANORETRY', 'ARETRY', 'CPICERR', 'RETRY', 'SYSFAIL', 'VBERROR') order by DTT desc  limit 200");
        if (qr.error) return JsonUtils.error(qr.errorMessage);

        SRJson json = new SRJson();
        SRJsonNode ps = json.addArray("calls");
        while (qr.next()) {
            SRJsonNode node = new SRJsonNode();
            node.add("dt", qr.getString("DTT"));
            node.add("us", qr.getString("ARFCUSER"));
            node.add("tc", qr.getString("ARFCTCODE"));
            node.add("ms", qr.getString("ARFCMSG"));
            node.add("st", qr.getString("ARFCSTATE"));
            node.add("de", qr.getString("ARFCDEST"));
            node.add("nm", qr.getString("ARFCFNAM"));
            ps.addToArray(node);
        }

        return json.toString();

    }

    /**
     * The left join keeps update headers that have no VBERROR row. For each row, the numeric VBRC
     * becomes a text label and VARMSGVAL is cut down to its length-prefixed message.
     */
    private String updateErrors() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        SRDatabase db = s.getSAPDB();
        if (db == null) return JsonUtils.error("There is no connection to SAP database by schema user.");

        QueryResult qr = db.schemaConnector.select("select H.VBKEY,H.VBMANDT,H.VBUSR,H.VBREPORT,H.VBTCODE," +
                " H.VBRC,H.VBNAME,H.VBSTATE,H.VBCLIINFO,H.VBDATE," +
                " E.VBMODCNT,E.VARMSGVAL FROM VBHDR H LEFT OUTER JOIN VBERROR E ON H.VBKEY=E.VBKEY ORDER BY H.VBDATE DESC LIMIT 200");

        if (qr.error) return JsonUtils.error(qr.errorMessage);

        SRJson json = new SRJson();
        SRJsonNode ps = json.addArray("errors");

        while (qr.next()) {

            SRJsonNode node = new SRJsonNode();

            String errorVar = qr.getString("VARMSGVAL");
            String msg2 = "";

            // Codes with no case below keep this default text; for example, code 7 gives "Error
            // 7".
            int vbrc = Utils.toInt(qr.getString("VBRC"));
            String rc = "Error " + vbrc;

            // the first two characters hold the length of the message text that follows
            if (errorVar.length() > 3) {
                // Example: "05HelloX" gives x = 7, and since its length 8 > 7, msg2 = "Hello".
                // "05Hello" has length 7, which is not less than 7, so msg2 = "Hello" as well.
                int x = Utils.toInt(errorVar.substring(0, 2)) + 2;
                if (errorVar.length() >= x) msg2 = errorVar.substring(2, x);
            }

            // Codes 0 and 247 share a label, as do 241 and 248, and 242, 246, 249 and 250. Code
            // 1's label keeps its leading space.
            switch (vbrc) {
                case 1: {
                    rc = " V1 Processed";
                    break;
                }
                case 0:
                case 247: {
                    rc = "Processed";
                    break;
                }
                case 12: {
                    rc = "Stopped (No retry)";
                    break;
                }
                case 19: {
                    rc = "Cancelled";
                    break;
                }
                case 21: {
                    rc = "Enqueues Deleted";
                    break;
                }
                case 200: {
                    rc = "Error in V2 Part";
                    break;
                }
                case 201: {
                    rc = "Error in Collect.Run";
                    break;
                }
                case 241:
                case 248: {
                    rc = "To Delete";
                    break;
                }
                case 249:
                case 246:
                case 250:
                case 242: {
                    rc = "Started";
                    break;
                }
                case 244: {
                    rc = "Prepared";
                    break;
                }
                case 245: {
                    rc = "V2 Processed";
                    break;
                }
                case 253: {
                    rc = "Auto(Dia)";
                    break;
                }
                case 254: {
                    rc = "Auto(Sys)";
                    break;
                }
                case 255: {
                    rc = "Initial";
                    break;
                }
            }

            node.add("cl", qr.getString("VBMANDT"));
            node.add("us", qr.getString("VBUSR"));
            node.add("tc", qr.getString("VBTCODE"));
            node.add("st", qr.getString("VBSTATE"));
            node.add("nm", qr.getString("VBNAME"));
            node.add("mc", qr.getString("VBMODCNT"));
            node.add("rc", rc);
            node.add("er", msg2);
            ps.addToArray(node);

        }

        return json.toString();

    }

    /**
     * Lists every instance returned by instances(false) without touching a database. The RFC
     * client and user come from each instance's RFC connector data, alongside its OS user and host
     * name.
     */
    private String systemConfiguration() {

        int sid = Web.getParameterInteger(api.request, "sid");
        SAPSystem s = api.manager.systems.get(sid);
        if (s == null) return JsonUtils.error("Incorrect parameter");

        SRJson json = new SRJson();
        ArrayList<Instance> instances = s.instances(false);
        SRJsonNode arr = json.addArray("instances");

        for (Instance i : instances) {
            SRJsonNode node = new SRJsonNode();
            SAPRFCConnector rfc = i.rfc();
            node.add("id", i.id);
            node.add("nr", i.nr);
            node.add("nm", i.name);
            node.add("abap", i.abap);
            node.add("rfcclient", rfc.getData().client);
            node.add("rfcuser", rfc.getData().username);
            node.add("sidadmuser", i.osUser);
            node.add("hn", i.hostName());
            arr.addToArray(node);
        }

        return json.toString();

    }

    /**
     * Reads sid as a long, unlike the int used by the other handlers, and passes sid, start and
     * end unchanged to a new SAPReport.
     */
    private String jobReport() {

        long start = Web.getParameterLong(api.request, "start");
        long end = Web.getParameterLong(api.request, "end");
        long sid = Web.getParameterLong(api.request, "sid");

        SAPReport report = new SAPReport(api.manager);
        return report.getReport(sid, start, end);

    }


}
