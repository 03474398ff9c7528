/*
 * Background thread, started by its constructor, that keeps the service's latest status and
 * message in volatile fields for the GUI to read. Every 200 ms it checks whether timerCheck
 * reports 10 seconds elapsed or force() has been called, and if so runs a check. When the
 * beldelia.serviceControl system property is set, the check runs that command with "query" and the
 * service name and parses the answer. Otherwise OSHI lists the operating system's services and the
 * check looks for the name there.
 */
package com.beldelia.server.setup;

import com.beldelia.common.app.WindowsCommandExecuter;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;

import java.util.List;

import oshi.SystemInfo;
import oshi.software.os.OSService;
import oshi.software.os.OperatingSystem;

public class ServiceController extends Thread {
    public volatile String message = "";
    public volatile byte status = ServiceStatus.UNKNOWN;
    private volatile boolean exit = false;
    private Time timerCheck = new Time();
    private volatile boolean force = false;
    /** The service manager's command (sc) where the OS does not list Windows services itself; null: OSHI. */
    private final String serviceControl = System.getProperty("beldelia.serviceControl");

    private SystemInfo info;
    private OperatingSystem ops;

    public ServiceController() {
        start();
    }

    public void run() {
        while (!exit) {
            if (timerCheck.elapsed(10 * 1000) || force) {
                // The flag is cleared before checking, so a force() call that arrives during the
                // check triggers one more check.
                force = false;
                check();
            }
            Utils.sleep(200);
        }
    }
    public void force() {
        force = true;
    }

    private boolean check() {
        try { return _check();
        } catch (Exception e) {
            // Any exception becomes ERROR with its text, so the polling loop keeps running.
            return status("Cannot check service - " + Utils.exception(e), ServiceStatus.ERROR);
        }
    }

    private boolean status(String message, byte status) {
        this.status = status;
        this.message = message;
        return true;
    }

    private boolean _check() {
        if (serviceControl != null) return status(WindowsCommandExecuter.executeWithResponse(serviceControl, "query", "BeldeLia Monitoring"));
        // Check Installed or not
        info = new SystemInfo();
        ops = info.getOperatingSystem();
        List<OSService> services = ops.getServices();

        for (OSService service : services) {
            // The name must match exactly, and the first matching service decides the result.
            if (!service.getName().equals("BeldeLia Monitoring")) continue;
            boolean running = (service.getState() == OSService.State.RUNNING);
            if (running) return status("Service is running", ServiceStatus.RUNNING);
            else return status("Service is installed but not running.", ServiceStatus.STOPPED);
        }
        return status("Service is not installed.", ServiceStatus.NOT_INSTALLED);

    }

    /**
     * Maps the answer of "sc query": error 1060 is not installed, STATE RUNNING is running, any
     * other state is stopped, and any other error is ERROR.
     */
    private boolean status(CallResult query) {
        if (query.error && query.message.contains("1060")) return status("Service is not installed.", ServiceStatus.NOT_INSTALLED);
        if (query.error) return status("Cannot check service - " + query.message, ServiceStatus.ERROR);
        // For example, "STATE : 4  RUNNING" matches; (?s) lets .* span the line breaks in the
        // multi-line output.
        if (query.message.matches("(?s).*STATE\\s*:\\s*\\d+\\s+RUNNING.*")) return status("Service is running", ServiceStatus.RUNNING);
        return status("Service is installed but not running.", ServiceStatus.STOPPED);
    }
}
