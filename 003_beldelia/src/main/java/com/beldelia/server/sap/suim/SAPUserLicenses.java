/*
 * Builds a per-user license list for one SAP system over RFC. `checkList` first loads the English
 * license-type labels from TUTYPNOW if none are cached yet, then calls SLIM_IF_LIST_USERTYPES and
 * merges each returned row into the user map. Both steps run asynchronously through
 * `rfc.addRequest`, and the caller's listener finally receives either success or the first error.
 * `users()` and `json()` expose the collected data afterwards.
 */
package com.beldelia.server.sap.suim;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.sap.rfc.SAPUser;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class SAPUserLicenses {

    Manager manager;
    private SAPRFCController rfc;
    /**
     * Keyed by BNAME. Existing entries are updated in place on each scan, and this class removes
     * none of them.
     */
    private ConcurrentHashMap<String, SAPUser> users = new ConcurrentHashMap<>();
    /**
     * Maps a USERTYP code to its label. It is filled once, because `checkList` reloads it only
     * while it is empty.
     */
    public HashMap<String, String> types = new HashMap<>();

    public SAPUserLicenses(SAPRFCController rfc) {
        this.rfc = rfc;
    }

    /**
     * Returns true once the request chain has started, and the listener is called later. When the
     * labels are missing, loading them comes first and the scan runs only if that succeeds.
     */
    public boolean checkList(CallListener listener) {
        if (!rfc.connected()) {
            return error(listener, CallResult.error("RFC is not connected"));
        }
        if (types.isEmpty()) {
            getTypes(new CallListener() {
                @Override
                public boolean completed(CallResult result) {
                    if (result.error) {
                        return error(listener, result);
                    } else {
                        return scan(listener);
                    }
                }
            });
            return true;
        }

        return scan(listener);
    }

    /**
     * Notifies the listener before logging, and returns false so that callbacks can return its
     * result directly.
     */
    private boolean error(CallListener listener, CallResult r) {
        listener.completed(r);
        String msg = r.message;
        Debugger.error("Error in SAPUsers. SID:" + rfc.instance().sCode() + " ERROR:" + msg);
        SRFileLogger.logDaily("sap_user_licenses", "ERROR in " + rfc.instance().sCode() + " - " + msg);
        return false;
    }

    /**
     * load label names for license types
     */
    private boolean getTypes(CallListener listener) {
        try {
            return _getTypes(listener);
        } catch (Exception e) {
            return error(listener, CallResult.error(e));
        }
    }

    private boolean _getTypes(CallListener listener) {
        SAPRFCTableReader reader = new SAPRFCTableReader(rfc.connector());
        // Only the English label texts are read.
        reader.table(SAPRFCTables.TUTYPNOW)
            .fields(new String[] {
                "USERTYP", "UTYPTEXT"
            })
            .filter("LANGU = 'E'");

        rfc.addRequest(new RFCRequest(reader, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest request) {
                try {
                    return typesLoaded(listener, request);
                } catch (Exception e) {
                    return error(listener, CallResult.error(e));
                }
            }
        }));

        return true;
    }

    private boolean typesLoaded(CallListener listener, RFCRequest request) {
        SAPRFCTableReader reader = request.tableReader;
        if (request.error) {
            return error(listener, CallResult.error(request.errorText));
        }
        // A table-read error is reported separately from an RFC-level request error.
        if (reader.error) {
            return error(listener, CallResult.error("SAPUserLicenses.getTypes TableReadError :" + reader.errorText));
        }
        // An empty label table fails the whole list. `types` then stays empty, so the next
        // `checkList` tries to load it again.
        if (reader.empty()) {
            return error(listener, CallResult.error("Cannot read license definition table"));
        }
        SAPRFCTableRow row;
        while ((row = reader.next()) != null) {
            // The codes and labels are stored untrimmed, so `typeName` only finds codes that match
            // them exactly.
            String type = row.get("USERTYP");
            String name = row.get("UTYPTEXT");
            types.put(type, name);
        }
        return listener.completed(CallResult.success());
    }

    /**
     * Uses SLIM_IF_LIST_USERTYPES to list user licenses
     */
    private boolean scan(CallListener listener) {
        try {
            return _scan(listener);
        } catch (Exception e) {
            return error(listener, CallResult.error(e));
        }
    }

    private boolean _scan(CallListener listener) {
        rfc.addRequest(new RFCRequest(SAPRFCFunctions.SLIM_IF_LIST_USERTYPES, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest request) {
                try {
                    return licensesLoaded(listener, request);
                } catch (Exception e) {
                    return error(listener, CallResult.error(e));
                }
            }
        }));
        return true;
    }

    private boolean licensesLoaded(CallListener listener, RFCRequest request) {
        if (request.error) {
            return error(listener, CallResult.error("RFCE:" + request.errorText + " " + request.debug));
        }
        // The result rows come from the function's SLIM_USR_TYPE_LIST table. If that table is
        // missing, the whole result is treated as an error.
        JCoTable typesTable = request.function.table("SLIM_USR_TYPE_LIST");
        if (typesTable == null) {
            return error(listener, CallResult.error("Cannot read table SLIM_USR_TYPE_LIST from RFC"));
        }
        for (int i = 0; i < typesTable.getNumRows(); i++) {
            // `setRow` moves the table cursor, so the `getString` calls that follow read row i.
            typesTable.setRow(i);
            String name = typesTable.getString("BNAME");

            SAPUser user = users.get(name);
            if (user == null) {
                user = new SAPUser();
                users.put(name, user);
            }

            user.created = typesTable.getString("ERDAT");
            user.lastLogin = typesTable.getString("TRDAT");
            // Both ages are counted from dates in yyyy-MM-dd form.
            long lastLoginDaysPassed = Utils.daysPassed(user.lastLogin, "yyyy-MM-dd");
            long createdDaysPassed = Utils.daysPassed(user.created, "yyyy-MM-dd");
            // Falls back to creation age when the last-login count is below 0. Example: last
            // login 0 gives 0.
            user.inactiveDays = lastLoginDaysPassed >= 0 ? lastLoginDaysPassed : createdDaysPassed;
            user.name = name;
            user.type = typesTable.getString("USTYP");
            user.cls = typesTable.getString("CLASS");
            user.licenseType = typesTable.getString("LIC_TYPE");
            // The label is resolved at scan time. A code with no label gets "-" and is not
            // refreshed until the next scan.
            user.licenseTypeName = typeName(user.licenseType);
        }
        return listener.completed(CallResult.success());
    }

    public String typeName(String code) {
        // Returns "-" for codes that are not in the loaded label table.
        return types.getOrDefault(code, "-");
    }

    public ArrayList<SAPUser> users() {
        // Returns a new list, so callers can iterate it while a scan updates the map.
        return new ArrayList<>(users.values());
    }

    /**
     * Serializes each user under short keys in a "users" array.
     */
    public String json() {
        SRJson ret = new SRJson();
        SRJsonNode a = ret.addArray("users");
        for (SAPUser u : users.values()) {
            SRJsonNode n = new SRJsonNode();
            n.add("usr", u.name);
            n.add("lict", u.licenseType);
            n.add("lictn", u.licenseTypeName);
            n.add("utp", u.type);
            n.add("cls", u.cls);
            n.add("logd", u.lastLogin);
            n.add("crtd", u.created);
            a.addToArray(n);
        }
        return ret.toString();
    }

}
