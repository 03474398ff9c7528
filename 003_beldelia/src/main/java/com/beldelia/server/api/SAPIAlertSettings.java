/*
 * Serves the alert-settings admin API: the request's "op" parameter picks one private handler, and
 * each handler returns a JSON string. Handlers read parameters from the request held in the
 * RequestContainer and write to the database through api.db. Most of them then mirror the change
 * into the static AlertSettings and AlertTargetSettings caches, so the cache sees a change only
 * after the database write has succeeded. Every handler that changes state first checks
 * adminUser(). Template 0 is the built-in default set, and several handlers refuse ids below 1 for
 * that reason.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.interfaces.AlertSource;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRItemType;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.api.helpers.AlertSettingItemTemplates;
import com.beldelia.server.logs.AlertSettingTemplate;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.logs.AlertTarget;
import com.beldelia.server.logs.AlertTargetSettings;

import java.util.HashMap;
import java.util.Map;

public class SAPIAlertSettings {
    /**
     * Holds the request, database, user and manager that every handler reads from; it is set once
     * by the constructor.
     */
    private RequestContainer api;

    public SAPIAlertSettings(RequestContainer api) {

        this.api = api;
    }

    /**
     * Sends each op name to its handler and returns that handler's JSON unchanged. An op not
     * listed here gets an "Incorrect Operation" error, and no handler runs for it.
     */
    public String get() {
        String op = Web.getParameterString(api.request, "op");
        switch (op) {
            case "set":
                return set();
            case "disable":
                return disable();
            case "setthresholds":
                return setThreshold();
            case "list":
                return list();
            case "updatetemplate":
                return updateTemplate();
            case "templates":
                return templates();
            case "availables":
                return availables();
            case "addtemplate":
                return addTemplate();
            case "removetemplate":
                return removeTemplate();
            case "addsettingtotemplate":
                return addSettingToTemplate();
            case "gettemplate":
                return getTemplate();
            case "itemtemplates":
                return itemTemplates();
            case "setitemtemplate":
                return setItemTemplate();
            case "unsetitemtemplate":
                return unsetItemTemplate();
            case "removesettingfromtemplate":
                return removeSettingFromTemplate();
            case "templateusages":
                return templateUsages();
            case "getgrouptarget":
                return getGroupTarget();
            case "setgrouptarget":
                return setGroupTarget();
            case "getdefaultsfromcloud":
                return getDefaultsFromCloud();
            case "resettoclouddefaults":
                return resetToCloudDefaults();
            default:
                return JsonUtils.error("Incorrect Operation");
        }
    }

    /**
     * Returns the settings JSON for one template, plus a "usage" field that counts the items
     * assigned to it in alert_setting_item_templates.
     */
    private String list() {
        int templateID = Web.getParameterInteger(api.request, "templateid");

        SRJson o = AlertSettings.json(templateID);
        o.add("usage", api.db.selectID("select count(itemid) from alert_setting_item_templates where templateid=?", templateID));
        return o.toString();
    }

    /**
     * Stores one typed value for a setting code in a template. The value is checked against the
     * min and max sent in the same request before anything is written, and a failing range check
     * or a failing store each returns its own error JSON.
     */
    private String set() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        int code = Web.getParameterInteger(api.request, "code");
        String value = Web.getParameterString(api.request, "type");
        long min = Web.getParameterLong(api.request, "min");
        long max = Web.getParameterLong(api.request, "max");
        long val = Web.getParameterLong(api.request, "value");
        int templateID = Web.getParameterInteger(api.request, "templateid");

        CallResult cr = check(val, min, max);
        if (cr.error)
            return cr.json();

        cr = AlertSettings.set(templateID, code, value, val);

        if (cr.error)
            return cr.json();

        return JsonUtils.success();
    }

    /**
     * Turns a setting on or off by storing 1 or 0 under the "disabled" type. Each failure goes
     * through error() so it is also written to the AlertSettings log.
     */
    private String disable() {
        if (!api.adminUser())
            return error(JsonUtils.error("Insufficient user privileges"));

        int code = Web.getParameterInteger(api.request, "code");
        boolean val = Web.getParameterBoolean(api.request, "disabled");
        int templateID = Web.getParameterInteger(api.request, "templateid");

        CallResult cr = AlertSettings.set(templateID, code, "disabled", val ? 1 : 0);

        if (cr.error)
            return error(cr.json());

        SRJson o = new SRJson();
        String s = val ? "disabled" : "enabled";
        o.add("code", code);
        o.add("disabled", val);
        o.add("status", s);
        log("Status changed to " + s + " Code:" + code);

        // Only disabling clears the alerts already active for this code; enabling does not raise
        // any alert again, so new alerts come only from later evaluation.
        if (val)
            api.manager.alerts.deactivateByCode(code);

        return o.toString();
    }

    /**
     * Writes to the "AlertSettings" file log, which disable and resetToCloudDefaults use to record
     * changes.
     */
    private void log(String s) {
        SRFileLogger.log("AlertSettings", s);
    }

    /**
     * Logs the message with an "ERROR - " prefix and returns it unchanged, so callers can write
     * return error(...) in one step.
     */
    private String error(String s) {
        SRFileLogger.log("AlertSettings", "ERROR - " + s);
        return s;
    }

    /**
     * Sets the four alert levels of a code in one call. The array order info, warning, critical,
     * fatal is the order passed to AlertSettings.setThreshold.
     */
    private String setThreshold() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        int code = Web.getParameterInteger(api.request, "code");
        long min = Web.getParameterLong(api.request, "min");
        long max = Web.getParameterLong(api.request, "max");

        int templateID = Web.getParameterInteger(api.request, "templateid");

        long[] values = new long[4];
        values[0] = Web.getParameterLong(api.request, "info");
        values[1] = Web.getParameterLong(api.request, "warning");
        values[2] = Web.getParameterLong(api.request, "critical");
        values[3] = Web.getParameterLong(api.request, "fatal");

        // All four levels are checked before any write, so a single out-of-range level stops the
        // whole update. For example, with min 0 and max 100, a warning of 150 returns "Value must
        // be between 0 and 100" and nothing is stored.
        for (int i = 0; i < values.length; i++) {
            CallResult cr = check(values[i], min, max);
            if (cr.error)
                return cr.json();
        }

        CallResult cr = AlertSettings.setThreshold(templateID, code, values);

        if (cr.error)
            return cr.json();

        return JsonUtils.success();
    }

    /**
     * Both bounds are inclusive: with min 0 and max 100, the values 0 and 100 pass and 101 fails.
     * The success result is a fresh CallResult whose error flag is left at its default.
     */
    private CallResult check(long value, long min, long max) {
        CallResult result = new CallResult();
        if (value < min || value > max)
            return CallResult.error("Value must be between " + min + " and " + max);
        return result;
    }

    /**
     * Returns the notification targets of one group. getOrNew means an unknown gid still returns a
     * target object, so the response never lacks these fields.
     */
    private String getGroupTarget() {
        long gid = Web.getParameterLong(api.request, "gid");
        SRJson o = new SRJson();
        AlertTarget a = AlertTargetSettings.getOrNew(gid);
        o.add("gid", gid);
        o.add("from", a.from);
        o.add("to", a.to);
        o.add("sms", a.sms);
        o.add("call", a.call);
        o.add("smshours", a.smshours);
        o.add("callhours", a.callhours);
        return o.toString();
    }

    /**
     * Checks and saves the mail, SMS and call targets of one group. All checks run before the
     * stored target is touched.
     */
    private String setGroupTarget() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        String from = Web.getParameterString(api.request, "from");
        String to = Web.getParameterString(api.request, "to");
        String sms = Web.getParameterString(api.request, "sms");
        String call = Web.getParameterString(api.request, "call");

        // The sender must be a single address. An empty from is allowed and skips the email check.
        if (from.contains(","))
            return JsonUtils.error("There must be only one sender address");
        if (!from.isEmpty() && !Web.validateEmail(from))
            return JsonUtils.error("From email is not valid");

        String[] tos = to.split(",");

        for (int i = 0; i < tos.length; i++) {
            String t = tos[i];
            if (!t.isBlank() && !Web.validateEmail(t))
                return JsonUtils.error("To address is not valid");
        }

        // The phone lists may contain only digits, spaces, plus, comma, hyphen and parentheses.
        // The check looks only at characters, not at how a number is formatted.
        String pattern = "0123456789 +,-()";

        if (!Utils.allowedChars(sms, pattern))
            return JsonUtils.error("Invalid SMS number. Use comma(,) to seperate numbers. Allowed characters : " + pattern);

        if (!Utils.allowedChars(call, pattern))
            return JsonUtils.error("Invalid Call number. Use comma(,) to seperate numbers. Allowed characters : " + pattern);

        // The gid is read only after every check has passed. The hour strings are stored as given,
        // with no check.
        long gid = Web.getParameterLong(api.request, "gid");
        AlertTarget a = AlertTargetSettings.getOrNew(gid);
        a.from = from;
        a.to = to;
        a.sms = sms;
        a.call = call;
        a.smshours = Web.getParameterString(api.request, "smshours");
        a.callhours = Web.getParameterString(api.request, "callhours");

        AlertTargetSettings.set(gid, a);
        return JsonUtils.success();
    }

    /**
     * Lists the templates for the UI. The array always starts with a built-in "Default" entry with
     * id 0, whose count comes from the AlertSettings cache and not from the database.
     */
    private String templates() {
        SRJson o = new SRJson();
        SRJsonNode templates = o.addArray("templates");
        SRJsonNode def = new SRJsonNode();
        def.add("name", "Default");
        def.add("description", "Default alert settings");
        def.add("id", 0);
        def.add("disabled", 0);
        def.add("count", AlertSettings.count);
        templates.addToArray(def);

        // One query returns the soft-undeleted templates with two sub-counts: scount counts the
        // non-removed settings in each template, and usage counts the items assigned to it.
        GenericTable g = api.db.getData("select id,type,name,description,disabled,priority,(select count(id) from alert_settings where templateid=t.id and removed=0)as scount, (select count(itemid) from alert_setting_item_templates where templateid=t.id)as usage  from alert_setting_templates t where removed=0");

        while (g.next()) {
            SRJsonNode t = new SRJsonNode();
            t.add("name", g.getString("name"));
            t.add("id", g.getInt("id"));
            // Any positive disabled value becomes 1, so the client only ever sees 0 or 1.
            int disabled = g.getLong("disabled") > 0 ? 1 : 0;
            t.add("disabled", disabled);
            int count = g.getInt("scount");
            t.add("count", count);
            t.add("description", g.getString("description"));
            t.add("priority", g.getInt("priority"));
            t.add("usage", g.getInt("usage"));
            templates.addToArray(t);
        }
        return o.toString();
    }

    /**
     * Creates a named template. The name must not be blank and must not match another template
     * that has not been removed.
     */
    private String addTemplate() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        String name = Web.getParameterString(api.request, "name");

        if (name.isBlank())
            return JsonUtils.error("Incorrect name");

        AlertSettingTemplate t = new AlertSettingTemplate(name);
        t.description = Web.getParameterString(api.request, "description");
        t.priority = Web.getParameterInteger(api.request, "priority");

        // Only templates with removed=0 are compared, so a removed template's name can be used
        // again.
        if (api.db.doesExist("select id from alert_setting_templates where name=? and removed=0", t.name))
            return JsonUtils.error("Already exists");

        QueryResult result = api.db.executeBlocked("insert into alert_setting_templates(name,description,priority) values(?,?,?)", name,
                t.description, t.priority);
        if (result.error)
            return JsonUtils.error(result.errorMessage);

        // The insert does not return the new id, so the id is read back by name. This relies on
        // the duplicate check above leaving one live row with that name.
        t.id = (int) api.db.selectID("select id from alert_setting_templates where name=? and removed=0", name);
        AlertSettings.addTemplate(t);

        return JsonUtils.success();
    }

    /**
     * Changes the description and priority of an existing template. Its name cannot be changed
     * here.
     */
    private String updateTemplate() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        int templateID = Web.getParameterInteger(api.request, "templateid");
        int priority = Web.getParameterInteger(api.request, "priority");
        String description = Web.getParameterString(api.request, "description");

        // Id 0 is the built-in default, and any id below 1 is refused before the cache is
        // searched.
        if (templateID < 1) {
            return JsonUtils.error("Default threshold template cannot be changed");
        }

        AlertSettingTemplate t = AlertSettings.getTemplate(templateID);

        if (t == null)
            return JsonUtils.error("Template is not found.");

        // The cached template object is changed before the database update runs.
        t.priority = priority;
        t.description = description;

        QueryResult result = api.db.executeBlocked("update alert_setting_templates set priority=?,description=? where id=?", priority, description, templateID);
        if (result.error)
            return JsonUtils.error(result.errorMessage);

        return JsonUtils.success();
    }

    /**
     * Returns one template's id, name, description and priority from the cache. It needs no admin
     * rights because it only reads.
     */
    private String getTemplate() {
        int templateID = Web.getParameterInteger(api.request, "templateid");
        AlertSettingTemplate t = AlertSettings.getTemplate(templateID);

        if (t == null)
            return JsonUtils.error("Template is not found.");

        SRJson o = new SRJson();

        o.add("id", t.id);
        o.add("name", t.name);
        o.add("description", t.description);
        o.add("priority", t.priority);

        return o.toString();
    }

    /**
     * Removes a template only when it holds no settings. The steps run in order: soft-delete the
     * template row, drop its item assignments, drop its settings, then update the cache.
     */
    private String removeTemplate() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        int templateID = Web.getParameterInteger(api.request, "templateid");

        if (templateID < 1) {
            return JsonUtils.error("Default threshold template cannot be removed");
        }

        // This count covers every alert_settings row with this template id, whether or not the row
        // is marked removed.
        if (api.db.selectID("select count(id) from alert_settings where templateid=?", templateID) > 0)
            return JsonUtils.error("Template is not empty.");

        // The removed column holds the removal time in milliseconds, so any nonzero value hides
        // the template from queries that check removed=0.
        long time = System.currentTimeMillis();

        QueryResult result = api.db.executeBlocked("update alert_setting_templates set removed=? where id=?", time, templateID);
        if (result.error)
            return JsonUtils.error(result.errorMessage);

        // Each step returns as soon as it fails, and the steps before it stay in the database; the
        // cache is changed only after all three writes succeed.
        QueryResult result1 = api.db.executeBlocked("delete from alert_setting_item_templates where templateid=?", templateID);
        if (result1.error)
            return JsonUtils.error(result1.errorMessage);

        QueryResult result2 = api.db.executeBlocked("delete from alert_settings where templateid=?", templateID);
        if (result2.error)
            return JsonUtils.error(result2.errorMessage);

        AlertSettings.removeTemplate(templateID);

        return JsonUtils.success();
    }

    /**
     * Lists the default settings that can still be added to a template: settings already in it are
     * left out, and so are those of another class when a class filter is given.
     */
    private String availables() {
        int templateID = Web.getParameterInteger(api.request, "templateid");
        byte cls = Web.getParameterByte(api.request, "type");
        if (templateID < 1)
            return JsonUtils.error("Incorrect template");

        // These codes are read from the database and kept in a map that is used only as a set for
        // the lookups below.
        GenericTable g = api.db.getData("select code from alert_settings where templateid=?", templateID);
        HashMap<Integer, Boolean> codes = new HashMap<>();

        while (g.next())
            codes.put(g.getInt("code"), true);

        SRJson o = new SRJson();
        SRJsonNode array = o.addArray("settings");

        for (Map.Entry<String, AlertSetting> es : AlertSettings.settings().entrySet()) {
            AlertSetting s = es.getValue();
            // Codes below 2 are never offered.
            if (s.code < 2)
                continue;

            // Only default-set entries (templateID 0) are candidates, so a copy that already lives
            // in another template is never listed.
            if (s.templateID > 0)
                continue;

            if (codes.containsKey(s.code))
                continue;

            // A negative type turns the class filter off; any other value keeps only settings of
            // that class.
            if (cls > -1 && s.cls != cls)
                continue;

            SRJsonNode item = new SRJsonNode();
            item.add("id", s.id);
            item.add("code", s.code);
            item.add("cls", SRItemType.name(s.cls));
            item.add("grp", s.group);
            item.add("name", s.name);

            array.addToArray(item);
        }

        return o.toString();
    }

    /**
     * Copies a default setting into a template. The code, the template and the absence of a
     * duplicate are each checked in the database before the in-memory default is read.
     */
    private String addSettingToTemplate() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        int code = Web.getParameterInteger(api.request, "code");
        int templateID = Web.getParameterInteger(api.request, "templateid");

        if (code < 1)
            return JsonUtils.error("Incorrect code");

        if (templateID < 1)
            return JsonUtils.error("Incorrect templateID");

        if (!api.db.doesExist("select id from alert_settings where code=? and removed=0", code))
            return JsonUtils.error("No such alert setting with code : " + code);

        if (!api.db.doesExist("select id from alert_setting_templates where id=? and removed=0", templateID))
            return JsonUtils.error("No such template with id : " + templateID);

        if (api.db.doesExist("select id from alert_settings where code=? and templateid=? and removed=0", code, templateID))
            return JsonUtils.error("Already exists");

        // The copy's levels come from the cached default, not from the database row that was
        // checked above.
        AlertSetting source = AlertSettings.getDefault(code);

        if (source == null)
            return JsonUtils.error("No such setting with code:" + code);

        AlertSetting s = new AlertSetting();
        s.code = code;
        s.setTriggerType(source.getTriggerType());
        // The starting value is the info level, and each level also becomes its own default, so
        // the new entry begins equal to the default set.
        s.value = source.info;
        s.info = s.defaultInfo = source.info;
        s.warning = s.defaultWarning = source.warning;
        s.critical = s.defaultCritical = source.critical;
        s.fatal = s.defaultFatal = source.fatal;
        s.group = source.group;
        s.name = source.name;
        s.period = source.period;
        s.cls = source.cls;
        s.templateID = templateID;
        // init() is called only after every field is set, so it works on the complete copied
        // values.
        s.init();

        // The row is written before AlertSettings.add, so a failed insert leaves the cache
        // untouched.
        QueryResult result = api.db.executeBlocked("insert into alert_settings (templateid,code,name,info,warning,critical,fatal,grp,type,cls)  values " + "             (?         ,?   ,?   ,?   ,?      ,?       ,?    ,?  ,?   ,?)",
                templateID, code, s.name, s.info, s.warning, s.critical, s.fatal, s.group, s.getTriggerType(), s.cls);

        if (result.error)
            return JsonUtils.error(result.errorMessage);

        AlertSettings.add(s);

        return JsonUtils.success();
    }

    /**
     * Removes one code from a template. There is no existence check, so removing a code that is
     * not in the template still ends in success.
     */
    private String removeSettingFromTemplate() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        int code = Web.getParameterInteger(api.request, "code");
        int templateID = Web.getParameterInteger(api.request, "templateid");

        if (code < 1)
            return JsonUtils.error("Incorrect code");

        if (templateID < 1)
            return JsonUtils.error("Incorrect templateID");

        QueryResult result = api.db.executeBlocked("delete from alert_settings where code=? and templateid=?", code, templateID);
        if (result.error)
            return JsonUtils.error(result.errorMessage);

        AlertSettings.remove(templateID, code);

        return JsonUtils.success();
    }

    /**
     * Hands the item-template listing for one item type to AlertSettingItemTemplates, using the
     * shared manager.
     */
    private String itemTemplates() {
        String type = Web.getParameterString(api.request, "type");
        return new AlertSettingItemTemplates(api.manager).json(type);
    }

    /**
     * Assigns an item to a template under the key itemType_itemID; for example, type "h" and id 42
     * give "h_42".
     */
    private String setItemTemplate() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        String itemType = Web.getParameterString(api.request, "itemtype");
        int itemID = Web.getParameterInteger(api.request, "itemid");
        int templateID = Web.getParameterInteger(api.request, "templateid");
        String key = itemType + "_" + itemID;

        // The ON CONFLICT on itemkey turns a second assignment into an update, so each item has at
        // most one template, and the newest assignment replaces the old one.
        QueryResult result = api.db.executeBlocked("insert into alert_setting_item_templates(itemtype,itemid,itemkey,templateid) " + "                            values(?       ,?     ,?      ,?         ) " + " ON CONFLICT(itemkey) "
                + "DO UPDATE SET " + "templateid = excluded.templateid;", itemType, itemID, key, templateID);
        if (result.error)
            return JsonUtils.error(result.errorMessage);

        AlertSettings.setItemTemplate(key, templateID);
        return JsonUtils.success();
    }

    /**
     * Clears an item's assignment only when both the key and the template id match. A mismatched
     * template id deletes no row.
     */
    private String unsetItemTemplate() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        String itemType = Web.getParameterString(api.request, "itemtype");
        int itemID = Web.getParameterInteger(api.request, "itemid");
        int templateID = Web.getParameterInteger(api.request, "templateid");

        String key = itemType + "_" + itemID;

        QueryResult result = api.db.executeBlocked("delete from alert_setting_item_templates where itemkey=? and templateid=?", key, templateID);
        if (result.error)
            return JsonUtils.error(result.errorMessage);

        AlertSettings.unsetItemTemplate(key, templateID);

        return JsonUtils.success();
    }

    /**
     * Lists every item assigned to a template with its id, type code, type name and description.
     * The short field names tc, tn and ds are what the client reads.
     */
    private String templateUsages() {

        int templateID = Web.getParameterInteger(api.request, "templateid");

        GenericTable g = api.db.getData("select itemtype,itemid from alert_setting_item_templates where templateid=?", templateID);

        SRJson o = new SRJson();
        SRJsonNode result = o.addArray("items");

        while (g.next()) {

            SRJsonNode t = new SRJsonNode();

            int itemID = g.getInt("itemid");
            String type = g.getString("itemtype");
            String ds = getItemDescription(itemID, type);
            t.add("id", itemID);
            t.add("tc", type);
            t.add("tn", SRItemType.name(type));
            t.add("ds", ds);
            result.addToArray(t);
        }
        return o.toString();
    }

    /**
     * Finds the item in the manager collection for its type code: h, s, i or d. An unknown code or
     * an id that is not found gives "-".
     */
    private String getItemDescription(int id, String code) {
        AlertSource a = null;
        switch (code) {
            case "h":
                a = api.manager.hosts.get(id);
                break;
            case "s":
                a = api.manager.systems.get(id);
                break;
            case "i":
                a = api.manager.instances.get(id);
                break;
            case "d":
                a = api.manager.databases.get(id);
                break;
        }
        if (a != null)
            return a.description();

        return "-";
    }

    /**
     * Returns the remote defaults exactly as fetched, with no parsing or checking.
     */
    private String getDefaultsFromCloud() {
        return Utils.textFromURL(Data.apiURL + "?op=alert-threshold-defaults");
    }

    /**
     * Fetches the remote threshold defaults and applies them to the default template (template 0).
     * It returns how many codes were reset.
     */
    private String resetToCloudDefaults() {
        if (!api.adminUser())
            return JsonUtils.error("Insufficient user privileges");

        String json = Utils.textFromURL(Data.apiURL + "?op=alert-threshold-defaults");
        int count = 0;
        try {
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            com.fasterxml.jackson.databind.JsonNode root = mapper.readTree(json);

            // The remote reply must carry a true "success" field before any row is applied. A
            // missing field makes get return null, and the exception is caught below as a parse
            // error.
            boolean success = root.get("success").asBoolean();
            if (!success) {
                return JsonUtils.error("api returned error");
            }

            // A missing or non-array "rows" applies nothing, and the call still succeeds with a
            // count of 0.
            com.fasterxml.jackson.databind.JsonNode table = root.get("rows");
            if (table != null && table.isArray()) {
                for (com.fasterxml.jackson.databind.JsonNode nd : table) {
                    int code = nd.get("code").asInt();
                    long info = nd.get("info").asLong();
                    long warning = nd.get("warning").asLong();
                    long critical = nd.get("critical").asLong();
                    long fatal = nd.get("fatal").asLong();
                    boolean mailEnabled = nd.get("sendmail").asBoolean();
                    boolean smsEnabled = nd.get("sendsms").asBoolean();
                    boolean callEnabled = nd.get("sendcall").asBoolean();

                    // Only codes that already exist in the cached default set are reset; unknown
                    // codes are skipped and not counted.
                    AlertSetting s = AlertSettings.getDefault(code);

                    if (s == null) {
                        continue;
                    }

                    // The current levels and their defaults are both overwritten, so a later reset
                    // of a template entry to its defaults gives these remote values.
                    s.info = info;
                    s.warning = warning;
                    s.critical = critical;
                    s.fatal = fatal;
                    s.defaultInfo = info;
                    s.defaultCritical = critical;
                    s.defaultWarning = warning;
                    s.defaultFatal = fatal;
                    s.sendMail = mailEnabled;
                    s.sendSMS = smsEnabled;
                    s.sendCall = callEnabled;
                    s.init();

                    count++;
                    log("Reset Code:" + code + " info:" + info + " warning:" + warning + " critical:" + critical);
                    // The database update is queued, not run at once, and writes only the levels
                    // and their defaults. The mail, SMS and call flags change only in memory.
                    api.db.queue(new SRQuery("update alert_settings set info=?, warning=?, critical=?, fatal=?,  definfo=?, defwarning=?, defcritical=?, deffatal=? where templateid=0 and code=?", info, warning, critical, fatal, info, warning, critical, fatal, code));
                }
            }

        } catch (Exception ex) {
            // A missing field in a row also ends here, after the earlier rows have already been
            // applied and queued. Both the error and the raw reply are logged.
            String error = "Parse error - " + Utils.exception(ex);
            error(error);
            error(json);
            return JsonUtils.error(error);
        }

        // The message counts the rows applied and queued, for example "12 settings reset to
        // defaults."
        String msg = count + " settings reset to defaults.";
        return JsonUtils.success("message", msg);
    }
}
