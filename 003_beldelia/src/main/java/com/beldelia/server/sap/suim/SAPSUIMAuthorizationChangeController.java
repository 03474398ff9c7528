/*
 * Collects role-change records from SAP change documents and checks each one against blacklist
 * rules for the current system. `execute` runs `scan` when the polling period has passed or a scan
 * was forced. The scan requests CDHDR headers for object class PFCG, and `headersLoaded` caches
 * them by key before requesting the matching CDPOS positions. `changesLoaded` parses those
 * positions, evaluates them through `check`, and queues one insert per record. The scans share
 * three pieces of state: the `headers` cache, the `checks` set of evaluated record hashes, and the
 * `maxChangeNR` cursor that places the next scan's window.
 */
package com.beldelia.server.sap.suim;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.database.blacklist.BlackList;
import com.beldelia.server.database.blacklist.BlackListEntry;
import com.beldelia.server.database.blacklist.BlackListGroup;
import com.beldelia.server.database.blacklist.BlackListRule;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.RFCCaller;

import java.util.concurrent.ConcurrentHashMap;

public class SAPSUIMAuthorizationChangeController extends RFCCaller {

    /**
     * Compared against `Periods.SAP_SUIM_AUTHORIZATION_CHANGES` in `execute` to decide whether a
     * scheduled scan is due.
     */
    private Time timeRead = new Time();
    /**
     * Volatile because `forceScan()` can set it from another thread. The scan request lambda
     * clears it when a forced scan actually starts.
     */
    private volatile boolean forceScan = false;

    /**
     * Headers keyed by `SUIMAuthorizationChangeHeader.key()`. CDPOS rows look up their header
     * through `headerKey()`, and rows with no cached header are skipped.
     */
    private ConcurrentHashMap<String, SUIMAuthorizationChangeHeader> headers = new ConcurrentHashMap<>();
    /**
     * Hashes of change records already evaluated, so overlapping scan windows do not check or
     * alert on the same record twice.
     */
    private ConcurrentHashMap<String, Boolean> checks = new ConcurrentHashMap<>();
    public volatile String error = "";
    /**
     * Largest CHANGENR seen in the last CDPOS result. While it is blank, the next scan falls back
     * to the last seven days by UDATE.
     */
    private String maxChangeNR = "";
    /**
     * Blacklist group name, kept separate for each system by appending `system.id`.
     */
    private String groupKey = "";

    public SAPSUIMAuthorizationChangeController(SAPRFCController controller) {
        super("SAPSUIMAuthorizationChangeController", controller);
        defineCheck("sap.authorization-changes", "Authorization changes",
            () -> {
                return Periods.SAP_SUIM_AUTHORIZATION_CHANGES.time;
            }
        );
        groupKey = "SAPSuimAuthorizationChanges_" + system.id;
    }

    @Override
    public boolean execute() {
        // Without a connection the method reports failure and does not scan.
        if (!controller.connected()) {
            error("RFC is not connected");
            return false;
        }
        // A scan exception is only logged, and `execute` still returns true.
        if (timeRead.elapsed(Periods.SAP_SUIM_AUTHORIZATION_CHANGES) || forceScan) {
            try {
                scan();
            } catch (Exception e) {
                error(e.getMessage());
            }
        }
        return true;
    }

    /**
     * Clearing `checks` makes every record in the next window be evaluated again. Rows already
     * stored are not duplicated, because the insert ignores a conflicting hash.
     */
    public void forceScan() {
        forceScan = true;
        checks.clear();
        log("Force scan");
    }

    private boolean scan() {
        // `requestCheck` receives two callbacks: `headersLoaded` handles the result, and the
        // lambda builds and dispatches the CDHDR read.
        return requestCheck("sap.authorization-changes", "Authorization-change records collected and evaluated.",
            this::headersLoaded, listener -> {
            log("Scan started");
            forceScan = false;
            SAPRFCTableReader reader = new SAPRFCTableReader(connector);
            reader.table(SAPRFCTables.CDHDR).fields(new String[] {
                "OBJECTCLAS", "OBJECTID", "CHANGENR", "USERNAME","UDATE", "UTIME", "TCODE","CHANGE_IND", "MANDANT"
            });
            String info = "";
            if (maxChangeNR.isBlank()) {
                long fromDay = new SAPTime().minusDay(7).dayLong();
                info = "udate >=" + fromDay;
                reader.filter("UDATE >= '" + fromDay + "'");
            } else {
                // Steps back 10 change numbers so the window overlaps the previous one. For
                // example, a cursor of 0000001234 becomes 1224, which is formatted as 0000001224,
                // and values below 10 are clamped to 0.
                long lastNr = Utils.toLong(maxChangeNR) - 10;
                if (lastNr < 0) {
                    lastNr = 0;
                }
                String strLastNr = String.format("%010d", lastNr);
                reader.filter("CHANGENR >= '" + strLastNr + "'");
                info = "changenr >=" + strLastNr;
            }
            // Appended to the first filter with AND, so both the window condition and the PFCG
            // class apply.
            reader.filter(" AND ( OBJECTCLAS = 'PFCG' )");

            log("CDHDR Header load requested");
            RFCRequest request = new RFCRequest(reader, listener);
            // The filter text travels with the request so that `headersLoaded` can log it.
            request.data = info;
            request.execute(connector);
        });
    }

    private boolean headersLoaded(RFCRequest request) {
        log("Header scan finished");
        if (request.error) {
            return error("CDHDR " + request.errorText);
        }

        SAPRFCTableReader reader = request.tableReader;
        if (reader.empty()) {
            log("No change headers found - Filter:" + request.data);
            checkSummary("No authorization-change headers found for " + request.data + ".");
            return true;
        }
        // String sentinel compared lexicographically. Zero-padded change numbers of equal length
        // compare the same way as their numeric values.
        String minNr = "99999999999999999";
        int headerCount = 0;
        SAPRFCTableRow row;
        while ((row = reader.next()) != null) {
            SUIMAuthorizationChangeHeader h = new SUIMAuthorizationChangeHeader();
            h.objectClass = row.get("OBJECTCLAS").trim();
            h.objectID = row.get("OBJECTID").trim();
            h.changeNR = row.get("CHANGENR").trim();
            h.user = row.get("USERNAME").trim();
            h.udate = row.get("UDATE").trim();
            h.utime = row.get("UTIME").trim();
            h.tcode = row.get("TCODE").trim();
            h.chindex = row.get("CHANGE_IND").trim();
            h.client = row.get("MANDANT").trim();

            headerCount++;
            if (h.changeNR.compareTo(minNr) < 0) {
                minNr = h.changeNR;
            }

            String key = h.key();
            log("Header Key:" + key);
            headers.put(key, h);
        }

        log(headerCount + " change headers found. min number is " + minNr + " Query: " + request.data);
        // One CDPOS read starting at the smallest header number covers every header from this
        // batch. It may also return positions whose header is not cached, and those are skipped
        // later.
        SAPRFCTableReader cdposReader = new SAPRFCTableReader(connector);
        cdposReader.table(SAPRFCTables.CDPOS).fields(new String[] {
            "OBJECTCLAS", "TABKEY", "OBJECTID", "CHANGENR", "TABNAME", "FNAME", "VALUE_NEW", "MANDANT"
        })
            .additionalFields(new String[] {
                "VALUE_OLD"
            })
            .filter("CHANGENR >= '" + minNr + "'")
            .filter(" AND ( OBJECTCLAS = 'PFCG' )");

        log("Requesting CDPOS");
        // An exception in `changesLoaded` is reported as a failed check and logged, instead of
        // escaping the RFC callback.
        RFCRequest cdposRequest = new RFCRequest(cdposReader, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest request) {
                try {
                    return changesLoaded(request);
                } catch (Exception e) {
                    checkFailure(e.getMessage());
                    return error("CDPOS " + e.getMessage());
                }
            }
        });
        cdposRequest.execute(connector);
        // Returns as soon as the CDPOS request is dispatched; the outcome is reported later by
        // `changesLoaded`.
        return true;
    }

    private boolean changesLoaded(RFCRequest request) {
        log("CPOS loaded");

        if (request.error) {
            checkFailure(request.errorText);
            return error("CDPOS " + request.errorText);
        }

        SAPRFCTableReader reader = request.tableReader;
        // An empty result leaves `maxChangeNR` and the check summary unchanged.
        if (reader.empty()) {
            log("CDPOS - Table is empty");
            return true;
        }

        // The maximum is taken over every CDPOS row, including rows skipped below, so the cursor
        // still advances past positions that have no cached header.
        String maxNr = "";
        int parsedCount = 0;
        SAPRFCTableRow row;
        while ((row = reader.next()) != null) {
            SUIMAuthorizationChangeRecord change = new SUIMAuthorizationChangeRecord();
            change.objectClass = row.get("OBJECTCLAS").trim();
            change.objectID = row.get("OBJECTID").trim();
            change.changeNR = row.get("CHANGENR").trim();

            String key = change.headerKey();
            if (change.changeNR.compareTo(maxNr) > 0) {
                maxNr = change.changeNR;
            }
            SUIMAuthorizationChangeHeader header = headers.get(key);
            if (header == null) {
                continue;
            }

            change.tabKey = row.get("TABKEY").trim();
            change.client = row.get("MANDANT").trim();

            // A record that fails to parse is neither evaluated nor stored; it only marks the
            // check as partial.
            if (!change.parse()) {
                checkPartial("Some authorization-change records could not be parsed: " + change.parseError);
                log("PARSE-ERROR - Class:" + change.objectClass
                    + " ID:" + change.objectID
                    + " NR:" + change.changeNR
                    + " KEY:" + change.tabKey
                    + " Error:" + change.parseError);
                continue;
            }
            parsedCount++;
            log("PARSED - Class:" + change.objectClass
                + " ID:" + change.objectID
                + " NR:" + change.changeNR
                + " KEY:" + change.tabKey
                + " Object:" + change.objectName
                + " Field:" + change.authField);
            // These fields are assigned before `hash()` is called and before the record is
            // evaluated.
            change.tabName = row.get("TABNAME").trim();
            change.fieldName = row.get("FNAME").trim();
            change.oldValue = row.get("VALUE_OLD").trim();
            change.newValue = row.get("VALUE_NEW").trim();
            change.sid = system.id;
            change.scode = system.getCode();

            String hash = change.hash();
            // already evaluated records are not stored again
            if (checks.containsKey(hash)) {
                continue;
            }

            boolean checkOut = false;
            // When evaluation throws, the hash is not recorded, so a later overlapping scan
            // retries the record. The record is still inserted, with checked set to 0.
            try {
                checkOut = check(header, change);
                checks.put(hash, true);
            } catch (Exception e) {
                checkPartial("Some authorization-change records could not be evaluated: " + e.getMessage());
                checkOut = false;
                error(Utils.exception(e));
            }

            // The `parsed` column is always 1, because unparsed records never reach this point.
            String sql = "insert into sap_suim_authorization_changes "
                + "(sid, scode, sname, client, objectclass, objectid, changenr, tm, username, "
                + "udate, utime, tcode, chindex,tabname, valueold, valuenew, tabkey, action, "
                + "fieldname, authfield, objectname, created, parsed, checked,blacklisted, hash) "
                + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
                + "ON CONFLICT(hash) DO NOTHING;";
            // Timestamp built by concatenating the header's UDATE and UTIME strings.
            String tm = header.udate + header.utime;
            long created = System.currentTimeMillis();
            SRQuery query = new SRQuery(sql, system.id, system.getCode(), system.name, change.client,
                change.objectClass, change.objectID, change.changeNR, tm, header.user,
                header.udate, header.utime, header.tcode, header.chindex, change.tabName,
                change.oldValue, change.newValue, change.tabKey, change.action, change.fieldName,
                change.authField, change.objectName, created, 1, checkOut ? 1 : 0, change.blackListed ? 1 : 0, hash);
            manager.dbSAP.queue(query);
        }
        // Sets the cursor used by the next `scan` to place its CDPOS window.
        maxChangeNR = maxNr;

        log(reader.rowCount() + " change records found. " + parsedCount + " parsed.   max number is " + maxChangeNR);
        checkSummary("Authorization changes checked; " + parsedCount + " records parsed, through change " + maxChangeNR + ".");
        // Resets the public error text after a pass that completed.
        error = "";
        return true;
    }

    /**
     * The "contains" operator is a case-sensitive substring test, and every other operator is a
     * case-insensitive equality test. A pass returns a success whose message names the field,
     * operator and value; a fail returns an error with an empty message.
     */
    private CallResult check(String op, String p1, String p2, String msg) {
        boolean pass = false;
        if (op.equals("contains")) {
            if (p1.contains(p2)) {
                pass = true;
            }
        } else if (p1.equalsIgnoreCase(p2)) {
            pass = true;
        }

        if (pass) {
            return CallResult.success(msg + " " + op + " " + p2 + " ");
        } else {
            return CallResult.error("");
        }
    }

    /**
     * Always returns true, and with no group or an empty group no rule is applied. An entry
     * matches when every one of its rules passes. A rule with an unknown name never counts, so an
     * entry containing one cannot match, while an entry with zero rules always matches. Each
     * matching entry raises its own alert.
     */
    private boolean check(SUIMAuthorizationChangeHeader header, SUIMAuthorizationChangeRecord change) {
        BlackListGroup group = BlackList.group(groupKey);
        if (group == null || group.empty()) {
            return true;
        }
        BlackListEntry matched = null;
        for (BlackListEntry entry : group.entries.values()) {
            int conditions = 0;
            String hits = "";
            for (BlackListRule rule : entry.rules) {
                CallResult result;
                switch (rule.name) {
                    case "object":
                        result = check(rule.operator, change.objectName, rule.value, "Object Name");
                        if (!result.error) {
                            hits += result.message;
                            conditions++;
                        }
                        break;
                    case "authfield":
                        result = check(rule.operator, change.authField, rule.value, "Authorization");
                        if (!result.error) {
                            hits += result.message;
                            conditions++;
                        }
                        break;
                    case "newvalue":
                        result = check(rule.operator, change.newValue, rule.value, "Value");
                        if (!result.error) {
                            hits += result.message;
                            conditions++;
                        }
                        break;
                    default:
                        break;
                }
            }

            if (conditions >= entry.rules.size()) {
                createAlert(header, entry, hits);
                // Because this flag is set before the insert is built in `changesLoaded`, the
                // inserted row carries blacklisted set to 1.
                change.blackListed = true;
                String sql = "update sap_suim_authorization_changes set blacklisted=? where hash=?";
                SRQuery query = new SRQuery(sql,
                    System.currentTimeMillis(),
                    change.hash());
                manager.dbSAP.queue(query);
            }
        }
        return true;
    }

    /**
     * Returns without alerting when alert setting 235 is disabled for the system. The match is
     * also written through `error()`, which overwrites the public error text.
     */
    private void createAlert(SUIMAuthorizationChangeHeader h, BlackListEntry m, String p) {
        AlertSetting setting = AlertSettings.get(system, 235);
        if (setting.disabled) {
            return;
        }
        String title = setting.name;
        String info = p;
        String details = "There is an authorization change that is listed in blacklist rules."
            + "\n User:" + h.user + " Date:" + h.udate + " - " + h.utime + " TCode:" + h.tcode
            + " .\n Please check SUIM > Authorization changes to get more info about authorization changes.";

        error("MATCH " + p + " " + details.replaceAll("\n", ""));

        // The alert type comes from the matched blacklist entry, and the alert is marked permanent
        // before it is queued.
        SRAlert alert = manager.alerts.creator.create(system, m.alerttype, 235,
            title, info, details);
        alert.permanent = true;
        manager.alerts.queue(alert);
    }

    /**
     * Returns false so that callers can end a callback with `return error(...)`.
     */
    private boolean error(String text) {
        error = "Error - " + text;
        SRFileLogger.logDaily("sap_authorization_changes_" + system.getCode(), "ERROR in " + instance.sCode() + " - " + text);
        return false;
    }

    /**
     * Returns true so that callers can chain it inside a boolean return.
     */
    private boolean log(String text) {
        SRFileLogger.logDaily("sap_authorization_changes_" + system.getCode(), instance.sCode() + " - " + text);
        return true;
    }

}
