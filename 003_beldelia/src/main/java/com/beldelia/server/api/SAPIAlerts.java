/*
 * Serves the alerts web API: get reads the "op" request parameter and hands off to one handler,
 * and each handler returns a JSON string built with SRJson or JsonUtils.error. Some handlers read
 * the in-memory alert map held by api.manager.alerts, while others query the alerts table with
 * SQL. Every per-alert path checks the caller's rights with user.groupAllowed against the alert's
 * group IDs. The write operations (remove, ignore, clear, clear-ignoreds) first require
 * UserRights.ALERTS, and AI analysis requires UserRights.ADD and a POST request. The user is read
 * once in the constructor and shared by all handlers of the instance.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRAlertCount;
import com.beldelia.common.host.SRAlertGroup;
import com.beldelia.common.host.SRAlertInfo;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.ai.AIException;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class SAPIAlerts {
    /**
     * Request container supplying request parameters, the manager, databases and the current user;
     * every handler reads from it.
     */
    private RequestContainer api;
    /**
     * Captured once from api.getUser(); all group-rights checks below run against this value, and
     * only details() tests it for null.
     */
    private User user;

    public SAPIAlerts(RequestContainer api) {
        this.api = api;
        this.user = api.getUser();
    }

    /**
     * Dispatch on "op"; "alerts" and "ignoreds" share list(), which picks its source from the same
     * op string, and any unknown op yields an error JSON instead of an exception.
     */
    public String get() {
        var op = Web.getParameterString(api.request, "op");
        return switch (op) {
            case "alerts" -> list(op);
            case "ignoreds" -> list(op);
            case "removeds" -> listRemovedAlerts();
            case "remove" -> remove();
            case "clear" -> clear();
            case "clear-ignoreds" -> clearIgnoreds();
            case "ignore" -> ignore();
            case "summary" -> summary();
            case "details" -> details();
            case "basic" -> basic();
            case "get" -> getBasic();
            case "hostalerts" -> hostAlerts();
            case "report" -> report();
            case "probealerts" -> probeAlerts();
            case "trend" -> trend();
            case "analyse" -> analyse();
            default -> JsonUtils.error("Incorrect operation");
        };
    }

    /**
     * Builds the filtered, sorted in-memory alert list for list("alerts"); a positive sid, hid,
     * inid, dbid or gid narrows the result, while zero or less means no filter, except a negative
     * sid, which selects hosts outside every system.
     */
    private ArrayList<SRAlert> getAlerts() {
        var SID = Web.getParameterInteger(api.request, "sid");
        var HID = Web.getParameterInteger(api.request, "hid");
        var instanceID = Web.getParameterInteger(api.request, "inid");
        var dbID = Web.getParameterInteger(api.request, "dbid");
        var GID = Web.getParameterInteger(api.request, "gid");
        var hideInfo = Web.getParameterBoolean(api.request, "hideinfo");
        var onlyactives = Web.getParameterBoolean(api.request, "onlyactives");
        var result = new ArrayList<SRAlert>();
        var alertList = api.manager.alerts.alerts();
        var hostlist = new ArrayList<Integer>();
        var sidlist = new ArrayList<Integer>();
        // An unknown positive system ID returns an empty list instead of ignoring the filter.
        if (SID > 0) {
            var sys = api.manager.systems.get(SID);
            if (sys == null)
                return result;
            hostlist = sys.hostIDS();
        }
        // without sid, return alerts of systems without sid
        if (SID < 0)
            hostlist = api.manager.systems.defaultSystemHostIDs();
        // A group replaces any host list set from the SID, so when both sid and gid are given the
        // SID check below runs against the group's hosts.
        if (GID > 0) {
            var group = api.manager.groups.get(GID);
            if (group == null)
                return result;
            hostlist = group.hostIDS();
            sidlist = group.SIDs();
        }
        // Writes the resolved filter IDs to the daily "AlertList" log, which helps trace why an
        // alert was or was not listed.
        SRFileLogger.logDaily("AlertList",
                "GID:" + GID + " SID:" + SID + " HID:" + HID + " DBID:" + dbID + " INID:" + instanceID + " SIDs:"
                        + Utils.join(",", sidlist) + " HIDs:" + Utils.join(",", hostlist));
        for (var alertKV : alertList.entrySet()) {
            var alert = alertKV.getValue();
            // Group rights are checked first, so filters below never expose alerts outside the
            // user's groups.
            if (!user.groupAllowed(alert.gids.keySet())) // if user's gid does not contain any alert's gid.
                continue;
            if (onlyactives && !alert.active())
                continue;
            if (HID > 0 && alert.hostID != HID)
                continue;
            if (instanceID > 0 && alert.instanceID != instanceID)
                continue;
            if (dbID > 0 && alert.dbID != dbID)
                continue;
            // if SID was supplied, just return alerts for that SID and
            // alerts of hosts in that SID without any instances (like process alerts)
            if (SID > 0) {
                // Example: with sid=5 covering host 12, an alert with SID 5 passes, an alert on
                // host 12 with SID 0 passes, and an alert on host 12 with SID 7 is dropped.
                if (alert.SID != SID && !(hostlist.contains(alert.hostID) && alert.SID == 0))
                    continue;
            } else if (SID < 0) // return alerts of hosts that are not in any SID
            {
                if (!hostlist.contains(alert.hostID))
                    continue;
            }
            // return alerts for all systems of the group (either from instance or existing
            // hosts)
            if (GID > 0) {
                // Same rule per group: an alert passes if its SID belongs to the group, or if it
                // has no SID and its host belongs to the group.
                if (!sidlist.contains(alert.SID) && !(hostlist.contains(alert.hostID) && alert.SID == 0))
                    continue;
            }
            // Type 1 is the same value report() includes when its "info" flag is set; hideinfo
            // drops these alerts.
            if (hideInfo && alert.type == 1)
                continue;
            result.add(alert);
        }
        // sort result by time and active status
        Collections.sort(result, new Comparator<SRAlert>() {
            @Override
            public int compare(SRAlert a1, SRAlert a2) {
                // Active alerts always come before inactive ones, and within each set the newest
                // lastActivity comes first; e.g. an inactive alert from one second ago still sorts
                // after an active alert from a day ago.
                if (a1.active() && !a2.active())
                    return -1;
                if (a2.active() && !a1.active())
                    return 1;
                return Long.compare(a2.lastActivity, a1.lastActivity);
            }
        });
        return result;
    }

    /**
     * Returns one page of alerts for op "alerts" (filtered by getAlerts) or "ignoreds" (from the
     * manager for this user), with paging fields and an active count.
     */
    private String list(String op) {
        var json = new SRJson();
        long start = Web.getParameterInteger(api.request, "start"); // start index
        long length = Web.getParameterInteger(api.request, "length", Data.displayRows); // number of rows
        var alerts = switch (op) {
            case "alerts" -> getAlerts();
            case "ignoreds" -> api.manager.alerts.ignoreds(user);
            default -> new ArrayList<SRAlert>();
        };
        long rowcount = alerts.size();
        // Clamps the window to the list size; e.g. 30 alerts, start=40, length=25 gives start 0
        // and end 25, while start=20, length=25 gives end 45, which is cut to 30.
        if (start > rowcount)
            start = 0;
        if (length > rowcount)
            length = rowcount;
        var end = start + length;
        if (end > rowcount)
            end = rowcount;
        var jaAlerts = json.addArray("alerts");
        json.add("start", start);
        json.add("end", end);
        json.add("total", rowcount);
        json.add("length", length);
        // i indexes the whole sorted list so rows before start are skipped and the loop stops at
        // end; activecount therefore counts only the active alerts on the returned page.
        var i = -1;
        var now = System.currentTimeMillis();
        var activecount = 0;
        for (var alert : alerts) {
            i++;
            if (i < start)
                continue;
            if (i >= end)
                break;
            var joAlert = new SRJsonNode();
            // Curly braces are stripped from the message text before it is sent.
            var message = alert.message.replaceAll("\\{", "").replaceAll("\\}", "");
            // Seconds since last activity, floored at 1 so a just-updated alert never shows 0.
            var lastActivitySec = (now - alert.lastActivity) / 1000L;
            if (lastActivitySec < 1)
                lastActivitySec = 1;
            // Zero-padding to 20 digits makes string comparison match numeric order, so the
            // "status" value below sorts actives ("A...") before passives ("P...") and by age
            // within each; e.g. 75 seconds gives A followed by 18 zeros and "75".
            var lastActivityPadded = String.format("%020d", lastActivitySec);
            var mailSent = alert.mailSent;
            var smsSent = alert.smsSent;
            var callSent = alert.callSent;
            // A channel that sent nothing and is disabled either on the alert or in its setting is
            // reported as -1, which keeps it apart from 0 (enabled but not yet sent).
            if (mailSent < 1 && (!alert.sendMail || !alert.setting.sendMail))
                mailSent = -1;
            if (smsSent < 1 && (!alert.sendSMS || !alert.setting.sendSMS))
                smsSent = -1;
            if (callSent < 1 && (!alert.sendCall || !alert.setting.sendCall))
                callSent = -1;
            var active = alert.active();
            if (active)
                activecount++;
            joAlert.add("id", alert.id);
            joAlert.add("t", alert.type);
            joAlert.add("m", message);
            joAlert.add("details", alert.details);
            joAlert.add("ct", alert.createTime);
            joAlert.add("et", alert.eventTime);
            joAlert.add("sct", alert.statusChangeTime);
            joAlert.add("la", alert.lastActivity);
            joAlert.add("sid", alert.SID);
            joAlert.add("scode", alert.scode);
            joAlert.add("nr", alert.instanceNr);
            joAlert.add("inid", alert.instanceID);
            joAlert.add("hn", alert.hostName);
            // Tells the client whether the alert's host is still known to the host manager, since
            // alerts keep their host name and IP after that.
            joAlert.add("hex", api.manager.hosts.exist(alert.hostID));
            joAlert.add("hid", alert.hostID);
            joAlert.add("ip", alert.hostIP);
            joAlert.add("port", alert.port);
            joAlert.add("ac", active);
            joAlert.add("status", active ? "A" + lastActivityPadded : "P" + lastActivityPadded);
            joAlert.add("tf", alert.traceFile);
            joAlert.add("mc", alert.mailCreated);
            joAlert.add("hash", alert.hash);
            joAlert.add("sth", alert.status.hash);
            joAlert.add("las", lastActivitySec);
            joAlert.add("ms", mailSent);
            joAlert.add("sms", smsSent);
            joAlert.add("cas", callSent);
            joAlert.add("wap", 100);
            joAlert.add("cd", alert.code);
            joAlert.add("dbid", alert.dbID);
            joAlert.add("gids", alert.gids());
            joAlert.add("info", alert.info);
            joAlert.add("idur", alert.ignoreDuration);
            joAlert.add("irem", alert.ignoreRemaining());
            joAlert.add("per", alert.permanent ? 1 : 0);
            joAlert.add("tmpid", alert.templateID);
            joAlert.add("tmpn", alert.templateName);
            jaAlerts.addToArray(joAlert);
        }
        // add total active alerts
        json.add("activecount", activecount);
        return json.toString();
    }

    /**
     * Pages through removed alerts in the database, excluding hosts the user may not see; the row
     * count uses api.db and the page query uses api.manager.database.
     */
    private String listRemovedAlerts() {
        // collect hosts the user is not allowed to see
        var hosts = api.manager.hosts.all();
        var hostlist = new ArrayList<Integer>();
        // Collects the hosts whose groups the user is NOT allowed, for the "not in" exclusion in
        // both queries.
        for (var kv : hosts.entrySet()) {
            var host = kv.getValue();
            if (!user.groupAllowed(host.gidlist()))
                hostlist.add(host.id);
        }
        var hlist = Utils.join(",", hostlist);
        var sql = "select count(id) from alerts where hostid not in (" + hlist + ") and removed>0";
        // get rowcount
        var rowcount = api.db.getData(sql).getFirstLong();
        long start = Web.getParameterInteger(api.request, "start"); // start index
        long length = Web.getParameterInteger(api.request, "length", Data.displayRows); // number of rows
        // Same clamping as list(); start and the clamped length then become the offset and count
        // of the SQL limit clause.
        if (start > rowcount)
            start = 0;
        if (length > rowcount)
            length = rowcount;
        var end = start + length;
        if (end > rowcount)
            end = rowcount;
        sql = """
                select id,type as t,typename as tn,sid,scode,hostname as hn,hostip as ip,inr as nr,port,message as m,details,status as st,tracefile as tf,createtime as ct,eventtime as et,statuschangetime as sct,mailsent as ms,mailcreated as mc,hash,lastactivity as la,smssent as sms,callsent as cas,removed as rm,removedby as rby, gids \s\
                from alerts where \s\
                hostid not in(%s) and removed!=0 order by lastactivity desc limit %d,%d""".formatted(hlist, start,
                length);
        var data = api.manager.database.getData(sql);
        // A failed query returns a generic error without detail.
        if (data.error)
            return JsonUtils.error("Database error");
        var json = data.toJSON("alerts");
        json.add("start", start);
        json.add("end", end);
        json.add("total", rowcount);
        json.add("length", length);
        return json.toString();
    }

    /**
     * Removes one live alert located by its status hash ("hash" parameter), recording the calling
     * user's name as remover.
     */
    private String remove() {
        if (!api.opAllowed(UserRights.ALERTS))
            return JsonUtils.error("Insufficient user privileges");
        var statusHash = Web.getParameterString(api.request, "hash");
        var alert = api.manager.alerts.get(statusHash);
        if (alert == null)
            return JsonUtils.error("No such alert.");
        // Rights are checked after lookup, so a hash for another group's alert gets a distinct
        // error, not "No such alert".
        if (!user.groupAllowed(alert.gids.keySet()))
            return JsonUtils.error("This alert is not available to your account.");
        var res = api.manager.alerts.remove(alert, api.userName());
        if (res.error)
            return JsonUtils.error(res.message);
        return JsonUtils.success();
    }

    /**
     * Ignores a live alert for a number of days given by "days".
     */
    private String ignore() {
        if (!api.opAllowed(UserRights.ALERTS))
            return JsonUtils.error("Insufficient user privileges");
        var alertID = Web.getParameterLong(api.request, "aid");
        var days = Web.getParameterLong(api.request, "days");
        // Accepts 0 to 9999 days; 9999 days is 863,913,600,000 ms, well within a long.
        if (days < 0 || days > 9999)
            return JsonUtils.error("Incorrect duration value");
        // Days to milliseconds; e.g. days=3 gives 259,200,000 ms.
        var duration = days * 86400000L;
        var alert = api.manager.alerts.get(alertID);
        if (alert == null)
            return JsonUtils.error("No such alert.");
        if (!user.groupAllowed(alert.gids.keySet()))
            return JsonUtils.error("This alert is not available to your account.");
        var res = api.manager.alerts.ignore(alert, duration);
        if (res.error)
            return JsonUtils.error(res.message);
        return JsonUtils.success();
    }

    /**
     * Clears inactive alerts through the manager, passing the user so the manager can limit what
     * is cleared.
     */
    private String clear() {
        if (!api.opAllowed(UserRights.ALERTS))
            return JsonUtils.error("Insufficient user privileges");
        var res = api.manager.alerts.clearInactive(api.getUser());
        if (res.error)
            return JsonUtils.error(res.message);
        return JsonUtils.success();
    }

    /**
     * Clears ignored alerts through the manager for the current user; the result message is
     * returned on failure.
     */
    private String clearIgnoreds() {
        if (!api.opAllowed(UserRights.ALERTS))
            return JsonUtils.error("Insufficient user privileges");
        var res = api.manager.alerts.clearIgnoreds(api.getUser());
        if (res.error)
            return JsonUtils.error(res.message);
        return JsonUtils.success();
    }

    /**
     * Returns three totals straight from the alert manager: removed count, ignored count and
     * active alerts.
     */
    private String summary() {
        var alerts = api.manager.alerts;
        var json = new SRJson();
        json.add("removed", alerts.removedCount());
        json.add("ignored", alerts.ignoreds.size());
        json.add("alerts", alerts.activeAlerts());
        return json.toString();
    }

    /**
     * Returns every column in cols for one alert row read from the database, in the same
     * alerts/columns/rowcount shape as the table JSON used elsewhere.
     */
    private String details() {
        if (user == null)
            return JsonUtils.error("Insufficient user privileges");
        var id = Web.getParameterLong(api.request, "id");
        if (id <= 0)
            return JsonUtils.error("No such alert");
        var cols = "id,type,code,typename,sid,scode,hostid,hostname,hostip,instanceid,inr,dbid,port,message,details,info,exceptionmessage,stacktrace,status,tracefile,createtime,eventtime,statuschangetime,mailsent,mailcreated,smssent,notified,ignored,hash,lastactivity";
        // gids is fetched only for the rights check; it is not in cols, so it is not echoed back.
        var sql = "SELECT " + cols + ",gids FROM alerts WHERE id=?";
        var data = api.db.getData(sql, id);
        if (data.error)
            return JsonUtils.error(data.errorMessage);
        if (!data.next())
            return JsonUtils.error("No such alert");
        // A blank SRAlert serves only to parse the gids string into alert.gids so the same
        // groupAllowed check as for live alerts can run.
        var alert = new SRAlert(0, null);
        alert.setGIDs(data.getString("gids"));
        if (!user.groupAllowed(alert.gids.keySet()))
            return JsonUtils.error("This alert is not available to your account.");
        var json = new SRJson();
        var joAlert = new SRJsonNode();
        // Each column name doubles as the JSON key, so adding a column to cols is enough to expose
        // it.
        var cArr = cols.split(",");
        for (var cn : cArr) // add all cols to json
            joAlert.add(cn, data.getObject(cn));
        json.addArray("alerts").addToArray(joAlert);
        // The columns array is left empty; rowcount is always 1 here.
        json.addArray("columns");
        json.add("rowcount", 1);
        return json.toString();
    }

    /**
     * Reads message, details and last activity of one alert from the database, so it also works
     * for alerts no longer held in memory.
     */
    private String basic() {
        var id = Web.getParameterInteger(api.request, "id");
        var sql = "select message,details,lastactivity,gids from alerts where id=?";
        var data = api.manager.database.getData(sql, id);
        if (data.error)
            return JsonUtils.error(data.errorMessage);
        if (data.isEmpty())
            return JsonUtils.error("No such alert");
        // Safe to ignore the result of next() because isEmpty() already confirmed a row.
        data.next();
        var stored = new SRAlert(0, null);
        stored.setGIDs(data.getString("gids"));
        if (!user.groupAllowed(stored.gids.keySet()))
            return JsonUtils.error("This alert is not available to your account.");
        var json = new SRJson();
        json.add("id", id);
        json.add("message", data.getString("message"));
        json.add("details", data.getString("details"));
        json.add("lastactivity", data.getLong("lastactivity"));
        return json.toString();
    }

    /**
     * Same kind of summary as basic() but from the in-memory alert, adding info, type, host name
     * and IP.
     */
    private String getBasic() {
        var id = Web.getParameterInteger(api.request, "id");
        var alert = api.manager.alerts.get(id);
        if (alert == null)
            return JsonUtils.error("Cannot find alert");
        if (!user.groupAllowed(alert.gids.keySet()))
            return JsonUtils.error("This alert is not available to your account.");
        var json = new SRJson();
        json.add("id", id);
        json.add("message", alert.message);
        json.add("details", alert.details);
        json.add("info", alert.info);
        json.add("type", alert.type);
        json.add("hn", alert.hostName);
        json.add("ip", alert.hostIP);
        return json.toString();
    }

    // get alerts list between date and time
    private String report() {
        var start = Web.getParameterString(api.request, "start");
        var finish = Web.getParameterString(api.request, "finish");
        // Type 0 is always included; the four flags add types 1 to 4.
        var types = new ArrayList<Byte>();
        types.add((byte) 0); // add unknown
        if (Web.getParameterBoolean(api.request, "info"))
            types.add((byte) 1);
        if (Web.getParameterBoolean(api.request, "warning"))
            types.add((byte) 2);
        if (Web.getParameterBoolean(api.request, "critical"))
            types.add((byte) 3);
        if (Web.getParameterBoolean(api.request, "fatal"))
            types.add((byte) 4);
        // Limits below 50 are raised to 50; no upper cap is applied here.
        var limit = Web.getParameterInteger(api.request, "limit");
        if (limit < 50)
            limit = 50;
        var sql = """
                select id,type as t,typename as tn,sid,scode,hostname as hn,hostip as ip,inr as nr,message as m,info,details as dt,status as st,ignored as ig,createtime as ct,eventtime as et,statuschangetime as sct,lastactivity as la,removed as rm \
                from alerts \
                where la>? and la<? and type in (%s) order by id desc limit %d""".formatted(Utils.join(",", types),
                limit);
        // start and finish are bound as query parameters and compared against the lastactivity
        // column aliased la.
        var data = api.manager.database.getData(sql, start, finish);
        if (data.error)
            return JsonUtils.error("Database error");
        var json = data.toJSON("alerts");
        json.add("start", start);
        json.add("finish", finish);
        return json.toString();
    }

    /**
     * Counts removed alerts on hosts the user may see, using the same host exclusion as
     * listRemovedAlerts; hostAlerts uses it for the summary.
     */
    private long removedTotal() {
        var hosts = api.manager.hosts.all();
        var hostlist = new ArrayList<Integer>();
        for (var kv : hosts.entrySet()) {
            var host = kv.getValue();
            if (!user.groupAllowed(host.gidlist()))
                hostlist.add(host.id);
        }
        var sql = "select count(id) from alerts where hostid not in (" + Utils.join(",", hostlist) + ") and removed>0";
        return api.db.getData(sql).getFirstLong();
    }

    /**
     * Builds counts per alert type and a grouping of visible alerts by the alert's group key, plus
     * removed and ignored totals.
     */
    private String hostAlerts() {
        var alerts = api.manager.alerts;
        // Only the exact value 1 limits the result to active alerts.
        var onlyActive = Web.getParameterInteger(api.request, "active") == 1;
        var json = new SRJson();
        var jcount = json.add("summary");
        var jcArr = json.addArray("counts");
        jcount.add("removed", removedTotal());
        jcount.add("ignored", alerts.ignoredTotal(user));
        var alertCount = 0L;
        var alertList = alerts.alerts();
        var ac = new SRAlertCount();
        var groups = new HashMap<String, SRAlertGroup>();
        for (var kv : alertList.entrySet()) {
            var alert = kv.getValue();
            if (!user.groupAllowed(alert.gids.keySet())) // if user's gid does not contain any alert's gid.
                continue;
            if (onlyActive && !alert.active())
                continue;
            ac.increase(alert.type); // increase counter by alert type
            alertCount++;
            // Alerts sharing a groupKey share one SRAlertGroup, created from the first such alert,
            // so the group's name, IP and IDs come from that alert.
            var alertGroup = groups.get(alert.groupKey());
            if (alertGroup == null) {
                alertGroup = new SRAlertGroup(alert); // create new group for alert
                groups.put(alert.groupKey(), alertGroup);
            }
            var alertInfo = new SRAlertInfo(alert.id, alert.type, alert.code);
            // The group code comes from the alert's setting, not from the alert itself.
            alertInfo.groupCode = alert.setting.group;
            alertGroup.add(alertInfo);
        }
        jcount.add("alerts", alertCount);
        jcArr.addToArray(new SRJsonNode("0", ac.unknown)); // its key is string
        jcArr.addToArray(new SRJsonNode("1", ac.info));
        jcArr.addToArray(new SRJsonNode("2", ac.warning));
        jcArr.addToArray(new SRJsonNode("3", ac.critical));
        jcArr.addToArray(new SRJsonNode("4", ac.fatal));
        // groups is a HashMap, so the order of the groups array is not defined.
        var jaGroups = json.addArray("groups");
        for (var kv : groups.entrySet()) {
            var group = kv.getValue();
            var joGroup = new SRJsonNode();
            joGroup.add("nm", group.name);
            joGroup.add("ip", group.ip);
            joGroup.add("hid", group.hid);
            joGroup.add("sid", group.sid);
            joGroup.add("it", group.itemType);
            joGroup.add("key", group.key);
            var jaAlerts = joGroup.addArray("alerts");
            for (var alertInfo : group.alerts()) {
                var joAlert = new SRJsonNode();
                joAlert.add("cd", alertInfo.code);
                joAlert.add("tp", alertInfo.type);
                joAlert.add("id", alertInfo.id);
                joAlert.add("gc", alertInfo.groupCode);
                jaAlerts.addToArray(joAlert);
            }
            jaGroups.addToArray(joGroup);
        }
        return json.toString();
    }

    /**
     * Forwards an "alerts|" request carrying {"op":"view"} to the connected probe of host "id" and
     * returns an empty string at once; no reply body is built here.
     */
    private String probeAlerts() {
        var hostID = Web.getParameterInteger(api.request, "id");
        var hostHandler = api.manager.hosts.getProbeIfConnected(hostID);
        if (hostHandler == null)
            return JsonUtils.error("Probe is not found");
        var json = new SRJson();
        json.add("op", "view");
        ProbeRequest request = new ProbeRequest("alerts|" + json.toString(), api);
        hostHandler.addRequest(request);
        return "";
    }

    private String trend() {
        // period selects how long a prefix of datetime each label uses.
        var period = Web.getParameterString(api.request, "period"); // hour, day or longer
        var type = Web.getParameterString(api.request, "type");
        // Any limit outside 10 to 500 becomes 500, so limit=5 yields 500 rows, not 10.
        var limit = Web.getParameterInteger(api.request, "limit"); // 10 to 500
        if (limit < 10 || limit > 500)
            limit = 500;
        final Set<String> allowedTypes = Set.of("total", "active", "unknown", "info", "warning", "critical", "fatal");
        // type is formatted into the SQL as a column name, so it must be one of these fixed names.
        if (!allowedTypes.contains(type))
            return JsonUtils.error("Incorrect type");
        // Default prefix is 12 characters, "hour" uses 10 and "day" uses 8; a shorter prefix
        // merges more rows into each label, and max() keeps the highest value per label.
        var substrLen = 12;
        if (period.equals("hour"))
            substrLen = 10;
        else if (period.equals("day"))
            substrLen = 8;
        var sql = """
                select SUBSTR(datetime,1,%d) as label,max(%s) as maxval \s\
                from srs_total_alerts \s\
                group by SUBSTR(datetime,1,%d) \s\
                order by datetime desc \s\
                limit %d""".formatted(substrLen, type, substrLen, limit);
        // The result is not checked for an error before it is turned into JSON.
        var data = api.manager.dbStats.getData(sql);
        var json = data.toJSON("alerts");
        json.add("period", period);
        json.add("type", type);
        json.add("limit", limit);
        return json.toString();
    }

    /**
     * Sends an alert's text to the configured AI service and returns the alert fields together
     * with the analysis.
     */
    private String analyse() {
        // Checks run in order: right, POST method, alert exists, group access, then AI configured;
        // the first failing check decides the error.
        if (!api.opAllowed(UserRights.ADD))
            return JsonUtils.error("AI analysis is not allowed for this user.");
        if (!"POST".equals(api.request.getMethod()))
            return JsonUtils.error("Use POST to request AI analysis.");
        var id = Web.getParameterInteger(api.request, "id");
        var alert = api.manager.alerts.get(id);
        if (alert == null)
            return JsonUtils.error("Cannot find alert");
        if (!user.groupAllowed(alert.gids.keySet()))
            return JsonUtils.error("This alert is not available to your account.");
        if (api.manager.ai == null)
            return JsonUtils.error("AI settings are unavailable. Ask an administrator to check Settings > AI API.");
        var json = new SRJson();
        json.add("id", id);
        json.add("message", alert.message);
        json.add("details", alert.details);
        json.add("info", alert.info);
        json.add("type", alert.type);
        json.add("hn", alert.hostName);
        json.add("ip", alert.hostIP);
        // Prompt is message, details and info joined by spaces, then " Host:<name>" and "
        // SID:<scode>" when present; e.g. message "Disk full" with host "db1" and an empty scode
        // gives "Disk full <details> <info> Host:db1".
        var prompt = alert.message + " " + alert.details + " " + alert.info;
        if (!alert.hostName.isBlank())
            prompt += " Host:" + alert.hostName;
        if (!alert.scode.isBlank())
            prompt += " SID:" + alert.scode;
        try {
            json.add("analysis", api.manager.ai.analyse(prompt));
        } catch (AIException e) {
            return JsonUtils.error(e.getMessage());
        }
        return json.toString();
    }
}
