/*
 * Serves web API calls about SAP security audit logs, choosing a handler from the "op" request
 * parameter. Folder, listing and filter calls build a JSON command, prefix it with "audit|" and
 * queue it on the connected host probe. Real-time log calls queue an RFC request whose completion
 * listener builds the JSON and sends the HTTP response itself. Stored logs, tracker records and
 * alert rules are read from or written to databases. Each alert-rule change is followed by a rule
 * reload on the connected RFC controller's audit component.
 */
package com.beldelia.server.api;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.sap.rfc.RFCImportTableParameters;
import com.beldelia.common.sap.rfc.RFCParameter;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.audit.SAPAuditAlertRule;
import com.beldelia.server.sap.audit.SAPAuditLog;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;

/**
 * Stateless apart from the request container, so each instance handles exactly one incoming
 * request.
 */
public class SAPIAudit {
    /**
     * Source of the HTTP request parameters, the manager (instances, systems, settings, databases)
     * and the main database that every handler reads from.
     */
    private RequestContainer api;

    public SAPIAudit(RequestContainer api) {
        this.api = api;
    }

    /**
     * Routes on the "op" value; any value not matched by a case falls through to the generic
     * "Incorrect parameter" error.
     */
    public String get() {
        String op = Web.getParameterString(api.request, "op");
        switch (op) {
            case "checkauditfolder":
                return checkAuditFolderFromProbe();
            case "listaudit":
                return listAuditFromProbe();
            case "listauditfiles":
                return listAuditFilesFromProbe();
            case "auditfilter":
                return auditFilterFromProbe();
            case "auditfilterresult":
                return auditFilterResultFromProbe();
            case "definition":
                return definition();

            case "rfc-logs":
                return rfcLogsFromDatabase();
            case "rfc-logs-real-time":
                return rfcLogsRealTime();
            case "tracker-records":
                return trackerRecords();
            case "alert-rules":
                return alertRules();
            case "add-alert-rule":
                return addAlertRule();
            case "remove-alert-rule":
                return removeAlertRule();
            case "info":
                return info();
        }
        return JsonUtils.error("Incorrect parameter");
    }

    /**
     * Asks the probe to check an audit folder. The folder parameter wins; when it is empty, the
     * instance's "auditfolder" setting is used. This is the only probe handler that rejects the
     * call when both are empty.
     */
    private String checkAuditFolderFromProbe()
    {
        int iid = Web.getParameterInteger(api.request, "id");
        String folder = Web.getParameterString(api.request, "folder");
        Instance instance = api.manager.instances.get(iid);
        if (instance == null) return JsonUtils.error("Incorrect instance id");
        ProbeHandler probe = instance.host().getProbeIfConnected();
        if (probe == null) return JsonUtils.error("Probe is not connected");
        // The fallback runs after the instance and probe checks, because reading the setting needs
        // a resolved instance.
        if (folder.isEmpty()) {
            folder = api.manager.itemSettings.instance(instance, "auditfolder");
            if (folder.isEmpty()) return JsonUtils.error("No directory is set");
        }

        SRJson js = new SRJson();
        js.add("op", "check");
        js.add("folder", folder);

        // Wire format shared by every probe handler: the literal "audit|" followed by the JSON
        // text, with "op" telling the probe which action to run.
        ProbeRequest req = new ProbeRequest("audit|" + js, api);
        probe.addRequest(req);
        // The return value carries no payload. The result of the queued request is not built in
        // this method.
        return "";
    }

    /**
     * Forwards paging values (start offset and length) and the instance id to the probe's "list"
     * action. The folder falls back to the instance setting but may still be empty here, since no
     * empty check follows.
     */
    public String listAuditFromProbe() {
        int iid = Web.getParameterInteger(api.request, "id");
        long start = Web.getParameterLong(api.request, "start");
        int length = Web.getParameterInteger(api.request, "length");
        String folder = Web.getParameterString(api.request, "folder");

        Instance instance = api.manager.instances.get(iid);
        if (instance == null) return JsonUtils.error("Incorrect instance id");
        ProbeHandler probe = instance.host().getProbeIfConnected();
        if (probe == null) return JsonUtils.error("Probe is not connected");

        if (folder.isEmpty()) {
            folder = api.manager.itemSettings.instance(instance, "auditfolder");
        }

        SRJson js = new SRJson();
        js.add("op", "list");
        js.add("folder", folder);
        js.add("instance", iid);
        js.add("length", length);
        js.add("start", start);

        ProbeRequest req = new ProbeRequest("audit|" + js, api);
        probe.addRequest(req);
        return "";
    }

    /**
     * Same flow as the audit listing, but with op "listfiles". The parameters are read before the
     * instance lookup, which changes nothing about the result.
     */
    public String listAuditFilesFromProbe()
    {
        long start = Web.getParameterLong(api.request, "start");
        int length = Web.getParameterInteger(api.request, "length");
        int iid = Web.getParameterInteger(api.request, "id");
        String folder = Web.getParameterString(api.request, "folder");
        Instance instance = api.manager.instances.get(iid);
        if (instance == null) return JsonUtils.error("Incorrect instance id");
        ProbeHandler probe = instance.host().getProbeIfConnected();
        if (probe == null) return JsonUtils.error("Probe is not connected");

        if (folder.isEmpty()) {
            folder = api.manager.itemSettings.instance(instance, "auditfolder");
        }

        SRJson js = new SRJson();
        js.add("op", "listfiles");
        js.add("folder", folder);
        js.add("instance", iid);
        js.add("length", length);
        js.add("start", start);

        ProbeRequest req = new ProbeRequest("audit|" + js, api);
        probe.addRequest(req);
        return "";
    }

    /**
     * Sends filter criteria to the probe. Empty criteria strings are forwarded as they are rather
     * than dropped, so the probe sees every key.
     */
    private String auditFilterFromProbe() {
        int iid = Web.getParameterInteger(api.request, "id");
        String folder = Web.getParameterString(api.request, "folder");
        String mid = Web.getParameterString(api.request, "mid");
        String user = Web.getParameterString(api.request, "user");
        String program = Web.getParameterString(api.request, "program");
        String terminal = Web.getParameterString(api.request, "terminal");
        String tcode = Web.getParameterString(api.request, "transaction");
        String start = Web.getParameterString(api.request, "starttime");
        String end = Web.getParameterString(api.request, "endtime");
        // A plain string comparison, so it orders times correctly only for fixed-width digit
        // strings; for example "120000" compared with "090000" is greater and is rejected as a
        // start. An empty start always passes, while a non-empty start with an empty end fails.
        // The check runs before the instance lookup, so a bad range is reported even when the id
        // is wrong.
        if (start.compareTo(end) > 0) return JsonUtils.error("Start date is incorrect");

        Instance instance = api.manager.instances.get(iid);
        if (instance == null) return JsonUtils.error("Incorrect instance id");
        ProbeHandler probe = instance.host().getProbeIfConnected();
        if (probe == null) return JsonUtils.error("Probe is not connected");

        if (folder.isEmpty()) {
            folder = api.manager.itemSettings.instance(instance, "auditfolder");
        }

        SRJson js = new SRJson();
        js.add("op", "filter");
        js.add("folder", folder);
        js.add("instance", iid);
        js.add("mid", mid);
        js.add("user", user);
        js.add("program", program);
        js.add("terminal", terminal);
        js.add("transaction", tcode);
        js.add("start", start);
        js.add("end", end);

        ProbeRequest req = new ProbeRequest("audit|" + js, api);
        probe.addRequest(req);
        return "";
    }

    /**
     * Sends only folder and instance with op "filterresult"; no filter criteria go with it.
     */
    private String auditFilterResultFromProbe()
    {
        int iid = Web.getParameterInteger(api.request, "id");
        String folder = Web.getParameterString(api.request, "folder");

        Instance instance = api.manager.instances.get(iid);
        if (instance == null) return JsonUtils.error("Incorrect instance id");
        ProbeHandler probe = instance.host().getProbeIfConnected();
        if (probe == null) return JsonUtils.error("Probe is not connected");

        if (folder.isEmpty()) {
            folder = api.manager.itemSettings.instance(instance, "auditfolder");
        }

        SRJson js = new SRJson();
        js.add("op", "filterresult");
        js.add("folder", folder);
        js.add("instance", iid);

        ProbeRequest req = new ProbeRequest("audit|" + js, api);
        probe.addRequest(req);
        return "";
    }

    /**
     * Looks up the description text for an audit message code. A "language" of "tr" (any case)
     * selects column dtr, and anything else selects den.
     */
    private String definition() {
        String mid = Web.getParameterString(api.request, "mid");
        boolean tr = "tr".equalsIgnoreCase(Web.getParameterString(api.request, "language"));
        String field = tr ? "dtr" : "den";
        // Only one of the two fixed column names is concatenated into the SQL; the code itself is
        // passed as a bound parameter.
        String sql = "select " + field + " as description from audit where code=?";
        return api.manager.definitions.selectAsJSON(sql, mid);
    }

    /**
     * Reads stored audit logs in a time window, optionally narrowed by user, message id,
     * transaction and program substrings, newest first.
     */
    private String rfcLogsFromDatabase() {
        int limit = Web.getParameterInteger(api.request, "limit");
        String starttime = Web.getParameterString(api.request, "starttime");
        String endtime = Web.getParameterString(api.request, "endtime");
        // Filters are upper-cased before matching, so the search text's case does not affect which
        // rows match.
        String users = Web.getParameterString(api.request, "users").toUpperCase();
        String mids = Web.getParameterString(api.request, "mids").toUpperCase();
        String transactions = Web.getParameterString(api.request, "transactions").toUpperCase();
        String programs = Web.getParameterString(api.request, "programs").toUpperCase();

        SAPTime st = new SAPTime(starttime);
        SAPTime et = new SAPTime(endtime);

        // Clamps the row limit to 100..1000. For example, 0 or 50 becomes 100, 5000 becomes 1000
        // and 300 stays 300. Because of this clamp, the value concatenated into the SQL is always
        // an int in that range.
        if (limit < 100) limit = 100;
        if (limit > 1000) limit = 1000;

        // The order of parameters must match the placeholders: the two dt bounds first, then one
        // value per optional filter in the same order its condition is appended below.
        ArrayList<Object> params = new ArrayList<>();
        params.add("" + st.dateTime);
        params.add("" + et.dateTime);

        String cond = "";
        // isBlank skips whitespace-only input. Each filter becomes a substring LIKE, so users "ab"
        // binds "%AB%".
        if (!users.isBlank()) {
            cond += " and user like ? ";
            params.add("%" + users + "%");
        }
        if (!mids.isBlank()) {
            cond += " and mid like ? ";
            params.add("%" + mids + "%");
        }
        if (!transactions.isBlank()) {
            cond += " and trn like ? ";
            params.add("%" + transactions + "%");
        }
        if (!programs.isBlank()) {
            cond += " and prg like ? ";
            params.add("%" + programs + "%");
        }

        // The column aliases produce the same short JSON keys (dtm, id, usr, svn, svt, txt, cli,
        // prg, tc, trm, src, tst, sub, sc, prm) that the real-time RFC handlers emit. This lets
        // one client renderer read both.
        String query = "select sid,ins,dt as dtm,mid as id,user as usr,svr as svn,svrt as svt,msg as txt,cli,prg,trn as tc,trm,dsrc as src,task as tst,subid as sub,sbctext as sc,subclsid as scid, params as prm"
                + " from srsap_audit_logs where (dt>=? and dt<=?) " + cond + " order by dt desc limit " + limit;
        GenericTable logs = api.manager.dbSAPAudit.getData(query, params.toArray());

        SRJson jo = logs.toJSON("logs");
        jo.add("count", logs.size());
        // Drops the table reference once its JSON exists, so only the JSON object stays reachable
        // while the string is built.
        logs = null;
        return jo.toString();
    }

    /**
     * Picks the RFC reader for live logs. RSAU_API_GET_LOG_DATA is preferred; RSAU_READ_FILE is
     * used only when the first is not available on the connection.
     */
    private String rfcLogsRealTime()
    {
        int sid = Web.getParameterInteger(api.request, "sid");
        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController connection = system.getConnectedRFC();
        if (connection == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        if (connection.connector().functionAvailable(SAPRFCFunctions.RSAU_API_GET_LOG_DATA)) {
            return rfcLogsNew(connection);
        }
        if (connection.connector().functionAvailable(SAPRFCFunctions.RSAU_READ_FILE)) {
            return rfcLogsOld(connection);
        }
        return JsonUtils.error("There is no RFC function available for reading audit logs");
    }

    /**
     * Reads a one-minute window that ends five minutes before now. For example, at 10:30:00 it
     * spans 10:24:00 to 10:25:00. Both ends are clones, so "now" is never shifted, and the
     * listener captures the same two objects.
     */
    private String rfcLogsNew(SAPRFCController connection) {
        int limit = Web.getParameterInteger(api.request, "limit");
        SAPTime now = new SAPTime();
        SAPTime start = now.clone().minusMinutes(6);
        SAPTime end = now.clone().minusMinutes(5);

        // Runs when the RFC call completes. It builds the whole response from the export tables
        // and sends it through the request, so the outcome reaches the client from here.
        RFCRequest req = new RFCRequest(SAPRFCFunctions.RSAU_API_GET_LOG_DATA, api, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest request) {
                if (request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:" + request.errorText + " " + request.debug));

                JCoTable log = request.function.exportTable("ET_LOG");
                if (log == null) {
                    return request.sendHttpResponse(JsonUtils.error("Cannot read table RSAU_API_GET_LOG_DATA.ET_LOG from RFC"));
                }

                SRJson jo = new SRJson();
                SRJsonNode jFiles = jo.addArray("files");
                SRJsonNode jLogs = jo.addArray("logs");
                SRJsonNode jMsgs = jo.addArray("messages");

                jo.add("start", start.dateTimeWithDash());
                jo.add("end", end.dateTimeWithDash());

                int filesn = 0;
                // ET_FSTAT is optional. When it is absent, "files" stays an empty array and
                // "filecount" is 0.
                JCoTable fstat = request.function.exportTable("ET_FSTAT");
                if (fstat != null) {
                    filesn = fstat.getNumRows();
                    for (int i = 0; i < filesn; i++) {
                        fstat.setRow(i);
                        SRJsonNode file = new SRJsonNode();
                        file.add("nm", fstat.getString("FILENAME"));
                        file.add("sz", fstat.getLong("LEN"));
                        file.add("in", fstat.getString("INSTNAME"));
                        jFiles.addToArray(file);
                    }
                }
                jo.add("filecount", filesn);

                // top is the last row index to emit. A limit outside 1..999 becomes 999, and top
                // is then capped at ln-1. For example, limit 10 with 50 rows gives indices 10 down
                // to 0; limit 10 with 5 rows gives 4 down to 0; with 0 rows top is -1 and nothing
                // is emitted.
                int top = limit;
                if (top < 1 || top > 999) top = 999;
                int ln = log.getNumRows();
                if (top >= ln - 1) top = ln - 1;
                int i = top;
                // Walks backwards, so rows come out in the reverse of their order in ET_LOG.
                for (; i >= 0; i--) {
                    log.setRow(i);
                    SRJsonNode jLog = new SRJsonNode();
                    // ind is the 1-based row position in ET_LOG, so the first emitted entry has
                    // the highest value.
                    jLog.add("ind", i + 1);
                    jLog.add("sid", log.getString("SID"));
                    jLog.add("ins", log.getString("INSTANCE"));
                    jLog.add("dtm", log.getString("SAL_DATE") + " " + log.getString("SAL_TIME"));
                    jLog.add("ar", log.getString("AREA"));
                    jLog.add("id", log.getString("MSG"));
                    jLog.add("usr", log.getString("SLGUSER"));
                    jLog.add("sc", log.getString("TXSUBCLSID"));
                    jLog.add("svn", log.getInt("SEVERITY"));
                    jLog.add("svt", log.getString("TXSEVERITY"));
                    jLog.add("txt", log.getString("SAL_DATA"));
                    jLog.add("cli", log.getString("SLGMAND"));
                    jLog.add("prg", log.getString("SLGREPNA"));
                    jLog.add("tc", log.getString("SLGTC"));
                    jLog.add("sub", log.getString("SUBID"));
                    jLog.add("trm", log.getString("SLGLTRM2"));
                    jLog.add("fn", log.getString("FILE_NO"));
                    jLog.add("tst", log.getString("TASKTYPE"));
                    jLog.add("tsn", log.getString("TASKNO"));
                    // The four parameter columns are joined with single spaces, so empty
                    // parameters still leave separators behind.
                    jLog.add("prm", log.getString("PARAM1") + " " + log.getString("PARAM2") + " " + log.getString("PARAM3") + " " + log.getString("PARAMX"));
                    jLog.add("src", log.getString("SRC"));
                    jLogs.addToArray(jLog);
                }

                // Return messages from the function module, such as errors or warnings, are passed
                // through as type/text pairs. The key is omitted from the loop entirely when
                // ET_RETURN is absent, but the "messages" array always exists.
                JCoTable messages = request.function.exportTable("ET_RETURN");
                if (messages != null) {
                    int messagesn = messages.getNumRows();
                    for (int j = 0; j < messagesn; j++) {
                        messages.setRow(j);
                        SRJsonNode msg = new SRJsonNode();
                        msg.add("typ", messages.getString("TYPE"));
                        msg.add("msg", messages.getString("MESSAGE"));
                        jMsgs.addToArray(msg);
                    }
                }
                return request.sendHttpResponse(jo.toString());
            }
        });

        // The interval goes in as separate dashed dates and colon-separated times for both ends.
        req.param("IS_INTERVAL.DAT_FROM", start.dateWithDash());
        req.param("IS_INTERVAL.DAT_TO", end.dateWithDash());
        req.param("IS_INTERVAL.TIM_FROM", start.timeWithColon());
        req.param("IS_INTERVAL.TIM_TO", end.timeWithColon());

        RFCImportTableParameters array = new RFCImportTableParameters("IT_R_USER");
        // Builds a range row with sign E and option EQ on the connection's own RFC user. Under the
        // usual SAP range-table convention, this excludes entries logged by that user.
        array.add(new RFCParameter("IT_R_USER", "E", "EQ", connection.rfcUser()));
        req.importTableParameters(array);

        // Queued on the connection; the listener above is what answers the client.
        connection.addRequest(req);
        return JsonUtils.error("Error occured while calling rfc:RSAU_API_GET_LOG_DATA");
    }

    /**
     * Older reader: each SYSLOG_IN_TABLE row carries a raw CENTDATA record, which SAPAuditLog
     * parses into fields. It emits the same JSON keys as the newer reader, but has no "messages"
     * array.
     */
    private String rfcLogsOld(SAPRFCController connection) {
        int limit = Web.getParameterInteger(api.request, "limit");
        SAPTime now = new SAPTime();
        SAPTime start = now.clone().minusMinutes(6);
        SAPTime end = now.clone().minusMinutes(5);

        RFCRequest req = new RFCRequest(SAPRFCFunctions.RSAU_READ_FILE, api, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest request) {
                if (request.error) return request.sendHttpResponse(JsonUtils.error("RFCE:" + request.errorText + " " + request.debug));
                // This path reads tables through table(), not exportTable(), in contrast to the
                // newer function.
                JCoTable log = request.function.table("SYSLOG_IN_TABLE");
                if (log == null)
                    return request.sendHttpResponse(JsonUtils.error("Cannot read table RSAU_READ_FILE.SYSLOG_IN_TABLE from RFC"));

                SRJson jo = new SRJson();
                SRJsonNode jFiles = jo.addArray("files");
                SRJsonNode jLogs = jo.addArray("logs");

                jo.add("start", start.dateTimeWithDash());
                jo.add("end", end.dateTimeWithDash());

                int filesn = 0;
                JCoTable fstat = request.function.table("AUDIT_FILE_STAT");
                if (fstat != null) {
                    filesn = fstat.getNumRows();
                    for (int i = 0; i < filesn; i++) {
                        fstat.setRow(i);
                        SRJsonNode file = new SRJsonNode();
                        file.add("nm", fstat.getString("FILENAME"));
                        // File size comes from MAXSIZE here, where the newer reader uses LEN, but
                        // both are emitted under "sz".
                        file.add("sz", fstat.getLong("MAXSIZE"));
                        file.add("in", fstat.getString("INSTNAME"));
                        jFiles.addToArray(file);
                    }
                }
                jo.add("filecount", filesn);

                int top = limit;
                if (top < 1 || top > 999) top = 999;
                int ln = log.getNumRows();
                if (top >= ln - 1) top = ln - 1;
                int i = top;
                // Unlike the newer reader, ind is a running counter, so the first emitted entry is
                // 1 and the numbers increase as rows go backwards.
                int lgNum = 1;
                for (; i >= 0; i--) {
                    log.setRow(i);
                    SRJsonNode jLog = new SRJsonNode();
                    String centData = log.getString("CENTDATA");
                    SAPAuditLog auditLog = new SAPAuditLog(centData);
                    jLog.add("ind", lgNum++);
                    jLog.add("ins", auditLog.instance);
                    jLog.add("dtm", auditLog.date);
                    jLog.add("ar", log.getString("AREA"));
                    jLog.add("id", auditLog.messageID);
                    jLog.add("usr", auditLog.user);
                    jLog.add("sc", auditLog.subClass);
                    jLog.add("svn", auditLog.severity);
                    jLog.add("svt", auditLog.severityText);
                    // txt and tsn are always empty on this path. They remain so that every entry
                    // has the same key set as the newer reader's output.
                    jLog.add("txt", "");
                    jLog.add("cli", auditLog.client);
                    jLog.add("prg", auditLog.program);
                    jLog.add("tc", auditLog.transaction);
                    // sub and sc both receive the parsed subclass value.
                    jLog.add("sub", auditLog.subClass);
                    jLog.add("trm", auditLog.terminal);
                    jLog.add("fn", log.getString("FILE_NO"));
                    jLog.add("tst", log.getString("SLGTTYP"));
                    jLog.add("tsn", "");
                    jLog.add("prm", auditLog.parameters);
                    jLog.add("src", log.getString("SENDER_ID"));

                    jLogs.addToArray(jLog);
                }

                return request.sendHttpResponse(jo.toString());
            }
        });
        // Here the selection takes the full dateTime values, not split date and time strings.
        req.param("SELECTION.STARTDATE", start.dateTime);
        req.param("SELECTION.STOP_DATE", end.dateTime);
        req.param("SELECTION_AUDIT.SUBCLASID", 255);

        connection.addRequest(req);
        return JsonUtils.error("Error occured while calling rfc:RSAU_API_GET_LOG_DATA");
    }

    /**
     * Reports which of the two audit-log RFC functions the connected system exposes. An
     * explanatory error text is set only when neither is available, and it stays empty otherwise.
     */
    private String info() {
        int sid = Web.getParameterInteger(api.request, "sid");
        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController connection = system.getConnectedRFC();
        if (connection == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");

        boolean newFunction = false;
        boolean oldFunction = false;
        if (connection.connector().functionAvailable(SAPRFCFunctions.RSAU_API_GET_LOG_DATA)) newFunction = true;
        if (connection.connector().functionAvailable(SAPRFCFunctions.RSAU_READ_FILE)) oldFunction = true;
        String error = "";
        if (!newFunction && !oldFunction) error = "No function available to read audit logs via RFC connection. Make sure RSAU_API_GET_LOG_DATA or RSAU_READ_FILE function module is available and remote enabled.";

        SRJson jo = new SRJson();
        jo.add("new", newFunction);
        jo.add("old", oldFunction);
        jo.add("functionerror", error);
        return jo.toString();
    }

    /**
     * Lists a system's active alert rules, newest first. Rows with a non-zero "removed" value are
     * left out.
     */
    private String alertRules() {
        int sid = Web.getParameterInteger(api.request, "sid");
        String query = "select * from sap_audit_alert_rules where sid=? and removed=0 order by created desc";
        GenericTable rules = api.db.getData(query, sid);
        return rules.toJSON("rules").toString();
    }

    /**
     * Soft delete: the rule's "removed" column is set to the current epoch milliseconds, which is
     * non-zero, so the rule drops out of the listing. A connected RFC controller is required
     * because its rule cache is reloaded afterwards.
     */
    private String removeAlertRule() {
        int id = Web.getParameterInteger(api.request, "arid");
        int sid = Web.getParameterInteger(api.request, "sid");
        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController connection = system.getConnectedRFC();
        if (connection == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");

        long time = System.currentTimeMillis();
        QueryResult qr = api.db.executeBlocked("update sap_audit_alert_rules set removed=? where id=?", time, id);
        // The reload runs before the update result is checked, so it happens even when the update
        // failed; the error is then reported to the caller.
        connection.audit().reloadRules();

        if (qr.error) return JsonUtils.error(qr.errorMessage);
        return JsonUtils.success();
    }

    /**
     * Creates an alert rule bound to the system and to the instance behind its currently connected
     * RFC controller. The match fields come in include/exclude pairs and are upper-cased like the
     * log filters.
     */
    private String addAlertRule() {
        int sid = Web.getParameterInteger(api.request, "sid");
        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");
        SAPRFCController connection = system.getConnectedRFC();
        if (connection == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");
        Instance instance = connection.instance();

        SAPAuditAlertRule ar = new SAPAuditAlertRule();
        ar.description = Web.getParameterString(api.request, "description");
        // The description is checked on its own before anything else is filled in; the overall
        // emptiness check on the rule comes only after all fields are set.
        if (ar.description.isEmpty()) return JsonUtils.error("Description can not be empty !");
        ar.userName = Web.getParameterString(api.request, "user").toUpperCase();
        ar.userNameEx = Web.getParameterString(api.request, "userex").toUpperCase();
        ar.mid = Web.getParameterString(api.request, "mid").toUpperCase();
        ar.midEx = Web.getParameterString(api.request, "midex").toUpperCase();
        ar.transaction = Web.getParameterString(api.request, "transaction").toUpperCase();
        ar.transactionEx = Web.getParameterString(api.request, "transactionex").toUpperCase();
        ar.program = Web.getParameterString(api.request, "program").toUpperCase();
        ar.programEx = Web.getParameterString(api.request, "programex").toUpperCase();
        // Unlike the string fields, the alert type is read as a byte and is not upper-cased.
        ar.alertType = Web.getParameterByte(api.request, "alerttype");
        ar.sid = system.id;
        ar.iid = instance.id;
        ar.hid = instance.hostID();
        ar.scode = system.getCode();
        // Host id, system code, instance number and system name are copied onto the rule along
        // with the numeric ids.
        ar.inr = instance.nr;
        ar.sname = system.name;
        if(ar.isEmpty()) return JsonUtils.error("Please provide an input");
        QueryResult qr = ar.save(api.db);
        // As with removal, the reload runs before the save error is examined.
        connection.audit().reloadRules();
        if (qr.error) return JsonUtils.error("Cannot add SAP audit alert rule to database:" + qr.errorMessage);
        return JsonUtils.success();
    }

    /**
     * Lists audit tracker entries for one system between two minute-resolution bounds, newest
     * minute first.
     */
    private String trackerRecords() {
        int sid = Web.getParameterInteger(api.request, "sid");
        // Used as given; unlike the stored-log query, this limit has no range clamp before it is
        // appended to the SQL.
        int limit = Web.getParameterInteger(api.request, "limit");
        String starttime = Web.getParameterString(api.request, "starttime");
        String endtime = Web.getParameterString(api.request, "endtime");

        SAPTime st = new SAPTime(starttime);
        SAPTime et = new SAPTime(endtime);
        String query = "select sid,hid,iid,minute,logcount,status,retry,source,date,time,updated,error,function,duration from srsap_audit_tracker where (minute>=? and minute<=?) and sid=? order by minute desc limit " + limit;
        // Both bounds are converted with dateTimeMinuteLong, so the comparison is on whole minutes
        // and seconds in the input do not matter.
        GenericTable logs = api.manager.dbSAPAudit.getData(query, st.dateTimeMinuteLong(), et.dateTimeMinuteLong(), sid);

        SRJson jo = logs.toJSON("logs");
        jo.add("count", logs.size());
        // Echoes the computed minute bounds so the client can see how its start and end times were
        // interpreted.
        jo.add("startminute", st.dateTimeMinuteLong());
        jo.add("endminute", et.dateTimeMinuteLong());
        logs = null;
        return jo.toString();
    }
}
