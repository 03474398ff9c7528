/*
 * Keeps the in-memory table of alert thresholds and notification flags, keyed by template id and
 * alert code, plus the maps that tie monitored items to templates. init loads templates,
 * item-to-template links and stored settings from the alert_* tables, then runs the built-in
 * defaults so that missing template-0 rows are inserted and existing ones get their metadata
 * refreshed. get resolves an item to a template, first by the item's own key and then through its
 * system, and returns the setting for that template and code, or a shared disabled placeholder.
 * set, setThreshold and setDefault change the maps at once and queue their SQL on the manager's
 * database, while add, remove and the template methods change memory only.
 */
package com.beldelia.server.logs;

import com.beldelia.common.data.Periods;
import com.beldelia.common.data.SRPeriod;
import com.beldelia.common.database.Database;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRItemType;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.Item;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and shared by every caller; settings stays null until init runs, so every
 * lookup depends on init having been called first.
 */
public class AlertSettings {

    /**
     * Every setting, keyed by the string templateID + "_" + code; template 0 holds the built-in
     * defaults, so code 43 of template 0 sits under "0_43".
     */
    private static ConcurrentHashMap<String, AlertSetting> settings;
    private static Manager manager;
    private static Database database;
    /**
     * Maps an item key made of a type prefix and an id, such as "s_12" for a system or "h_3" for a
     * host, to the template id assigned to that item; a missing key reads as 0, meaning no
     * template of its own.
     */
    private static ConcurrentHashMap<String, Integer> itemtemplate = new ConcurrentHashMap<>();
    /**
     * Templates by id, filled from alert_setting_templates rows with removed=0 and by addTemplate;
     * systemTemplate reads the priority from here to choose between a host's systems.
     */
    private static ConcurrentHashMap<Integer, AlertSettingTemplate> templates = new ConcurrentHashMap<>();

    /**
     * Incremented once per setDefault call, whether the code was new or already present, so after
     * one init it equals the number of setDefault calls in setDefaults.
     */
    public static int count = 0;
    /**
     * Shared placeholder handed back by get and getDefault when no setting matches; init marks it
     * disabled, and since the same instance goes to every caller, changing its fields would affect
     * every later miss.
     */
    private static AlertSetting nosetting = new AlertSetting();

    /**
     * read() comes before setDefaults() so the template-0 rows already stored are in the map when
     * setDefault checks for them; in the other order every default would be inserted into the
     * database again.
     */
    public static void init(Manager man) {
        nosetting.disabled = true;
        manager = man;
        settings = new ConcurrentHashMap<>();
        database = manager.database;
        read();
        setDefaults();
    }

    /**
     * Returns null for an id with no loaded template.
     */
    public static AlertSettingTemplate getTemplate(int templateid) {
        return templates.get(templateid);
    }

    /**
     * The long id is narrowed to int for the map lookup; any id with no loaded template reports
     * the name Default.
     */
    public static String templateName(long templateid) {
        AlertSettingTemplate template = templates.get((int) templateid);
        if (template == null) {
            return "Default";
        }
        return template.name;
    }
    /**
     * Both helpers write to the AlertSettings file log and the debugger; error always returns
     * false and log always returns true.
     */
    private static boolean error(String text) {
        SRFileLogger.log("AlertSettings", "ERROR - " + text);
        Debugger.error(text);
        return false;
    }
    private static boolean log(String text) {
        SRFileLogger.log("AlertSettings", text);
        Debugger.print(text);
        return true;
    }

    /**
     * Finds the template id that applies to an item through its system, by building the key "s_" +
     * system id and reading itemtemplate. For type 1 the item is itself the system, types 3 and 4
     * use the SID field of the Instance or SRDatabase, and any other type leaves the id at 0, so
     * the key "s_0" is read.
     */
    private static long systemTemplate(Item item) {
        long result = 0;
        switch (item.type) {
            case 1: {
                result = item.id;
                break;
            }
            case 2: {
                // a host takes the template of its highest priority system
                ArrayList<SAPSystem> systems = manager.systems.hostSystems((Host) item);
                // Starting below every int priority lets the first system with a usable template
                // win; later systems replace it only with a strictly higher priority, so on a tie
                // the earlier one in hostSystems order stays. Example: systems 4 (template 2,
                // priority 10) and 9 (template 7, priority 30) give result 9, and the final lookup
                // of "s_9" returns 7.
                long p = Integer.MIN_VALUE;
                for (SAPSystem s : systems) {
                    int id = itemtemplate.getOrDefault("s_" + s.id, 0).intValue();
                    // Systems with no template of their own (0 or below) take no part in the
                    // choice.
                    if (id < 1) {
                        continue;
                    }
                    AlertSettingTemplate t = templates.get(id);
                    // A link to a template id that isn't loaded is logged and skipped rather than
                    // ending the search.
                    if (t == null) {
                        error("Template is null for id : " + id);
                        continue;
                    }
                    if (t.priority > p) {
                        p = t.priority;
                        result = s.id;
                    }
                }
                break;
            }
            case 3: {
                result = ((Instance) item).SID;
                break;
            }
            case 4: {
                result = ((SRDatabase) item).SID;
                break;
            }
            default:
                break;
        }
        // For a host whose systems have no template, result stays 0 and this reads "s_0"; with no
        // such key the answer is 0, which makes get look up the template-0 defaults.
        return itemtemplate.getOrDefault("s_" + result, 0).intValue();
    }

    /**
     * Resolves the setting for one alert code on one item. A null item and type 6 go straight to
     * the template-0 default. Otherwise the item's own key (s_, h_, i_ or d_ plus its id) is tried
     * first, and the system template is used only when that gives no template. Example: a type-3
     * item with id 7 and no "i_7" entry, whose SID is 12 with "s_12" mapped to 5, looks up "5_43"
     * for code 43.
     */
    public static AlertSetting get(Item item, int code) {
        if (item == null) {
            return getDefault(code);
        }
        long itemid = 0;
        String key = "";
        switch (item.type) {
            case 1:
                key = "s_" + item.id;
                break;
            case 2:
                key = "h_" + item.id;
                break;
            case 3:
                key = "i_" + item.id;
                break;
            case 4:
                key = "d_" + item.id;
                break;
            case 6:
                return getDefault(code);

            // Unlisted types keep the empty key, so unless something mapped that key they fall
            // through to systemTemplate.
            default:
                break;
        }

        long templateID = itemtemplate.getOrDefault(key, 0).intValue();
        if (templateID < 1) {
            templateID = systemTemplate(item);
        }

        // A resolved template with no row for this code yields the disabled placeholder, not the
        // template-0 row; only a resolved template id of 0 reaches the defaults here.
        return settings.getOrDefault(templateID + "_" + code, nosetting);

    }

    /**
     * Stores under setting.hash(); get, set, setThreshold and remove look entries up by templateID
     * + "_" + code, so they find this entry only when hash() yields that same form. Nothing is
     * written to the database.
     */
    public static void add(AlertSetting setting) {
        settings.put(setting.hash(), setting);
    }

    /**
     * Removes from memory only; no database row is touched.
     */
    public static void remove(int templateID, int code) {
        String key = templateID + "_" + code;
        settings.remove(key);
    }

    /**
     * Replaces any template already held under the same id; memory only.
     */
    public static void addTemplate(AlertSettingTemplate template) {
        templates.put(template.id, template);
    }

    /**
     * Drops a template from memory: first every item link that points to it, then every setting
     * whose key starts with the id and an underscore, then the template itself. The underscore
     * keeps ids apart, so removing 5 takes "5_43" but leaves "15_43". Items that lose their link
     * fall back to their system's template on the next get.
     */
    public static void removeTemplate(int templateID) {
        Iterator<Map.Entry<String, Integer>> itr1 = itemtemplate.entrySet().iterator();
        while (itr1.hasNext()) {
            Map.Entry<String, Integer> entry = itr1.next();
            // The Integer value is unboxed here, so numbers are compared, not object references.
            if (entry.getValue() == templateID) {
                // Removing through the iterator of a ConcurrentHashMap view is supported while
                // iterating.
                itr1.remove();
                log("ItemTemplate REMOVED Key:" + entry.getKey() + " Value:" + templateID);
            }
        }
        Iterator<Map.Entry<String, AlertSetting>> itr2 = settings.entrySet().iterator();
        while (itr2.hasNext()) {
            Map.Entry<String, AlertSetting> entry = itr2.next();
            String key = entry.getKey();
            if (key.startsWith(templateID + "_")) {
                itr2.remove();
                log("Setting REMOVED Key:" + key);
            }
        }
        templates.remove(templateID);
    }

    /**
     * Overwrites any earlier template for the same key; the key must use the prefix form that get
     * builds, such as "h_3", to be found.
     */
    public static void setItemTemplate(String key, int templateID) {
        itemtemplate.put(key, templateID);
    }

    /**
     * Removes the key whatever template it pointed to; templateID takes no part in the removal.
     */
    public static void unsetItemTemplate(String key, int templateID) {
        itemtemplate.remove(key);
    }

    /**
     * Template-0 row for the code, or the disabled placeholder when there is none; the result is
     * never null.
     */
    public static AlertSetting getDefault(int code) {
        String key = "0_" + code;
        return settings.getOrDefault(key, nosetting);
    }

    /**
     * Changes one field of an existing setting, found by template and code. Threshold fields take
     * the value as is; the four flags become true only for value 1, so 2 or -1 clear them. The
     * setting is re-initialised and the update is queued with the raw value.
     */
    public static CallResult set(long templateID, int code, String field, long value) {
        String key = templateID + "_" + code;
        AlertSetting setting = settings.get(key);
        if (setting == null) {
            // An unknown template/code pair returns an error before anything is changed or
            // written.
            return CallResult.error("Incorrect setting");
        }
        switch (field) {
            case "info":
                setting.info = value;
                break;
            case "warning":
                setting.warning = value;
                break;
            case "critical":
                setting.critical = value;
                break;
            case "fatal":
                setting.fatal = value;
                break;
            case "sendmail":
                setting.sendMail = value == 1;
                break;
            case "sendsms":
                setting.sendSMS = value == 1;
                break;
            case "sendcall":
                setting.sendCall = value == 1;
                break;
            case "disabled":
                setting.disabled = value == 1;
                break;
            default:
                return CallResult.error("Incorect paramters");
        }
        setting.init();
        // field is placed into the SQL text directly; it can only be one of the eight names
        // matched above, because every other value returned before this point. The row is matched
        // by templateid and the setting's own code.
        String query = "update alert_settings set " + field + "=?  where templateid=? and code=?";
        database.queue(new SRQuery(query, value, templateID, setting.code));
        log("Threshold change " + setting.toString());
        return CallResult.success();
    }

    /**
     * Sets all four thresholds at once. thresholds needs at least four elements, read in the order
     * info, warning, critical, fatal; for example {80, 85, 90, 95} for template 3 and code 11
     * changes the in-memory "3_11" entry and queues one update of those four columns.
     */
    public static CallResult setThreshold(long templateID, int code, long[] thresholds) {
        String key = templateID + "_" + code;
        AlertSetting setting = settings.get(key);
        if (setting == null) {
            return CallResult.error("Incorrect setting");
        }

        setting.info = thresholds[0];
        setting.warning = thresholds[1];
        setting.critical = thresholds[2];
        setting.fatal = thresholds[3];
        setting.init();

        database.queue(new SRQuery("update alert_settings set info=?,warning=?,critical=?,fatal=? where templateid=? and code=?",
                thresholds[0], thresholds[1], thresholds[2], thresholds[3], templateID, setting.code));
        log("Threshold change " + setting.toString());
        return CallResult.success();
    }

    /**
     * Refreshes unit, multiplier, class and group matched by code alone; with no templateid
     * condition the update reaches every row with that code, template rows included.
     */
    private static void updateDefault(AlertSetting settings) {
        SRQuery query = new SRQuery("update alert_settings  set unit=?,multiplier=?,cls=?,grp=? where code=?",
                settings.unit, settings.multiplier, settings.cls, settings.group, settings.code);
        manager.database.queue(query);
    }

    // detail: type,info,warning,critical,fatal,group,name
    private static void setDefault(int code, String detail, SRPeriod period, byte cls, String unit, long multiplier) {
        // detail is split on commas into seven fields, so a group or name must not contain a
        // comma. Example: "immediate,85,90,95,100,cpu,High CPU usage (1 min)" gives info 85,
        // warning 90, critical 95, fatal 100, group cpu and that name.
        count++;
        String key = "0_" + code;
        String[] s = detail.split(",");
        String type = s[0].trim();
        long info = Utils.toLong(s[1].trim());
        long warning = Utils.toLong(s[2].trim());
        long critical = Utils.toLong(s[3].trim());
        long fatal = Utils.toLong(s[4].trim());
        AlertSetting setting = settings.get(key);

        // An existing default keeps its thresholds, flags and name, as loaded from the database or
        // edited since; only trigger type, period, group, class, unit and multiplier are
        // refreshed, and the database rows are updated to match.
        if (setting != null) {
            setting.setTriggerType(type);
            setting.period = period;
            setting.group = s[5];
            setting.cls = cls;
            setting.unit = unit;
            setting.multiplier = multiplier;
            updateDefault(setting);
            return;
        }

        // A new default starts with current thresholds equal to the built-in values and isDefault
        // set, and is put into the map before its insert is queued.
        setting = new AlertSetting();
        setting.code = code;
        setting.setTriggerType(type);
        setting.value = Utils.toLong(s[1]);
        setting.defaultInfo = info;
        setting.info = info;
        setting.defaultWarning = warning;
        setting.warning = warning;
        setting.defaultCritical = critical;
        setting.critical = critical;
        setting.defaultFatal = fatal;
        setting.fatal = fatal;
        setting.group = s[5].trim();
        setting.name = s[6].trim();
        setting.period = period;
        setting.cls = cls;
        setting.unit = unit;
        setting.multiplier = multiplier;
        setting.isDefault = true;
        setting.init();
        settings.put(setting.hash(), setting);
        // Inserted under templateid 0 with the same numbers in both the current and def* columns.
        SRQuery query = new SRQuery("insert into alert_settings(templateid,code,info,warning,critical,fatal,definfo,defwarning,defcritical,deffatal,grp,name,type,unit,multiplier)"
                + "                     values (?\t\t ,?   ,?   ,?      ,?       ,?    ,?  ,?   ,?,?,?,?,?,?,?); ",
                0, setting.code, setting.info, setting.warning, setting.critical, setting.fatal, setting.info, setting.warning, setting.critical, setting.fatal,
                setting.group, setting.name, setting.getTriggerType(), setting.unit, setting.multiplier);
        manager.database.queue(query);
        log("New Default added - " + setting.toString());
    }

    /**
     * Each call registers or refreshes one template-0 default, keyed only by its code, so the
     * order of the calls doesn't affect lookups. Codes 0 and 1 carry class 0 and are never listed
     * by json. Some rows give thresholds that fall from info to fatal, such as codes 66, 40 and
     * 223; how thresholds are compared is decided where they are evaluated, not here.
     */
    private static void setDefaults() {
        setDefault(0, "immediate,0,100,100,100,unknown,Unknown", Periods.UNKNOWN, (byte) 0, "num", 1);
        setDefault(1, "immediate,0,100,100,100,other,Other", Periods.UNKNOWN, (byte) 0, "num", 1);
        setDefault(43, "immediate,85,90,95,100,cpu,High CPU usage (1 min)", Periods.CPU, (byte) 2, "%", 1);
        setDefault(10, "immediate,60,70,80,90,cpu,High CPU usage (5 min)", Periods.CPU, (byte) 2, "%", 1);
        setDefault(31, "immediate,50,60,70,80,cpu,High CPU usage (1 hour)", Periods.CPU, (byte) 2, "%", 1);
        setDefault(11, "immediate,80,85,90,95,memory,High memory usage", Periods.CPU, (byte) 2, "%", 1);
        setDefault(12, "immediate,90,93,96,99,disk,High disk usage", Periods.DISK, (byte) 2, "%", 1);
        setDefault(30, "immediate,80,85,90,95,swap,High swap usage", Periods.CPU, (byte) 2, "%", 1);
        setDefault(32, "immediate,180,240,300,360,uptime,Uptime is too long", Periods.CPU, (byte) 2, "days", 1);
        setDefault(200, "immediate,0,1440,2880,4320,maintenance,Maintenance mode active", Periods.MAINTENANCE, (byte) 2, "minutes", 1);
        setDefault(25, "immediate,80,85,90,95,database,Database data size", Periods.DB_USAGE_CHECK, (byte) 4, "%", 1);
        setDefault(26, "immediate,80,85,90,95,database,Database log size", Periods.DB_USAGE_CHECK, (byte) 4, "%", 1);
        setDefault(225, "immediate,1,2,3,4,database,Database Alert", Periods.DB_ALERT_CHECK, (byte) 4, "num", 1);
        setDefault(201, "immediate,0,1440,2880,4320,maintenance,Maintenance mode active (System)", Periods.MAINTENANCE, (byte) 1, "minutes", 1);

        setDefault(18, "immediate,-1,0,-1,-1,probe,Probe is rejected", Periods.NONE, (byte) 2, "severity", 1);
        setDefault(34, "immediate,-1,0,-1,-1,probe,Probe request timeout", Periods.NONE, (byte) 2, "severity", 1);
        setDefault(36, "immediate,-1,0,-1,-1,probe,Probe request discarded", Periods.NONE, (byte) 2, "severity", 1);
        setDefault(35, "immediate,-1,0,-1,-1,probe,Probe inactive", Periods.NONE, (byte) 2, "severity", 1);
        setDefault(237, "immediate,-1,0,-1,-1,rfc,RFC request timeout", Periods.NONE, (byte) 3, "severity", 1);
        setDefault(239, "immediate,0,-1,-1,-1,rfc,RFC is not configured", Periods.CHECK_SAP_RFC_SETUP, (byte) 3, "severity", 1);
        setDefault(1000, "immediate,1,5,20,-1,beldelia,Monitoring Center disconnected", Periods.CHECK_REMOTE_CONNECTION, (byte) 6, "minutes", 1);

        setDefault(226, "immediate,-1,0,-1,-1,rfc,SAP Audit Reading Timeout", Periods.NONE, (byte) 3, "severity", 1);
        setDefault(1100, "immediate,0,0,0,1,beldelia,Out of memory", Periods.NONE, (byte) 6, "num", 1);

        setDefault(38, "immediate,18000,86400,172800,345600,sap,ABAP workprocess running too long", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(51, "immediate,18000,86400,172800,345600,sap,ABAP workprocess running too long", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(53, "immediate,240,480,960,1920,sapjob,SAP Job Delay", Periods.SAP_SM37_BACKGROUND_JOBS, (byte) 1, "minutes", 60);

        setDefault(52, "immediate,-1,1,-1,-1,sapjob,Overlapped SAP Job", Periods.SAP_SM37_BACKGROUND_JOBS, (byte) 1, "severity", 1);
        setDefault(49, "immediate,-1,1,-1,-1,sapjob,Job cancelled (non-periodic)", Periods.SAP_SM37_BACKGROUND_JOBS, (byte) 1, "severity", 1);
        setDefault(54, "immediate,0,50,80,90,sapjob,SAP periodic jobs daily cancel rate", Periods.SAP_SM37_CANCELLED_JOB_ALERT_CONTROL, (byte) 1, "%", 1);
        setDefault(55, "immediate,1,2,4,8,sapjob,SAP jobs cancelled", Periods.SAP_SM37_CANCELLED_JOB_ALERT_CONTROL, (byte) 1, "num", 1);
        setDefault(56, "immediate,1,5,20,100,sap,SAP-ABAP Daily Runtime Error Count", Periods.SAP_RUNTIME_ERROR_CHECK, (byte) 1, "num", 1);
        setDefault(59, "immediate,1,5,20,100,sap,SAP Daily Mail Error Count", Periods.SAP_MAIL_ERROR_CHECK, (byte) 1, "num", 1);
        setDefault(60, "immediate,1,5,20,100,sap,SAP Daily Update Error Count", Periods.SAP_UPDATE_ERROR_CHECK, (byte) 1, "num", 1);
        setDefault(62, "immediate,1000,2000,4000,8000,sap,Too many table locks", Periods.SAP_TABLE_LOCK_COUNT, (byte) 1, "num", 1);
        setDefault(63, "immediate,86400,172800,259200,345600,sap,Table lock duration is too long", Periods.SAP_TABLE_LOCK_DATE, (byte) 1, "seconds", 1);

        setDefault(65, "immediate,-1,0,-1,-1,sap,System message received", Periods.SAP_CHECK_SYSTEM_MESSAGES, (byte) 1, "severity", 1);
        setDefault(66, "immediate,90,80,70,60,sap,Low buffer hit ratio", Periods.SAP_BUFFER_HITRATIO, (byte) 3, "%", 1);
        setDefault(67, "immediate,60,70,80,90,sap,High memory usage", Periods.SAP_BUFFER_HITRATIO, (byte) 3, "%", 1);
        setDefault(68, "immediate,1,100,10000,1000000,sap,Buffer swap", Periods.SAP_BUFFER_HITRATIO, (byte) 3, "num", 1);

        setDefault(21, "immediate,0,0,0,0,sap-audit,SAP Audit Error Catch", Periods.NONE, (byte) 3, "severity", 1);
        setDefault(227, "immediate,90,180,270,365,sap-user,SAP Inactive Users", Periods.SAP_USER_CHECK, (byte) 1, "days", 1);
        setDefault(228, "immediate,0,5,30,120,sap,SAP Trusted System Error", Periods.SAP_TRUSTED_SYSTEMS, (byte) 1, "minutes", 1);
        setDefault(229, "immediate,0,-1,-1,-1,rfc,RFC Function is not available", Periods.NONE, (byte) 3, "severity", 1);
        setDefault(231, "immediate,0,-1,-1,-1,rfc,RFC Read Table Error", Periods.NONE, (byte) 3, "severity", 1);
        setDefault(235, "immediate,0,-1,-1,-1,sap,User authorization changed", Periods.SAP_SUIM_AUTHORIZATION_CHANGES, (byte) 1, "severity", 1);
        setDefault(236, "immediate,10,30,60,-1,sap,Different system time", Periods.SAP_SYSTEM_TIME, (byte) 1, "seconds", 1);
        setDefault(238, "immediate,0,-1,-1,-1,sap-user,SAP Locked Valid Users", Periods.SAP_USER_CHECK, (byte) 1, "severity", 1);
        setDefault(40, "immediate,12,6,1,0,ossupport,OS Support lifecycle is ending", Periods.OS_LIFETIME, (byte) 2, "months", 1);
        setDefault(16, "immediate,0,60000,120000,240000,instance,Instance status error", Periods.SAP_PROCESS_CHECK, (byte) 3, "minutes", 60000);
        setDefault(19, "immediate,0,60000,120000,240000,probe,Probe is disconnected", Periods.CHECK_PROBE_CONNECTION, (byte) 6, "minutes", 60000);
        setDefault(14, "immediate,0,60000,120000,240000,ping,Host is not reachable", Periods.HOST_PING, (byte) 2, "minutes", 60000);
        setDefault(41, "immediate,0,60000,120000,240000,vcenter,Cannot Connect to vCenter", Periods.NONE, (byte) 2, "minutes", 60000);
        setDefault(24, "immediate,0,60000,120000,240000,database,Database system user disconnected", Periods.DB_CONNECTION_CHECK, (byte) 4, "minutes", 60000);
        setDefault(28, "immediate,0,60000,120000,240000,database,Databae tenant user disconnected", Periods.DB_CONNECTION_CHECK, (byte) 4, "minutes", 60000);
        setDefault(27, "immediate,0,60000,120000,240000,database,Database is not reachable", Periods.DB_PORT_CHECK, (byte) 4, "minutes", 60000);
        setDefault(29, "immediate,0,60000,120000,240000,database,Database status error", Periods.DB_STATUS_CHECK, (byte) 4, "minutes", 60000);
        setDefault(22, "immediate,-1,1,-1,-1,uptime,Host is restarted", Periods.CPU, (byte) 2, "severity", 1);
        setDefault(64, "immediate,10,20,40,80,sapwp,Stopped ABAP Workprocess", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "%", 1);
        setDefault(72, "immediate,0,60000,120000,240000,sapwp,ABAP-All Background processes busy", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60000);
        setDefault(71, "immediate,0,60000,120000,240000,sapwp,ABAP-All Dialog processes busy", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60000);
        setDefault(73, "immediate,0,60000,120000,240000,sapwp,ABAP-All Update processes busy", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60000);
        setDefault(74, "immediate,0,60000,120000,240000,sapwp,ABAP-All Update2 processes busy", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60000);
        setDefault(75, "immediate,0,60000,120000,240000,sapwp,ABAP-All Spool processes busy", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60000);
        setDefault(76, "immediate,0,60000,120000,240000,sapwp,ABAP-All Enqueue processes busy", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60000);

        setDefault(90, "immediate,18000,86400,172800,345600,sapwp,ABAP Unknown workprocess runtime exceeded", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(91, "immediate,18000,86400,172800,345600,sapwp,ABAP Dialog workprocess runtime exceeded", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(92, "immediate,18000,86400,172800,345600,sapwp,ABAP Background workprocess runtime exceeded", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(93, "immediate,18000,86400,172800,345600,sapwp,ABAP Update workprocess runtime exceeded", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(94, "immediate,18000,86400,172800,345600,sapwp,ABAP Update2 workprocess runtime exceeded", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(95, "immediate,18000,86400,172800,345600,sapwp,ABAP Spool workprocess runtime exceeded", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);
        setDefault(96, "immediate,18000,86400,172800,345600,sapwp,ABAP Equeue workprocess runtime exceeded", Periods.SAP_WORKPROCESS_TABLE_CHECK, (byte) 1, "minutes", 60);

        setDefault(17, "immediate,0,60000,120000,240000,port,Port is not reachable", Periods.HOST_PORT_SCAN, (byte) 2, "minutes", 60000);
        setDefault(42, "immediate,0,60000,120000,240000,task,Scheduled task failed", Periods.SCHEDULED_TASK, (byte) 2, "minutes", 60000);
        setDefault(58, "immediate,0,60000,120000,240000,icm,ICM is not running", Periods.SAP_ICM_CONTROL, (byte) 1, "minutes", 60000);
        setDefault(33, "immediate,0,0,0,60000,disk,Disk is not writable", Periods.DISK_WRITE_CHECK, (byte) 2, "minutes", 60000);

        setDefault(44, "immediate,0,-1,-1,-1,version,Old version", Periods.CHECK_LATEST_VERSION, (byte) 2, "severity", 1);
        setDefault(45, "immediate,0,-1,-1,-1,version,Old version", Periods.CHECK_LATEST_VERSION, (byte) 2, "severity", 1);

        setDefault(47, "immediate,0,60000,120000,240000,rfc,RFC connection is lost", Periods.CHECK_SAP_RFC_CONNECTION, (byte) 3, "minutes", 60000);
        setDefault(232, "immediate,-1,-1,1,-1,rfc,RFC Error", Periods.NONE, (byte) 3, "severity", 1);
        setDefault(233, "immediate,-1,-1,1,-1,sap,SAPHostController Web Service error", Periods.NONE, (byte) 3, "severity", 1);
        setDefault(234, "immediate,-1,1,-1,-1,sap,SRTUTIL - Web Service Error", Periods.SAP_SRTUTIL_ERRORS, (byte) 1, "severity", 1);
        setDefault(220, "immediate,0,60000,120000,240000,rfc,RFC Destination Ping Error", Periods.SAP_RFC_DESTINATION_CHECKER_CHECK, (byte) 1, "minutes", 60000);
        setDefault(221, "immediate,0,60000,120000,240000,rfc,RFC Destination Logon Error", Periods.SAP_RFC_DESTINATION_CHECKER_CHECK, (byte) 1, "minutes", 60000);

        setDefault(223, "immediate,4,3,2,1,sap,SAP Certificate will expire soon", Periods.SAP_STRUST_CHECK, (byte) 1, "days", 1);
        setDefault(224, "immediate,0,-1,-1,-1,sap,SAP Certificate is expired", Periods.SAP_STRUST_CHECK, (byte) 1, "severity", 1);
        setDefault(222, "immediate,0,-1,-1,-1,rfc,SAP Trust Manager Read Error", Periods.SAP_STRUST_CHECK, (byte) 1, "severity", 1);
        setDefault(230, "immediate,-1,-1,1,-1,sap,SAP System Parameter Changed", Periods.SAP_SYSTEM_PARAMETERS, (byte) 1, "severity", 1);
        setDefault(240, "immediate,-1,0,-1,-1,auth,SAP Authorization Violation", Periods.SAP_GOD_MODE, (byte) 1, "severity", 1);
        setDefault(1110, "immediate,5000,20000,50000,100000,beldelia,BeldeLia Database Size", Periods.HOURLY, (byte) 6, "num", 1);

        // These two use the wait trigger type instead of immediate; setTriggerType receives the
        // text as written.
        setDefault(13, "wait,0,60000,120000,180000,service,Service stopped", Periods.CHECK_SERVICE, (byte) 2, "minutes", 60000);
        setDefault(20, "wait,-1,0,-1,-1,service,Service can not be restarted", Periods.CHECK_SERVICE, (byte) 2, "severity", 1);

    }

    /**
     * Period length of the code's template-0 default, or of the placeholder when the code has no
     * default row.
     */
    private static long getPeriod(int code) {
        AlertSetting setting = getDefault(code);
        if (setting == null) {
            return 0;
        }
        return setting.period.time;
    }

    /**
     * Returns count, the number of setDefault calls made so far.
     */
    public static int defaultCount() {
        return count;
    }

    /**
     * Builds the JSON array of settings for one template, 0 giving the defaults. Codes 0 and 1 and
     * settings of class 0 are left out. For a template above 0 the period is taken from the
     * template-0 default of the same code, and for every template the unit and multiplier come
     * from there too.
     */
    public static SRJson json(int templateID) {
        SRJson json = new SRJson();
        SRJsonNode root = json.addArray("settings");
        // forEach on a ConcurrentHashMap follows no set order, so the array order can differ
        // between calls.
        settings.forEach((k, s) -> {
            if (s.code < 2) {
                return;
            }
            if (s.templateID != templateID) {
                return;
            }
            if (s.cls == 0) {
                return;
            }

            SRJsonNode node = new SRJsonNode();
            long period = s.period.time;
            AlertSetting def = getDefault(s.code);
            if (templateID > 0) {
                period = getPeriod(s.code);
            }
            node.add("id", s.id);
            node.add("code", s.code);
            node.add("info", s.info);
            node.add("group", s.group);
            node.add("name", s.name);
            node.add("warning", s.warning);
            node.add("critical", s.critical);
            node.add("fatal", s.fatal);
            node.add("dinfo", s.defaultInfo);
            node.add("dwarning", s.defaultWarning);
            node.add("dcritical", s.defaultCritical);
            node.add("dfatal", s.defaultFatal);
            node.add("mail", s.sendMail);
            node.add("sms", s.sendSMS);
            node.add("call", s.sendCall);
            // disabled is sent as 1 or 0, while the three notification flags are added as
            // booleans.
            node.add("disabled", s.disabled ? 1 : 0);
            node.add("period", period);
            node.add("cls", s.cls);
            node.add("clsn", SRItemType.name(s.cls));
            // def is never null because getDefault falls back to the placeholder, so the num and 1
            // fallbacks here are not reached.
            node.add("unit", def == null ? "num" : def.unit);
            node.add("multiply", def == null ? 1L : def.multiplier);
            root.addToArray(node);
        });

        return json;
    }

    /**
     * Loads every stored item-to-template link; on a read error it logs and leaves the map as it
     * was.
     */
    private static void readItemTemplates() {
        GenericTable table = database.getData("select itemkey,templateid from alert_setting_item_templates");
        if (table.error) {
            error("Cannot read alert setting item templates");
            return;
        }
        while (table.next()) {
            String key = table.getString("itemkey");
            int id = table.getInt("templateid");
            itemtemplate.put(key, id);
        }
    }
    /**
     * Loads templates not marked removed; a later row with the same id replaces an earlier one.
     */
    private static void readTemplates() {
        GenericTable table = database.getData("select id,priority,description,name,disabled from alert_setting_templates where removed=0");
        if (table.error) {
            error("Cannot read alert setting templates");
            return;
        }
        while (table.next()) {
            String name = table.getString("name");
            AlertSettingTemplate t = new AlertSettingTemplate(name);
            t.id = table.getInt("id");
            t.priority = table.getInt("priority");
            t.disabled = table.getBoolean("disabled");
            t.description = table.getString("description");
            templates.put(t.id, t);
        }
    }
    /**
     * Loads the template-0 rows with both current and def* thresholds as stored. They must be in
     * settings before template rows are read, because read() copies default thresholds from them.
     */
    private static void readDefaults() {
        GenericTable table = database.getData("select id,templateid, hostid,itemtype,itemid,itemkey,type,code,name,cls,info,warning,critical,fatal,definfo,defwarning,defcritical,deffatal,sendsms,sendcall,sendmail,grp,datatype,minval,maxval,disabled  from alert_settings where templateid=0");
        if (table.error) {
            error("Cannot read alert settings");
            return;
        }
        while (table.next()) {
            AlertSetting s = new AlertSetting();
            s.setTriggerType(table.getString("type"));
            s.templateID = table.getInt("templateid");
            s.name = table.getString("name");
            s.code = table.getInt("code");
            s.id = table.getLong("id");
            s.info = table.getLong("info");
            s.warning = table.getLong("warning");
            s.critical = table.getLong("critical");
            s.fatal = table.getLong("fatal");
            s.defaultInfo = table.getLong("definfo");
            s.defaultWarning = table.getLong("defwarning");
            s.defaultCritical = table.getLong("defcritical");
            s.defaultFatal = table.getLong("deffatal");
            s.group = table.getString("grp");
            s.sendSMS = table.getBoolean("sendsms");
            s.sendCall = table.getBoolean("sendcall");
            s.sendMail = table.getBoolean("sendmail");
            s.disabled = table.getBoolean("disabled");
            s.cls = table.getByte("cls");
            s.unit = table.getString("unit");
            s.multiplier = table.getLong("multiplier");
            s.init();
            settings.put(s.hash(), s);
        }

    }
    /**
     * Templates and item links are read first, then defaults, then template rows; each step logs
     * and stops on its own read error, keeping whatever earlier steps loaded.
     */
    private static void read() {
        readTemplates();
        readItemTemplates();
        readDefaults();

        // Template rows carry no def* columns; their default thresholds are filled from the
        // template-0 entry of the same code, using its current info, warning, critical and fatal
        // values rather than its def* values, so an edited default becomes the default shown for
        // every template.
        GenericTable table = database.getData("select id,templateid, hostid,itemtype,itemid,itemkey,type,code,name,cls,info,warning,critical,fatal,sendsms,sendcall,sendmail,grp,datatype,minval,maxval,disabled  from alert_settings where templateid>0");
        if (table.error) {
            error("Cannot read alert settings");
            return;
        }
        while (table.next()) {
            AlertSetting s = new AlertSetting();
            s.setTriggerType(table.getString("type"));
            s.templateID = table.getInt("templateid");
            s.name = table.getString("name");
            s.code = table.getInt("code");
            s.id = table.getLong("id");
            s.info = table.getLong("info");
            s.warning = table.getLong("warning");
            s.critical = table.getLong("critical");
            s.fatal = table.getLong("fatal");
            s.group = table.getString("grp");
            s.sendSMS = table.getBoolean("sendsms");
            s.sendCall = table.getBoolean("sendcall");
            s.sendMail = table.getBoolean("sendmail");
            s.disabled = table.getBoolean("disabled");
            s.cls = table.getByte("cls");
            s.unit = table.getString("unit");
            s.multiplier = table.getLong("multiplier");
            // When no template-0 row exists for the code, getDefault returns the shared
            // placeholder and its thresholds are copied instead.
            AlertSetting def = getDefault(s.code);
            if (def != null) {
                s.defaultCritical = def.critical;
                s.defaultFatal = def.fatal;
                s.defaultInfo = def.info;
                s.defaultWarning = def.warning;
            }

            s.init();
            settings.put(s.hash(), s);
        }

    }

    /**
     * Returns the live map itself, so callers see later changes and any change they make goes
     * straight into the shared table.
     */
    public static ConcurrentHashMap<String, AlertSetting> settings() {
        return settings;
    }
}
