/*
 * Finds users holding the SAP_ALL or SAP_NEW profile and queues an alert that names up to five of
 * them. `check` first tests the alert settings and the RFC connection. It then hands
 * `requestCheck` a lambda that queues a UST04 read on the controller, and passes `profilesLoaded`
 * as the callback for the finished `RFCRequest`. `profilesLoaded` groups the rows by user and
 * skips allowlisted users. It then records the count as a measure and raises the alert. Both
 * helpers write to the daily SAPSuperusers log.
 */
package com.beldelia.server.sap.controller;

import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTableRow;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.sap.rfc.SAPUser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.rfc.RFCRequest;
import com.beldelia.server.sap.SAPRFCController;

import java.util.HashMap;

public class SAPGodModeChecker extends RFCCaller{


    public SAPGodModeChecker(SAPRFCController controller){
        super("Superusers", controller);
        defineCheck("sap.superusers", "Users with administrative profiles", () -> Periods.SAP_GOD_MODE.time);
    }

    @Override
    public boolean execute(){
        return check();
    }

    /**
     * Returns false so a caller can return this call directly as a failed outcome.
     */
    private boolean error(String msg){
        SRFileLogger.logDaily("SAPSuperusers", system.getCode()  + " - ERROR - "  +  msg);
        return false;
    }

    /**
     * Returns true so a caller can log and report success in one statement.
     */
    private boolean log(String msg){
        SRFileLogger.logDaily("SAPSuperusers", system.getCode()  + " - "  +  msg);
        return true;
    }

    private boolean check(){

        // The check is marked unavailable, with no RFC read, only when every level of alert
        // setting 240 is ignored and no report was requested for sap.superusers.
        AlertSetting settings = AlertSettings.get(system, 240);
        if(settings.allIgnored() && !reportingRequested("sap.superusers")){
            checkUnavailable("sap.superusers", "disabled", "Administrative-profile monitoring is disabled in alert settings.");
            return false;
        }

        if(connector.connected().error) return error("RFC is not connected.");


        // The lambda only builds the UST04 reader and queues it with the given listener, so the
        // rows are handled later in `profilesLoaded` and not here.
        return requestCheck("sap.superusers", "Administrative user profiles checked.", this::profilesLoaded, listener -> {
            SAPRFCTableReader reader = new SAPRFCTableReader(connector);
            // A user with both profiles comes back as two rows, one per profile.
            reader.table(SAPRFCTables.UST04).filter("PROFILE IN ('SAP_ALL','SAP_NEW')");
            controller.addRequest(new RFCRequest(reader, listener));
        });
    }

    private boolean profilesLoaded(RFCRequest request){
        if(request.error) return error(request.errorText);
        SAPRFCTableReader tr = request.tableReader;

        SAPRFCTableRow row;
        // Keyed by BNAME, so the two rows of a user with both profiles merge into one entry with
        // both flags set.
        HashMap<String, SAPUser> users = new HashMap<>();

        while((row = tr.next()) != null){
            String val = row.get("BNAME");
            String profile = row.get("PROFILE");
            // Allowlisted users are dropped before grouping, so they appear in neither the measure
            // nor the alert.
            if(system.whiteList.exist("users_with_admin_profile", val)) continue;
            SAPUser user = users.get(val);
            if (user == null){
                user = new SAPUser();
                user.name = val;
                users.put(val, user);
            }
            if(profile.equals("SAP_ALL")) user.sapAll = true;
            if(profile.equals("SAP_NEW")) user.sapNew = true;
        }
        checkSummary("Administrative profiles checked; " + users.size() + " users outside the allowlist found.");
        measure("privileged_accounts", "outside configured allowlist", users.size());

        // With no users outside the allowlist, this logs and reports success without touching the
        // alert settings.
        if(users.isEmpty()) return log("None found.");
        StringBuilder userList = new StringBuilder();
        // `c` counts users visited; the sixth one appends "..." and stops, so 7 users give
        // "A,B,C,D,E...".
        int c = 0;
        for(SAPUser user:users.values()){
            c++;
            if(c > 5) {
                userList.append("...");
                break;
            }
            if(!userList.isEmpty()) userList.append(",");
            userList.append(user.name.trim());
        }
        AlertSetting settings = AlertSettings.get(system, 240);

        // Asks setting 240 for the level configured for the value 1; a level below 1 means no
        // alert, but the run still counts as successful.
        byte alertType = settings.getType(1L);
        if(alertType < 1) return true;

        String desc = users.size() + " users are using SAP_ALL or SAP_NEW profile.\n Add users to white list to avoid this alert. Users:" + userList.toString();
        manager.alerts.creator.queue(system,  alertType, settings.code, settings.name, "Users with SAP_ALL or SAP_NEW profile.", desc);
        // Writes the alert line in the ERROR log format; its false result is ignored and success
        // is returned.
        error(users.size() + " users found. Alert created. - " + userList.toString());
        return true;
    }

}
