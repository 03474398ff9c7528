/*
 * Polls ICM_GET_INFO on each run, counts the active ICM services in SERVLIST, records the state
 * and the counts as measures, and queues instance alerts whose level depends on how long a problem
 * has lasted. Two timestamps keep the start of an ongoing read failure and of an ongoing
 * not-running condition from one run to the next. Each is 0 while no problem is ongoing. It is set
 * on the first failing run and reset to 0 once a run no longer shows that condition, so the
 * duration passed to the alert settings grows across consecutive runs.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;

public class SAPICMStatusController extends RFCCaller {

    /**
     * Start time in milliseconds of consecutive ICM read failures; 0 when the last read succeeded.
     */
    private long errorTimeICMStatusRead = 0;
    /**
     * Start time in milliseconds of consecutive runs where ICM was not in status 2 or a service
     * was inactive; 0 when healthy.
     */
    private long errorTimeNotRunning = 0;


    public SAPICMStatusController(SAPRFCController controller){
        super(SAPICMStatusController.class.getSimpleName(), controller);
        defineCheck("sap.icm", "ICM status", () -> Periods.SAP_ICM_CONTROL.time);
    }

    @Override
    public boolean execute(){
        return collectCheck("sap.icm", "ICM status and services checked.", this::collectStatus);
    }

    private boolean collectStatus(){

        log("Check ICM Status");
        AlertSetting settings;
        SAPRFCFunction function = connector.function(SAPRFCFunctions.ICM_GET_INFO);
        function.read();
        function.execute();

        long aTime = System.currentTimeMillis();

        if (function.error) {
            checkFailure(function.errorText);
            // ERROR CASE
            if (errorTimeICMStatusRead < 1) errorTimeICMStatusRead = aTime;
            log("ERROR:" + function.errorText);
            // Alert setting 232 maps the failure duration to a level; levels above 0 queue an
            // alert on the instance.
            settings = AlertSettings.get(system, 232);
            byte alertType = settings.getType(aTime - errorTimeICMStatusRead);
            if (alertType > 0) {
                // ERROR IF STATUS PERSIST MORE THAN SPECIFIED PERIOD
                manager.alerts.creator.queue(instance, alertType,
                        232, settings.name,
                        "Cannot read ICM Status", function.errorText);
            }
            return false;
        }

        // A successful read ends any failure streak, so the next failure starts a fresh duration.
        errorTimeICMStatusRead = 0;

        JCoTable dataTable = function.table("SERVLIST");
        // A missing SERVLIST fails the check after the read-failure timer has already been
        // cleared.
        if(dataTable == null) return checkFailure("RFC did not return the ICM service list.");
        boolean allServicesAreRunning = true;
        int runningServices = 0;

        for(int r = 0;r < dataTable.getNumRows();r++){
            dataTable.setRow(r);
            // Only ACTIVE equal to "X", in any case, counts as running; an empty table leaves
            // allServicesAreRunning true.
            boolean running = dataTable.getString("ACTIVE").equalsIgnoreCase("X");
            if(running) runningServices += 1;
            if(!running) allServicesAreRunning = false;
        }

        int status = function.getInt("INFO_DATA.STATUS");
        measure("icm_state", "", status);
        measure("icm_active", "", runningServices);
        // Inactive count is total rows minus running, so 5 rows with 3 active give 2.
        measure("icm_inactive", "", dataTable.getNumRows() - runningServices);
        checkSummary("ICM status: " + status + "; " + (allServicesAreRunning ? "all services active." : "one or more services inactive."));

        log("STATUS:"+status+" All Services Running:"+allServicesAreRunning);


        // IF STATUS IS RUNNING AND ALL SERVICES ARE RUNNING THEN RESET ERROR TIME.
        if (status == 2 && allServicesAreRunning){
            errorTimeNotRunning = 0;
        }
        else{
            if (errorTimeNotRunning < 1) errorTimeNotRunning = aTime;
            // ALERT IS CREATED IF ICM IS NOT RUNNING PERSIST MORE THAN SPECIFIED PERIOD
            long duration = aTime - errorTimeNotRunning;
            // Alert setting 58 turns the not-running duration into a level; a level of 0 or below
            // queues nothing.
            settings = AlertSettings.get(system, 58);
            byte alertType = settings.getType(duration);

            if(alertType > 0){
                manager.alerts.creator.queue(instance,  alertType,
                        58, settings.name,"",
                        "Status:"+status+" ServicesRunning:"+allServicesAreRunning+" Duration:"+duration
                );
                log("ALERT Type:"+alertType+" Status:"+status);
            }
        }
        return true;
    }

    private void log(String msg){
        SRFileLogger.logDaily("rfc_icm", system.getCode() + " -- " + msg);
    }
}
