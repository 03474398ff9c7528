/*
 * Developer-only API: get() refuses every operation unless Data.test is set, then dispatches on
 * "op". Two operations act on the RFC controller of one fixed system id. Two others walk all
 * instances, skip those whose RFC controller is not connected, and return status snapshots as JSON
 * arrays. thresholdStatus compares the local default alert-threshold count with the count the
 * remote API reports.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.audit.SAPAuditReaderStatus;
import com.beldelia.server.system.SAPSystem;

/**
 * API operations for developer testing.
 * Enabled only when {@link Data#test} is true.
 */
public class SAPIDebug {

    private RequestContainer api;

    public SAPIDebug(RequestContainer api) {
        this.api = api;
    }

    public String get() {
        // The test-mode check runs before the switch, so outside test mode even a missing or
        // unknown op gets the "Not in test mode" error.
        if(!Data.test) return JsonUtils.error("Not in test mode");
        switch(api.request.getParameter("op")) {
            case "long-rfc-call"    : return longRFCCall();
            case "info"             : return info();
            case "auditreaders"     : return auditReaders();
            case "rfccontrollers"   : return rfcControllers();
            case "thresholdstatus"  : return thresholdStatus();
            default                 : return JsonUtils.error("Incorrect Operation");
        }
    }

    /** Activates the RFC bottleneck tester for the given number of {@code seconds}. */
    private String longRFCCall() {
        // The system id is fixed in code; if that system is not registered, the error message
        // names the id.
        int      systemid   = 26;
        // The value goes to activate() unchecked; this method applies no range or sign check.
        long     seconds    = Web.getParameterLong(api.request, "seconds");
        SAPSystem system    = api.manager.systems.get(systemid);
        if(system==null) return JsonUtils.error("Incorrect systemid:"+systemid);
        SAPRFCController rfc = system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection");
        rfc.bottleneckTester().activate(seconds);
        return JsonUtils.success();
    }

    /** Bottleneck tester state of the test system's connected RFC controller. */
    private String info() {
        // Uses the same fixed system id as longRFCCall, so it reports the tester that longRFCCall
        // activates.
        int      systemid   = 26;
        SAPSystem system    = api.manager.systems.get(systemid);
        if(system==null) return JsonUtils.error("Incorrect systemid:"+systemid);
        SAPRFCController rfc = system.getConnectedRFC();
        if(rfc==null) return JsonUtils.error("There is no RFC connection");
        SRJson json = new SRJson();
        json.add("bottlenecktester.active", rfc.bottleneckTester().active());
        json.add("bottlenecktester.seconds", rfc.bottleneckTester().seconds());
        return json.toString();
    }

    /** Status of the audit reader and the audit archiver of every connected instance. */
    private String auditReaders() {
        SRJson json = new SRJson();
        SRJsonNode readers = json.addArray("readers");
        // Instances whose controller is not connected are left out entirely, so the array can be
        // empty; the loop calls connected() on rfcController() without a null check.
        for(Instance instance : api.manager.instances.all().values()) {
            SAPRFCController rfc = instance.rfcController();
            if(!rfc.connected()) continue;
            SAPAuditReaderStatus s = rfc.audit().status();
            SRJsonNode node = new SRJsonNode();
            node.add("scode",           instance.system().getCode());
            node.add("nr",              instance.nr);
            node.add("lastrecordcount", s.lastRecordCount);
            node.add("maxrecordcount",  s.maxRecordCount);
            node.add("log",             s.log);
            node.add("error",           s.error);
            node.add("lastreadtime",    s.lastReadTime);
            node.add("lastruntime",     s.lastRunTime);
            node.add("readerlog",       s.readerLog);
            node.add("readererror",     s.readerError);
            node.add("currentchecktime",s.currentCheckTime);
            node.add("function",        s.function);
            node.add("callstarted",     s.callStarted);
            node.add("callended",       s.callEnded);
            // archiver status uses the same keys with an "a_" prefix
            SAPAuditReaderStatus a = rfc.auditArchiver().status();
            node.add("a_lastrecordcount", a.lastRecordCount);
            node.add("a_maxrecordcount",  a.maxRecordCount);
            node.add("a_log",             a.log);
            node.add("a_error",           a.error);
            node.add("a_lastreadtime",    a.lastReadTime);
            node.add("a_lastruntime",     a.lastRunTime);
            node.add("a_readerlog",       a.readerLog);
            node.add("a_readererror",     a.readerError);
            node.add("a_currentchecktime",a.currentCheckTime);
            node.add("a_function",        a.function);
            node.add("a_callstarted",     a.callStarted);
            node.add("a_callended",       a.callEnded);
            readers.addToArray(node);
        }
        return json.toString();
    }

    /** Status snapshot for every connected RFC controller (one per instance). */
    private String rfcControllers() {
        SRJson json = new SRJson();
        SRJsonNode nodes = json.addArray("controllers");
        // now is taken once before the loop, so every lastrunsince is measured against the same
        // instant. For example, now=10000 and lastRunTime=7000 give 3000; a lastRunTime of 0 gives
        // now itself.
        long now = System.currentTimeMillis();
        for(Instance instance : api.manager.instances.all().values()) {
            SAPRFCController rfc = instance.rfcController();
            if(!rfc.connected()) continue;
            SRJsonNode node = new SRJsonNode();
            node.add("scode",        instance.system().getCode());
            node.add("nr",           instance.nr);
            node.add("log",          rfc.lastLog);
            node.add("error",        rfc.lastError);
            node.add("lastruntime",  rfc.lastRunTime);
            node.add("lastrunsince", (now - rfc.lastRunTime));
            node.add("requests",     rfc.requestSize());
            nodes.addToArray(node);
        }
        return json.toString();
    }

    /**
     * Fetches the alert threshold defaults from {@link Data#apiURL} and returns
     * the local default count alongside the fetched count for comparison.
     */
    private String thresholdStatus() {
        String url  = Data.apiURL+"?op=alert-threshold-defaults";
        String body = Utils.textFromURL(url);
        try {
            JsonNode root = new ObjectMapper().readTree(body);
            // If "success" is missing, root.get returns null and the call throws
            // NullPointerException. That exception, like any other, is caught below and returned
            // as a parse error.
            if(!root.get("success").asBoolean()) return JsonUtils.error("api returned error");
            JsonNode rows = root.get("rows");
            // A missing or non-array "rows" counts as 0; a 12-element array counts as 12.
            int cloudCount = (rows!=null && rows.isArray()) ? rows.size() : 0;
            SRJson json = new SRJson();
            json.add("localcount", AlertSettings.defaultCount());
            json.add("cloudcount", cloudCount);
            return json.toString();
        } catch(Exception e) {
            return JsonUtils.error("Parse error - "+Utils.exception(e));
        }
    }
}
