/*
 * Keeps a vCenter connection for one monitored host as a background thread, reconnecting when
 * needed, discovering the host systems vCenter manages and refreshing them, its alarms and its
 * events on timers. run calls tick every ten seconds until dispose sets the disposed flag. tick
 * checks that a vCenter user is set, then ensures a connection, then runs each timed job. The
 * status and error fields hold the last outcome, and info and datastores return that stored error
 * rather than querying. A failed connect raises a connectivity alert whose type depends on how
 * long the connection has been down, and a successful connect deactivates it.
 */
package com.beldelia.server.xapi.vmware;

import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.host.Host;
import com.beldelia.server.logs.AlertSettings;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents VCenter connection
 */
public class VCenter extends Thread {

    private Host host;
    private VMwareConnection connection;
    private volatile boolean connected = false;

    /**
     * Keyed by the managed object reference value, so a host seen again in a later discovery
     * reuses its existing VCHost entry.
     */
    private ConcurrentHashMap<String, VCHost> hosts = new ConcurrentHashMap();

    private VCEvents events = new VCEvents(this);

    public VCAlarms alarms = new VCAlarms(this);

    /**
     * Status text
     */
    public volatile String status = "Not Connected";

    /**
     * Error flag
     */
    public volatile boolean error = true;

    private volatile boolean disposed = false;

    //time flags
    private Time timeDiscovery = new Time();
    private Time timeUpdate = new Time();
    private Time timeCheckAlarms = new Time();

    /**
     * Zero means no failure has been recorded since the last successful connect; cannotConnect
     * stamps the first failure time here.
     */
    private long lastDisconnectionTime = 0L;

    /**
     * One key shared by activate and deactivate so both act on the same alert, e.g. host id 7
     * gives "h_7_41".
     */
    private String connectionStatusHash = "";

    public VCenter(Host host) {
        this.host = host;
        connectionStatusHash = "h_" + host.id + "_41";
    }

    /**
     * Closes any earlier connection before opening a new one; success clears the error state, the
     * failure timestamp and the alert, while any exception leaves connected false and goes to the
     * alert path.
     */
    private CallResult connect() {
        try {
            if (connection != null) {
                connection.close();
            }
            Debugger.print("Connecting to VCenter:" + host);
            connection = new VMwareConnection(host.name, host.vcenterUser, host.vcenterPassword);
            connected = true;
            status = "Connected";
            error = false;
            lastDisconnectionTime = 0;
            host.getManager().alerts.deactivate(connectionStatusHash);
            Debugger.print("CONNECTED to VCenter:" + host);
        } catch (Exception ex) {
            connected = false;
            cannotConnect("vCenter Disconnected", ex.getMessage());
            return CallResult.error("Cannot connect to Vcenter:" + ex.getMessage());
        }
        return CallResult.success();
    }

    private CallResult checkConnection() {
        // Both this object's flag and the connection's own state must hold, otherwise every tick
        // attempts a reconnect.
        if (connected && ((connection != null) && connection.connected())) {
            return CallResult.success();
        }
        return connect();
    }

    /**
     * Returns whether the vCenter is connected
     */
    public boolean connected() {
        return connected;
    }

    /**
     * Creates connectivity alert
     */
    public void cannotConnect(String title, String detail) {
        // The alert type comes from the time since the first failure: if the first failure is at
        // 1000 ms and a retry fails at 61000 ms, getType receives 60000.
        long ctn = System.currentTimeMillis();
        AlertSetting ast = AlertSettings.get(host, 41);
        if (lastDisconnectionTime < 1) {
            lastDisconnectionTime = ctn;
        }
        byte type = ast.getType(ctn - lastDisconnectionTime);
        // A type below 1 means the setting produces no alert for this outage length yet, so
        // nothing is queued.
        if (type < 1) return;

        SRAlert al = host.createAlert(type, 41, title, host.name + " " + detail, "", "");
        al.activate(connectionStatusHash);
        host.getManager().alerts.queue(al);
    }

    /**
     * Returns false so callers can record the failure and return in one statement.
     */
    private boolean error(String status) {
        error = true;
        this.status = status;
        return false;
    }

    private boolean discoverHosts() {
        if (!connected) return error("Not connected");

        try {
            // One property query fetches all host systems with the five values read below.
            List<VCPropertyMap> mp = connection.properties("HostSystem", "name", "overallStatus", "runtime.inMaintenanceMode", "runtime.connectionState", "summary.quickStats.uptime");

            if (mp == null || mp.size() < 1) return error("No host is found");
            ArrayList<VCHost> hsts = new ArrayList();

            for (VCPropertyMap pm : mp) {
                ManagedObjectReference mor = pm.mor();
                String id = mor.getVal();

                VCHost mh = hosts.get(id);
                if (mh == null) {
                    mh = new VCHost(this, mor);
                    hosts.put(id, mh);
                    // Only newly created hosts go into this list, so they get an immediate first
                    // tick while known hosts wait for the periodic update in tick.
                    hsts.add(mh);
                }
                mh.name = pm.get("name");
                mh.uptime = pm.getLong("summary.quickStats.uptime");
                mh.status = pm.get("overallStatus");
                mh.maintenanceMode = pm.get("runtime.inMaintenanceMode");
                mh.connectionState = pm.get("runtime.connectionState");
            }

            // Reached only when the query returned entries, so an empty map here means none of
            // them could be stored.
            if (hosts.isEmpty()) return error("Discovery cannot be completed");

            for (VCHost h : hsts) {
                h.tick();
            }

            error = false;
            status = "Discovery completed";
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return error("Discovery error:" + ex.getMessage());
        }
    }

    public String info() {

        // A stored error from tick or discovery takes priority over any live query.
        if (error) return JsonUtils.error(status);

        if (connection == null) return JsonUtils.error("Not connected");
        ServiceContent sc = connection.serviceContent;
        if (sc == null) return JsonUtils.error("Not connected");

        try {
            AboutInfo ai = sc.getAbout();
            SRJson js = new SRJson();

            js.add("vendor", ai.getVendor());
            js.add("name", ai.getName());
            js.add("version", ai.getVersion());
            js.add("fullname", ai.getFullName());
            js.add("licenseproductname", ai.getLicenseProductName());
            js.add("licenseproductversion", ai.getLicenseProductVersion());
            js.add("apitype", ai.getApiType());
            js.add("ostype", ai.getOsType());
            js.add("apiversion", ai.getApiVersion());
            js.add("uuid", ai.getInstanceUuid());
            js.add("localebuild", ai.getLocaleBuild());
            js.add("localeversion", ai.getLocaleVersion());
            js.add("productlineid", ai.getProductLineId());

            // Counts every host kept in the map, including ones from earlier discoveries.
            js.add("hostcount", hosts.size());

            return js.toString();

        } catch (Exception ex) {
            return JsonUtils.error(ex.getMessage());
        }
    }

    public String datastores() {
        // Datastores are queried fresh on each call and are not cached; short keys keep the JSON
        // compact.
        if (error) return JsonUtils.error(status);
        if (connection == null) return JsonUtils.error("Not connected");

        try {

            List<VCPropertyMap> mp = connection.properties("Datastore", "name", "summary.capacity", "summary.freeSpace", "summary.type", "summary.uncommitted");

            SRJson js = new SRJson();
            SRJsonNode ds = js.addArray("datastores");

            for (VCPropertyMap p : mp) {
                SRJsonNode d = new SRJsonNode();
                d.add("nm", p.get("name"));
                d.add("cp", p.get("summary.capacity"));
                d.add("fs", p.get("summary.freeSpace"));
                d.add("t", p.get("summary.type"));
                d.add("uc", p.get("summary.uncommitted"));
                ds.addToArray(d);
            }
            return js.toString();
        } catch (Exception ex) {
            return JsonUtils.error("Error:" + ex.getMessage());
        }
    }

    public ConcurrentHashMap<String, VCHost> hosts() {
        return hosts;
    }

    /**
     * Sets disposed before closing so run stops at its next loop check; exceptions from closing
     * are printed and ignored.
     */
    public void dispose() {
        disposed = true;
        try {
            connected = false;
            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public VMwareConnection connection() {
        return connection;
    }

    public VCHost getHost(String id) {
        return hosts.get(id);
    }

    public VCEvents events() {
        return events;
    }

    /**
     * Checks the connection, then ticks alarms, events, host discovery and host values when due
     */
    public boolean tick() {

        // Without a user no connection is attempted, and the stored status explains why.
        if ((host.vcenterUser == null) || (host.vcenterUser.isEmpty())) {
            return error("User is not set");
        }

        CallResult con = checkConnection();
        if (con.error) {
            Debugger.error(con.message);
            // A failed connect stops this tick, so alarms, events and discovery run only while
            // connected.
            return error(con.message);
        }

        // Alarms and events share one timer and are always checked together.
        if (timeCheckAlarms.elapsed(Periods.VCENTER_ALARM_CHEK)) {
            alarms.tick();
            events.tick();
        }

        // An empty host map forces discovery on every tick, so a failed discovery is retried
        // without waiting for the timer.
        if ((hosts.size() < 1) || timeDiscovery.elapsed(Periods.VCENTER_ALARM_CHEK)) {
            discoverHosts();
        }

        // Refreshes every known host, including those just added by discovery.
        if (timeUpdate.elapsed(Periods.VCENTER_UPDATE_HOST_VALUES)) {
            for (Map.Entry<String, VCHost> mh : hosts.entrySet()) {
                mh.getValue().tick();
            }
        }

        return true;
    }

    @Override
    public void run() {
        // tick's result is ignored here because failures are already recorded in status and error.
        while (!disposed) {
            tick();
            Utils.sleep(10000);
        }
    }
}
