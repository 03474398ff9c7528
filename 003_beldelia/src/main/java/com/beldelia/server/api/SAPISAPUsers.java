/*
 * Answers user-related API operations for one SAP system, chosen by the sid parameter, and get()
 * dispatches on the op parameter. Some operations query the system live: they build an RFCRequest
 * with a listener and queue it on the system's connected RFC controller, and the listener later
 * writes the JSON reply through sendHttpResponse. Other operations read snapshot rows from the
 * dbSAP database and return the JSON string directly. Every path first resolves sid to a SAPSystem
 * and answers with a JSON error when it is unknown, or, on RFC paths, when no RFC connection
 * exists.
 */
package com.beldelia.server.api;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.sap.rfc.SAPUser;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.rfc.RFCRequestListener;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.statics.Timeouts;
import com.beldelia.server.system.SAPSystem;

import java.util.HashMap;

public class SAPISAPUsers {
    /**
     * Supplies the request parameters, the manager with its systems and databases, and the
     * response methods that every operation uses.
     */
    private RequestContainer api;

    public SAPISAPUsers(RequestContainer api) {
        this.api = api;
    }

    /**
     * Routes by op, and any op not listed falls through to an error that names this class and the
     * op value. A switch on a null String throws NullPointerException, so the op parameter must be
     * present.
     */
    public String get() {

        String op = api.request.getParameter("op");

        switch (op) {
            case "userswithadminprofile":
                return usersWithAdminProfile();
            case "loggedusers":
                return loggedUsers();
            case "inactiveusers":
                return inactiveUsers();
            case "userlicenses":
                return userLicenses();
            case "lockedvalidusers":
                return lockedValidUsers();
            case "customfilter":
                return customFilter();
            case "suim_authorization_changes":
                return suimAuthorizationChanges();

        }

        return JsonUtils.error("Incorrect Operation." + "SAPISAPUsers" + ":" + op);

    }

    /**
     * Reads UST04 rows whose profile is SAP_ALL or SAP_NEW over RFC and reports one entry per
     * user, with both profile flags merged.
     */
    private String usersWithAdminProfile() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        SAPRFCController rfc = system.getConnectedRFC();
        if (rfc == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");

        SAPRFCTableReader reader = new SAPRFCTableReader(rfc.connector());
        reader.table(SAPRFCTables.UST04).filter("PROFILE IN ('SAP_ALL','SAP_NEW')");

        RFCRequest req = new RFCRequest(reader, api, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest req) {

                if (req.error) {
                    return req.sendHttpResponse(JsonUtils.error("RFCE:" + req.errorText + " " + req.debug));
                }

                SAPRFCTableReader reader = req.tableReader;

                // Keyed by BNAME, so a user holding both profiles yields one SAPUser; the rows
                // (U1, SAP_ALL) and (U1, SAP_NEW) give a single U1 with sa=X and sn=X.
                HashMap<String, SAPUser> users = new HashMap<>();
                SAPRFCTableRow row;
                while ((row = reader.next()) != null) {

                    String user = row.get("BNAME");
                    String profile = row.get("PROFILE");

                    SAPUser userr = users.get(user);
                    if (userr == null) {
                        userr = new SAPUser();
                        userr.name = user;
                        users.put(user, userr);
                    }

                    if (profile.equals("SAP_ALL")) userr.sapAll = true;
                    if (profile.equals("SAP_NEW")) userr.sapNew = true;

                }

                SRJson json = new SRJson();
                SRJsonNode jusers = json.addArray("users");

                // HashMap iteration order is unspecified, so the users array has no defined order.
                for (SAPUser user : users.values()) {

                    SRJsonNode juser = new SRJsonNode();

                    juser.add("us", user.name);
                    juser.add("sa", user.sapAll ? "X" : "");
                    juser.add("sn", user.sapNew ? "X" : "");
                    // wht tells whether the user is on the system's white list under the
                    // users_with_admin_profile key.
                    juser.add("wht", system.whiteList.exist("users_with_admin_profile", user.name));

                    jusers.addToArray(juser);

                }

                return req.sendHttpResponse(json.toString());

            }
        });

        // Queues the request; the listener sends the real reply later, and the string returned
        // below is only what this method hands back to get().
        rfc.addRequest(req);

        return JsonUtils.error("Cannot get user profile info");

    }

    /**
     * Lists the sessions reported by TH_USER_LIST, at most limit rows and never more than 1000.
     */
    private String loggedUsers() {

        int sid = Web.getParameterInteger(api.request, "sid");
        int plimit = Web.getParameterInteger(api.request, "limit");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        SAPRFCController rfc = system.getConnectedRFC();
        if (rfc == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");

        RFCRequest req = new RFCRequest(SAPRFCFunctions.TH_USER_LIST, api, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest req) {

                if (req.error) {
                    return req.sendHttpResponse(JsonUtils.error("RFCE:" + req.errorText + " " + req.debug));
                }

                JCoTable TH_USER_LIST = req.function.table("USRLIST");
                if (TH_USER_LIST == null) {
                    return req.sendHttpResponse(JsonUtils.error("Cannot read table TH_USER_LIST - USRLIST from RFC"));
                }

                // The cap is applied inside the listener, but the JSON limit field still echoes
                // the requested value, so limit=5000 reports 5000 and emits at most 1000 users.
                int limit = plimit;
                if (limit > 1000) limit = 1000;

                SRJson json = new SRJson();
                json.add("limit", plimit);

                SRJsonNode jusers = json.addArray("users");

                JCOTableReader reader = new JCOTableReader(TH_USER_LIST);

                for (int i = 0; i < TH_USER_LIST.getNumRows() && i < limit; i++) {

                    // setRow moves the table cursor, and the JCOTableReader built on the same
                    // table then reads the current row.
                    TH_USER_LIST.setRow(i);

                    byte type = reader.getByte("TYPE");

                    // 01 - SAP GUI
                    // 02 - VMC
                    // 04 - Dialog
                    // 32 - RFC
                    // 64 - HTTP

                    String stype = "" + type;
                    // The cases are the hex forms of the codes listed above (0x20 is 32, 0x40 is
                    // 64). Any other code keeps its decimal text, so a type of 8 is sent as "8".
                    switch (type) {
                        case 0x01:
                            stype = "GUI";
                            break;
                        case 0x02:
                            stype = "VMC";
                            break;
                        case 0x04:
                            stype = "Dialog";
                            break;
                        case 0x20:
                            stype = "RFC";
                            break;
                        case 0x40:
                            stype = "HTTP";
                            break;

                    }


                    SRJsonNode juser = new SRJsonNode();

                    juser.add("cl", reader.getString("MANDT"));
                    juser.add("us", reader.getString("BNAME"));
                    juser.add("sr", reader.getString("HOSTADDR"));
                    juser.add("tr", reader.getString("TERM"));
                    juser.add("tm", reader.getString("ZEIT"));
                    juser.add("t", stype);
                    juser.add("tc", reader.getString("TCODE"));

                    jusers.addToArray(juser);

                }

                return req.sendHttpResponse(json.toString());

            }
        });

        rfc.addRequest(req);

        return JsonUtils.error("Cannot get logged users");

    }

    /**
     * Reads users of type A or S that are valid, unlocked and inactive from the latest snapshot in
     * sr_sap_users, rather than over RFC.
     */
    private String inactiveUsers() {

        int sid = Web.getParameterInteger(api.request, "sid");

        int plimit = Web.getParameterInteger(api.request, "limit");
        int pdays = Web.getParameterInteger(api.request, "days");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        int limit = plimit;
        if (limit > 1000) limit = 1000;

        int days = pdays;

        // Only rows whose changed equals the newest changed value for the sid are read, which is
        // the most recent import. wht is nonzero when the name appears in sap_white_list for this
        // sid under app inactiveusers.
        String sql = "select name,owner,created,lastlogindate,lastlogintime,inactivedays,passwordcreationdate,type,cls,locked," +
                "lockdate,lockreason,validfrom,validto,valid,changed,EXISTS (SELECT 1 FROM sap_white_list WHERE value = ssu.name and sid=ssu.sid and app='inactiveusers') AS wht  from sr_sap_users ssu where valid=1 and locked=0  and type in('A','S') and sid=? " +
                " and changed=(select max(changed) from sr_sap_users where sid=ssu.sid)";

        // A positive days selects users inactive longer than days, most inactive first. Otherwise
        // days is forced to 30 and the query instead lists users inactive for at most 30 days,
        // ordered by last logon. For example, days=90 gives inactivedays>90, and days=0 gives
        // inactivedays<=30.
        if (pdays > 0) {

            sql += "and inactivedays>? order by inactivedays desc ";


        } else {
            days = 30;
            sql += " and inactivedays<=? order by lastlogindate,lastlogintime";
        }

        // limit is concatenated into the SQL, not bound, and was capped at 1000 above.
        sql += " limit " + limit;

        // The bind order matches the placeholders: sid first, then days.
        GenericTable table = api.manager.dbSAP.getData(sql, sid, days);

        if(table.error) return table.toJSON().toString();

        SRJson json = new SRJson();

        SRJsonNode jusers = json.addArray("users");

        int total=0;
        int whites=0;

        while (table.next()) {

            SRJsonNode juser = new SRJsonNode();

            String usr = table.getString("name");
            long ld = table.getLong("lastlogindate");
            // A zero lastlogindate is shown as "-" instead of a date and time.
            String ldd = ld > 0 ? ld + " " + table.getString("lastlogintime") : "-";

            long created = table.getLong("created");
            byte wht = table.getByte("wht");
            // total counts every returned row and whites counts the rows on the white list; both
            // are added to the JSON after the array.
            total++;
            if(wht>0) whites++;

            String crtd = created > 0 ? created + "" : "-";

            juser.add("usr", usr);
            juser.add("cls", table.getString("cls"));
            juser.add("crtu", table.getString("owner"));
            juser.add("utp", table.getString("type"));
            juser.add("crtd", crtd);
            juser.add("logd", ldd);
            juser.add("pcd", table.getString("passwordcreationdate"));
            juser.add("pld", table.getString("lockdate"));
            juser.add("lck", table.getByte("locked"));
            juser.add("lckr", table.getString("lockreason"));
            juser.add("days", table.getLong("inactivedays"));
            juser.add("wht", wht);
            juser.add("chn", table.getLong("changed"));

            jusers.addToArray(juser);

        }

        table.close();
        table = null;

        json.add("total",total);
        json.add("whites",whites);

        return json.toString();

    }

    /**
     * Lists users that are locked but still valid from the latest snapshot, capped at 1000 rows.
     * Unlike inactiveUsers, it reports no white-list flag and no totals.
     */
    private String lockedValidUsers() {

        int sid = Web.getParameterInteger(api.request, "sid");

        int plimit = Web.getParameterInteger(api.request, "limit");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        int limit = plimit;
        if (limit > 1000) limit = 1000;

        String sql = "select name,owner,created,lastlogindate,lastlogintime,inactivedays,passwordcreationdate,type,cls,locked," +
                "lockdate,lockreason,validfrom,validto,valid from sr_sap_users us where locked=1 and valid=1 and sid=?  and changed=(select max(changed) from sr_sap_users where sid=us.sid)" +
                "limit " + limit;

        GenericTable table = api.manager.dbSAP.getData(sql, sid);

        if(table.error) return table.toJSON().toString();

        SRJson json = new SRJson();

        SRJsonNode jusers = json.addArray("users");

        while (table.next()) {

            SRJsonNode juser = new SRJsonNode();

            juser.add("usr", table.getString("name"));
            juser.add("cls", table.getString("cls"));
            juser.add("crtu", table.getString("owner"));
            juser.add("utp", table.getString("type"));
            juser.add("crtd", table.getLong("created"));
            // Date and time are joined as stored, with no "-" substitution for empty values.
            juser.add("logd", table.getString("lastlogindate") + " " + table.getString("lastlogintime"));
            juser.add("pcd", table.getString("passwordcreationdate"));
            juser.add("pld", table.getString("lockdate"));
            juser.add("lck", table.getByte("locked"));
            juser.add("lckr", table.getString("lockreason"));
            juser.add("days", table.getLong("inactivedays"));

            jusers.addToArray(juser);

        }

        table.close();
        table = null;

        return json.toString();
    }

    /**
     * Runs the RSUSR200 user query over RFC, with filter flags taken straight from the request
     * parameters, then derives lock state, validity and inactive days per user.
     */
    private String customFilter() {

        int sid = Web.getParameterInteger(api.request, "sid");
        int plimit = Web.getParameterInteger(api.request, "limit");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        SAPRFCController rfc = system.getConnectedRFC();
        if (rfc == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");

        RFCRequest req = new RFCRequest(SAPRFCFunctions.SUSR_SUIM_API_RSUSR200, api, new RFCRequestListener() {
            @Override
            public boolean completed(RFCRequest req) {

                if (req.error) {
                    return req.sendHttpResponse(JsonUtils.error(req.errorText));
                }

                // Rows come from the export table ET_USERS, and a missing table is reported as an
                // error.
                JCoTable table = req.function.exportTable("ET_USERS");
                if (table == null) {
                    return req.sendHttpResponse(JsonUtils.error("Cannot read table RSUSR200-ET_USERS from RFC"));
                }
                Debugger.print(req.function.details());

                SRJson json = new SRJson();

                SRJsonNode jusers = json.addArray("users");

                String today = Utils.today();

                // Rows stop at plimit, which has no 1000 cap in this operation.
                for (int i = 0; i < table.getNumRows() && i < plimit; i++) {

                    table.setRow(i);

                    // Any non-blank lock icon counts as locked.
                    boolean locked = !table.getString("ICON_LOCKED").isBlank();

                    String created = table.getString("ERDAT");
                    String lastlogindate = table.getString("TRDAT");

                    long days1 = Utils.daysPassed(lastlogindate, "yyyy-MM-dd");
                    long days2 = Utils.daysPassed(created, "yyyy-MM-dd");
                    // Counts days since last logon, and falls back to days since creation when the
                    // logon count is negative.
                    long days = days1 >= 0 ? days1 : days2;

                    String untill = table.getString("GLTGB");
                    // A valid-until value that begins with 0000 or is blank means no end date.
                    // Otherwise the value must sort after today's string, which relies on both
                    // strings sharing the same ordering format.
                    boolean valid = untill.startsWith("0000") || untill.isBlank() || untill.compareTo(today) > 0;

                    SRJsonNode juser = new SRJsonNode();

                    juser.add("usr", table.getString("BNAME"));
                    juser.add("cls", table.getString("CLASS"));
                    juser.add("crtu", table.getString("ANAME"));
                    juser.add("utp", table.getString("USTYP"));
                    juser.add("crtd", created);
                    juser.add("logd", lastlogindate + " " + table.getString("LTIME"));
                    juser.add("pcd", table.getString("BCDA1"));
                    juser.add("pld", table.getString("PWDLOCKDATE"));
                    juser.add("lck", locked ? 1 : 0);
                    juser.add("lckr", table.getString("LOCK_REASON"));
                    juser.add("vld", valid ? 1 : 0);
                    juser.add("vldt", untill);
                    juser.add("days", days);


                    jusers.addToArray(juser);

                }

                return req.sendHttpResponse(json.toString());

            }
        });

        // Parameters are attached after the listener is built and before addRequest, which has to
        // come last so the queued call carries them. IV_DTRDAT is sent as an integer and the rest
        // as strings.
        req.param("IV_DTRDAT", Web.getParameterInteger(api.request, "IV_DTRDAT"));
        req.param("IV_COMMUSER", Web.getParameterString(api.request, "IV_COMMUSER"));
        req.param("IV_DIAGUSER", Web.getParameterString(api.request, "IV_DIAGUSER"));
        req.param("IV_REFUSER", Web.getParameterString(api.request, "IV_REFUSER"));
        req.param("IV_SERVUSER", Web.getParameterString(api.request, "IV_SERVUSER"));
        req.param("IV_SYSUSER", Web.getParameterString(api.request, "IV_SYSUSER"));
        req.param("IV_VALID", Web.getParameterString(api.request, "IV_VALID"));
        req.param("IV_NOTVALID", Web.getParameterString(api.request, "IV_NOTVALID"));
        req.param("IV_DEFPASS", Web.getParameterString(api.request, "IV_DEFPASS"));
        req.param("IV_FAILLOG", Web.getParameterString(api.request, "IV_FAILLOG"));
        req.param("IV_INITPASS", Web.getParameterString(api.request, "IV_INITPASS"));
        req.param("IV_LOCKED", Web.getParameterString(api.request, "IV_LOCKED"));
        req.param("IV_PWD_LOCK", Web.getParameterString(api.request, "IV_PWD_LOCK"));
        req.param("IV_UNLOCKED", Web.getParameterString(api.request, "IV_UNLOCKED"));
        req.param("IV_USER_LOCK", Web.getParameterString(api.request, "IV_USER_LOCK"));
        req.param("IV_NOPASS", Web.getParameterString(api.request, "IV_NOPASS"));
        req.param("IV_SUCCLOG", Web.getParameterString(api.request, "IV_SUCCLOG"));
        req.param("IV_UNUSED", Web.getParameterString(api.request, "IV_UNUSED"));


        rfc.addRequest(req);

        return JsonUtils.error("Cannot get RSUSR200 info");

    }

    /**
     * Delegates the license check to the connection's user checker and replies asynchronously.
     */
    private String userLicenses() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        SAPRFCController rfc = system.getConnectedRFC();
        if (rfc == null) return JsonUtils.error("There is no RFC connection to any of SAP instance");

        // Switches the container to an asynchronous reply with twice the RFC timeout, because
        // checkList answers later through the listener.
        api.async(Timeouts.RFCRequestTimeout * 2);

        rfc.userChecker().userLicenses.checkList(new CallListener() {
            @Override
            public boolean completed(CallResult res) {

                // On error, the error JSON is sent and its send result returned. On success, the
                // checker's license JSON is sent, the container is closed and true is returned.
                if(res.error){
                    return api.sendResponse(res.json());
                }

                api.sendResponse(rfc.userChecker().userLicenses.json());
                api.close();
                return true;
            }
        });

        return JsonUtils.error("Cannot get SLIM_IF_LIST_USERTYPES info");

    }

    /**
     * Triggers a fresh authorization-change scan when a connection exists and returns the changes
     * already stored.
     */
    private String suimAuthorizationChanges() {

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem system = api.manager.systems.get(sid);

        String forceError = "";

        if (system != null) {

            SAPRFCController rfc = system.getConnectedRFC();

            if (rfc != null) {

                // error is read before forceScan, so checkerror reports the controller's state
                // from before this scan.
                forceError = rfc.SUIMAuthorizationChangeController().error;
                rfc.SUIMAuthorizationChangeController().forceScan();

            } else {

                // A missing connection or system is only logged, and the stored rows are still
                // returned.
                SRFileLogger.logDaily("sap_authorization_changes", sid + " no connected rfc");

            }


        } else {

            SRFileLogger.logDaily("sap_authorization_changes", sid + " not found");

        }

        // Returns the 200 newest changes by tm, and the query runs even when sid matched no
        // system.
        GenericTable table = api.manager.dbSAP.getData("select * from sap_suim_authorization_changes where sid=? order by tm desc limit 200", sid);
        SRJson json = table.toJSON();
        json.add("checkerror", forceError);

        return json.toString();

    }


}
