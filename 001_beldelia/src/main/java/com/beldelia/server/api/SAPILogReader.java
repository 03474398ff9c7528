/*
 * Serves log and trace views of SAP instances through the REST API: get() reads the "op"
 * parameter, and every handler resolves "instanceID" through api.manager.instances, returning an
 * error when it is unknown. list, errors and fatals work from results already held by the
 * instance's logReader. readTrace, readLog and analyseLogFiles each make a live SAPWSClient call
 * (ReadDeveloperTrace, ReadLogFile, AnalyseLogFiles) and build their reply on that client's json
 * object. Text replies are HTML-escaped, joined with "<br/>" and cut off once they pass 20,000
 * characters. The static files map, which links short trace-type codes to file names, is shared by
 * all instances and filled by the first constructor call.
 */
package com.beldelia.server.api;

import com.beldelia.common.sapcontrol.AnalyseLogFilesResponse;
import com.beldelia.common.sapcontrol.ReadDeveloperTraceResponse;
import com.beldelia.common.sapcontrol.ReadLogFileResponse;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRParameters;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.logs.SRLog;
import com.beldelia.server.logs.SRLogFile;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;
import com.beldelia.server.sap.Instance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Reading SAP logs and traces
 */
public class SAPILogReader {

    private RequestContainer api;
    /**
     * Static, so every SAPILogReader shares one map; it maps two-letter trace types to developer
     * trace file names.
     */
    public static HashMap<String, String> files = new HashMap<>();

    public SAPILogReader(RequestContainer api) {
        // The map is filled only while it is empty, so later constructors reuse the entries put in
        // by the first one.
        if (files.isEmpty()) {
            files.put("IC", "dev_icm");
            files.put("DP", "dev_disp");
            files.put("RD", "dev_rd");
            files.put("EN", "dev_enqsrv");
            files.put("MS", "dev_ms");
        }
        this.api = api;
    }

    /**
     * main module method for REST API
     */
    public String get() {
        // Unknown or missing operations drop out of the switch to the shared error return below.
        switch (Web.getParameterString(api.request, "op")) {
            case "readtrace":
                return readTrace();
            case "list":
                return list();
            case "readlog":
                return readLog();
            case "errors":
                return errors();
            case "fatals":
                return fatals();
            case "analyselogfiles":
                return analyseLogFiles();
        }
        return JsonUtils.error("Incorrect parameter");
    }

    /**
     * Resolves a trace type to a file name, for example "DP" to "dev_disp"; any type not in the
     * map is passed through Utils.toInt and appended to "dev_w".
     */
    private String getFileName(String type) {
        String file = files.getOrDefault(type, "");
        if (file.isEmpty()) {
            file = "dev_w" + Utils.toInt(type);
        }
        return file;
    }

    private String errors() {
        String name = Web.getParameterString(api.request, "file");
        int instanceID = Web.getParameterInteger(api.request, "instanceID");
        Instance instance = api.manager.instances.get(instanceID);
        if (instance == null) {
            return JsonUtils.error("Incorrect parameter");
        }
        SRJson json = new SRJson();
        // Looks up a file the logReader has already read and classified, so no SAP call is made
        // here; an unknown name yields an error that names the file.
        SRLogFile log = instance.logReader.getLog(name);
        if (log == null) {
            return JsonUtils.error("No such log file:" + name);
        }
        StringBuilder sb = new StringBuilder();
        // Each entry is escaped before "<br/>" is added. The length check comes after the append,
        // so the text can run past 20,000 by one entry, and no more entries are added after that.
        for (SRLog e : log.errors) {
            sb.append(escapeHtml(e.text) + "<br/>");
            if (sb.length() > 20_000) {
                break;
            }
        }
        // An empty list still gives a visible reply, the word "Empty", rather than an empty
        // string.
        if (sb.length() < 1) {
            sb.append("Empty");
        }
        json.add("text", sb.toString());
        return json.toString();
    }

    /**
     * Same flow as errors(), but it reads the log's fatals list instead.
     */
    private String fatals() {
        String name = Web.getParameterString(api.request, "file");
        int instanceID = Web.getParameterInteger(api.request, "instanceID");
        Instance instance = api.manager.instances.get(instanceID);
        if (instance == null) {
            return JsonUtils.error("Incorrect parameter");
        }
        SRJson json = new SRJson();
        SRLogFile log = instance.logReader.getLog(name);
        if (log == null) {
            return JsonUtils.error("No such log file:" + name);
        }
        StringBuilder sb = new StringBuilder();
        for (SRLog e : log.fatals) {
            sb.append(escapeHtml(e.text) + "<br/>");
            if (sb.length() > 20_000) {
                break;
            }
        }
        if (sb.length() < 1) {
            sb.append("Empty");
        }
        json.add("text", sb.toString());
        return json.toString();
    }

    /**
     * returns a trace request
     */
    public String readTrace() {
        String filename = Web.getParameterString(api.request, "file");
        String tracetype = Web.getParameterString(api.request, "type");
        boolean errors = Web.getParameterBoolean(api.request, "errors");
        // An explicit "file" parameter wins; only when it is empty is the name derived from the
        // "type" code through getFileName.
        if (filename.isEmpty()) {
            filename = getFileName(tracetype);
        }
        int instanceID = Web.getParameterInteger(api.request, "instanceID");
        Instance instance = api.manager.instances.get(instanceID);
        if (instance == null) {
            return JsonUtils.error("Incorrect parameter");
        }

        SAPWSClient web = new SAPWSClient(instance);

        SRParameters params = new SRParameters(
                "filename", filename,
                "size", "0"
        );
        SAPWSRequest r = web.request("ReadDeveloperTrace", ReadDeveloperTraceResponse.class, params);
        if (r.error) {
            return SRJson.error(r.errorMessage).toString();
        }
        ReadDeveloperTraceResponse response = (ReadDeveloperTraceResponse) r.object;
        // The reply is added to the client's own json object rather than a new SRJson.
        SRJson json = web.json;
        json.add("name", response.getName());
        List<String> lines = response.getLines().getItem();
        // With "errors" set, only lines containing "ERROR" or "WARNING" are kept, and the red span
        // marking below is skipped because every kept line is already a problem line.
        if (errors) {
            lines = getErrors(lines);
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // Escaping runs before the span is wrapped around the line, so the markup added here
            // survives while any markup in the trace text is shown as literal text.
            line = escapeHtml(line);
            if (!errors && line.contains("ERROR")) {
                line = "<span class='error'>" + line + "</span>";
            }
            sb.append(line + "<br/>");
            if (sb.length() > 20_000) {
                break;
            }
        }
        if (sb.length() < 1) {
            sb.append("Empty");
        }
        json.add("text", sb.toString());
        return json.toString();
    }

    /**
     * Keeps lines in their original order; a line containing both markers is added only once.
     */
    private List<String> getErrors(List<String> lines) {
        List<String> list = new ArrayList<>();
        for (String line : lines) {
            if (!line.contains("ERROR") && !line.contains("WARNING")) {
                continue;
            }
            list.add(line);
        }
        return list;
    }

    /**
     * "&" must be replaced first, otherwise the "&" in the entities added later would be escaped a
     * second time.
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * returns log file request
     */
    public String readLog() {
        String filename = Web.getParameterString(api.request, "file");
        int instanceID = Web.getParameterInteger(api.request, "instanceID");
        // A missing or non-positive "start" leaves the state cookie at "EOF"; a positive value
        // such as 512 is sent as "512" so reading resumes from there.
        int paramstart = Web.getParameterInteger(api.request, "start");
        String start = "EOF";
        if (paramstart > 0) {
            start = String.valueOf(paramstart);
        }
        Instance instance = api.manager.instances.get(instanceID);
        if (instance == null) {
            return JsonUtils.error("Incorrect parameter");
        }

        SAPWSClient web = new SAPWSClient(instance);
        String maxEntries = "-100"; // read last N lines
        SRParameters params = new SRParameters(
                "filename", filename,
                "maxentries", maxEntries,
                "statecookie", start
        );

        SAPWSRequest r = web.request("ReadLogFile", ReadLogFileResponse.class, params);
        if (r.error) {
            return SRJson.error(r.errorMessage).toString();
        }
        ReadLogFileResponse response = (ReadLogFileResponse) r.object;
        SRJson json = web.json;
        // The start and end cookies are returned, so the client can send one back as "start" on a
        // later request.
        json.add("format", response.getFormat());
        json.add("startcookie", response.getStartcookie());
        json.add("endcookie", response.getEndcookie());
        json.add("maxentries", maxEntries);

        List<String> list = response.getFields().getItem();
        StringBuilder sb = new StringBuilder();
        // newest entries first
        for (int i = list.size() - 1; i >= 0; i--) {
            // Entries containing "ERROR" are wrapped in an error span. Unlike readTrace, an empty
            // result stays an empty string instead of "Empty".
            String line = escapeHtml(list.get(i));
            if (line.contains("ERROR")) {
                line = "<span class='error'>" + line + "</span>";
            }
            sb.append(line + "<br/>");
            if (sb.length() > 20_000) {
                break;
            }
        }
        json.add("text", sb.toString());
        return json.toString();
    }

    private String list() {
        int instanceID = Web.getParameterInteger(api.request, "instanceID");
        Instance instance = api.manager.instances.get(instanceID);
        if (instance == null) {
            return JsonUtils.error("Incorrect parameter");
        }

        SRJson json = new SRJson();
        json.add("nr", instance.nr);
        json.add("sid", instance.SID);
        json.add("ip", instance.ip());
        json.add("port", instance.port);
        // Both arrays are added to the JSON before the files are fetched, so they exist even when
        // the reply is built with no entries.
        SRJsonNode tracesFilesArray = json.addArray("traces");
        SRJsonNode logsArray = json.addArray("logs");

        ArrayList<SRLogFile> traces = instance.logReader.getTraceFiles();
        // When the reader finds no trace files, the whole reply becomes the reader's error message
        // and the log files are never fetched.
        if (traces.size() < 1) {
            return JsonUtils.error(instance.logReader.error);
        }
        ArrayList<SRLogFile> logs = instance.logReader.getLogFiles();

        int i = 0;
        for (SRLogFile trace : traces) {
            SRJsonNode child = new SRJsonNode();
            int err = trace.errors.size();
            int warn = trace.warnings.size();
            int fat = trace.fatals.size();
            // Status reflects only errors and warnings, and fatals do not raise it. For example,
            // readStatus 1 with 0 errors and 4 warnings gives 2, any error gives 3, a clean read
            // gives 1, and any readStatus other than 1 leaves it at 0.
            byte errorStatus = 0;
            if (trace.readStatus == 1) {
                if (err > 0) {
                    errorStatus = 3;
                } else if (warn > 0) {
                    errorStatus = 2;
                } else {
                    errorStatus = 1;
                }
            }

            // The index counts from 0 in the reader's order, and the log loop restarts it, so a
            // trace and a log can share an index.
            child.add("index", i++);
            child.add("name", trace.name);
            child.add("size", trace.size);
            child.add("mod", trace.modificationTime());
            child.add("read", trace.lastReadTime);
            child.add("readstatus", trace.readStatus);
            child.add("errors", err);
            child.add("warnings", warn);
            child.add("fatals", fat);
            child.add("errorstatus", errorStatus);
            child.add("readerror", trace.readError);
            // Sent as the string "old" or an empty string rather than a number.
            child.add("old", trace.old == 1 ? "old" : "");
            tracesFilesArray.addToArray(child);
        }
        i = 0;
        for (SRLogFile log : logs) {
            SRJsonNode child = new SRJsonNode();
            int err = log.errors.size();
            int warn = log.warnings.size();
            int fat = log.fatals.size();
            byte errorStatus = 0;
            if (log.readStatus == 1) {
                if (err > 0) {
                    errorStatus = 3;
                } else if (warn > 0) {
                    errorStatus = 2;
                } else {
                    errorStatus = 1;
                }
            }

            child.add("index", i++);
            child.add("name", log.name);
            child.add("size", log.size);
            child.add("mod", log.modificationTime());
            // Log entries carry two fields that traces do not: the modification time in
            // milliseconds and the bytes read so far, taken from the state cookie.
            child.add("modms", log.modTimeMS);
            child.add("read", log.lastReadTime);
            child.add("bytesread", log.stateCookieLong());
            child.add("readstatus", log.readStatus);
            child.add("errors", err);
            child.add("warnings", warn);
            child.add("fatals", fat);
            child.add("errorstatus", errorStatus);
            child.add("readerror", log.readError);
            child.add("old", log.old == 1 ? "old" : "");
            logsArray.addToArray(child);
        }
        return json.toString();
    }

    private String analyseLogFiles() {
        int instanceID = Web.getParameterInteger(api.request, "instanceID");
        Instance instance = api.manager.instances.get(instanceID);
        if (instance == null) {
            return JsonUtils.error("Instance is not found");
        }
        // The query window runs from exactly ten days before now up to now, both formatted as
        // "yyyy MM dd HH:mm:ss" in the server's default time zone.
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.DATE, -10);
        Date datePast = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
        String starttime = sdf.format(datePast);
        String endtime = sdf.format(now);
        String severityLevel = "2";
        String maxEntries = "0";

        SAPWSClient web = new SAPWSClient(instance);
        SRParameters params = new SRParameters(
                "starttime", starttime,
                "endtime", endtime,
                "severityLevel", "",
                "maxentries", maxEntries
        );

        SAPWSRequest r = web.request("AnalyseLogFiles", AnalyseLogFilesResponse.class, params);
        if (r.error) {
            return SRJson.error(r.errorMessage).toString();
        }
        AnalyseLogFilesResponse response = (AnalyseLogFilesResponse) r.object;
        SRJson json = web.json;
        json.add("starttime", starttime);
        json.add("endtime", endtime);
        json.add("severityLevel", severityLevel);
        json.add("maxentries", maxEntries);
        json.add("format", response.getFormat());
        SRJsonNode linesNode = json.addArray("lines");

        List<String> list = response.getFields().getItem();
        // Each returned line gets a sequential id starting at 0, in the order the service returned
        // them.
        int id = 0;
        for (String str : list) {
            SRJsonNode o = new SRJsonNode();
            o.add("line", str);
            o.add("id", id++);
            linesNode.addToArray(o);
        }

        return json.toString();
    }
}
