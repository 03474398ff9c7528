/*
 * Serves the host-management web API: get() reads the "op" request parameter and hands off to one
 * private handler, and each handler returns a JSON string. Handlers read parameters from
 * api.request, check rights through api, run statements through api.db, and work on the in-memory
 * registries held by api.manager (hosts, systems, instances). Writers usually run the database
 * statement first and change the cached Host only after it succeeds, so a failed query leaves
 * memory as it was. The connections, updateProbe and logs handlers queue a ProbeRequest, carrying
 * this RequestContainer, on the host's connected probe and return an empty string instead of JSON.
 * The user is captured once, when the object is built, and only list() uses it to filter hosts.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SROS;
import com.beldelia.common.host.SROSType;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.environment.EnvironmentInventory;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.HostType;
import com.beldelia.server.host.OSLifeCycle;
import com.beldelia.server.host.OSLifeCycleChecker;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.SRPort;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPInformation;
import com.beldelia.server.statics.Timeouts;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

public class SAPIHosts {

    /**
     * Per-request container; every handler reaches the request parameters, the database (db) and
     * the shared registries (manager) through it.
     */
    private RequestContainer api;
    /**
     * Taken from the container at construction; list() uses it to hide hosts whose groups this
     * user may not see.
     */
    private User user;

    public SAPIHosts(RequestContainer apicontainer) {
        api = apicontainer;
        user = apicontainer.getUser();
    }

    /**
     * Dispatches on the exact "op" string. A missing or unmatched op falls out of the switch to
     * the generic "Incorrect operation" error, so a new handler must get a case here to be
     * reachable.
     */
    public String get() {

        switch (Web.getParameterString(api.request, "op")) {
            case "updatehostalias":
                return updateHostAlias();
            case "updatehostname":
                return updateHostName();
            case "updatehostip":
                return updateHostIP();
            case "updatemachinetype":
                return updateMachineType();
            case "updateenvironment":
                return updateEnvironment();
            case "get":
                return getHost();
            case "checkadd":
                return checkAdd();
            case "add":
                return add();
            case "ports":
                return getPorts();
            case "addport":
                return addPort();
            case "port":
                return getPort();
            case "removeport":
                return removePort();
            case "openports":
                return getOpenPorts();
            case "setos":
                return setOS();
            case "sapinfo":
                return getSAPInfo();
            case "info":
                return getInfo();
            case "list":
                return list();
            case "basiclist":
                return basicList();
            case "maintenancelist":
                return maintenanceList();
            case "oslist":
                return osList();
            case "updateprobe":
                return updateProbe();
            case "r3graph":
                return r3Graph();
            case "remove":
                return remove();
            case "connections":
                return connections();
            case "logs":
                return logs();
            case "setmaintenance":
                return setMaintenance();
            case "setalertsend":
                return setAlertSend();
            case "setalerthours":
                return setAlertHours();
            case "oslifecycles":
                return OSLifeCycleList();
        }

        return JsonUtils.error("Incorrect operation");
    }

    /**
     * Checks whether a proposed host can be added, without writing anything. On success the
     * resolved address comes back under the "ip" key. For URL hosts that key carries whatever
     * message checkURL returned instead of a resolved IP.
     */
    private String checkAdd() {

        String name = Web.getParameterString(api.request, "name");
        int machine = Web.getParameterInteger(api.request, "machine");

        if (name.isEmpty()) {
            return JsonUtils.error("Required field is empty");
        }

        // Rows marked removed=1 are ignored, so a name freed by remove() can be used again. This
        // check matches on name alone, while add() matches non-URL hosts on name and ip together.
        if (api.db.doesExist("select id from units where (name like ?) and removed=0", name)) {
            return JsonUtils.error("Host is already defined");
        }

        // Both branches use Timeouts.HOST_PING; the URL branch passes the constant directly
        // instead of this local.
        int timeout = Timeouts.HOST_PING;

        // machine type 5 is checked as a URL instead of a pingable host
        if (machine == HostType.URL) {

            CallResult result = Utils.checkURL(name, Timeouts.HOST_PING);
            if (result.error) {
                return JsonUtils.error(result.message);
            }
            return JsonUtils.success("ip", result.message);
        }

        try {

            // getByName resolves a host name, or parses a literal address without a lookup. An
            // unknown name throws, and the catch below turns that into an error that includes the
            // exception text.
            InetAddress inetaddr = InetAddress.getByName(name);
            String ip = inetaddr.getHostAddress();

            // InetAddress.isReachable uses an ICMP echo when the JVM is allowed to, and otherwise
            // tries a TCP connection to the echo port. A host that answers neither within the
            // timeout is reported as unreachable even if it is running.
            if (inetaddr.isReachable(timeout)) {
                return JsonUtils.success("ip", ip);
            }

            return JsonUtils.error("Host is not reachable");
        } catch (Exception ex) {
            return JsonUtils.error("Host is not reachable : " + Utils.exception(ex));
        }
    }

    /**
     * Creates a host: it checks rights and fields, inserts a units row, reads back that row's id,
     * links the host to a system in systemhosts, and only then registers the Host in memory.
     * Unlike checkAdd it does not test reachability, so the client is expected to have supplied a
     * resolved ip.
     */
    private String add() {

        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        String name = Web.getParameterString(api.request, "name");
        String ip = Web.getParameterString(api.request, "ip");
        String alias = Web.getParameterString(api.request, "alias");
        int sid = Web.getParameterInteger(api.request, "sid");
        int machine = Web.getParameterInteger(api.request, "machine");
        byte ostype = Web.getParameterByte(api.request, "ostype");
        String environment = Web.getParameterString(api.request, "environment");

        // The environment is checked before name and ip, so a request with several bad fields
        // reports the environment first. The "field" key tells the caller which input to
        // highlight.
        if (!EnvironmentCode.assignable(environment)) {
            return JsonUtils.error("Select an environment.", "field", "environment");
        }

        // Maps the OS type byte to the display name that is stored in the ostitle column and on
        // the Host's os object.
        String osname = SROSType.get(ostype);

        if (name.isEmpty()) {
            return JsonUtils.error("Required field", "field", "name");
        }

        // URL hosts may leave ip empty; they are identified by name alone.
        if (ip.isEmpty() && machine != HostType.URL) {
            return JsonUtils.error("Required field", "field", "ip");
        }

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) {
            return JsonUtils.error("No such system [" + sid + "]");
        }

        if (machine == HostType.URL) {
            if (api.db.doesExist("select id from units where name like ? and removed=0", name)) {
                return Utils.toJSON("success", false, "error", "Host is already defined");
            }
        } else if (api.db.doesExist("select id from units where name like ? and ip=? and removed=0", name, ip)) {
            return Utils.toJSON("success", false, "error", "Host is already defined");
        }

        // One timestamp serves as both created and lastactivity, and it is also part of the key
        // used to find the new row just below.
        long created = System.currentTimeMillis();
        // The port column starts at 0. The insert must finish before the id lookup below, which is
        // why the blocking call is used.
        if (api.db.executeBlocked("insert into units(name,alias,machine,ostype,ostitle,hostenvironment,ip,port,created,lastactivity) values(?,?,?,?,?,?,?,?,?,?)", name, alias, machine, ostype, osname, environment, ip, 0, created, created).error) {
            return JsonUtils.error("Database error");
        }

        // The new id is found by name, ip and the exact created timestamp. A result below 1 means
        // no row matched and is reported as a database error.
        long hostid = api.db.selectID("select id from units where name=? and ip=? and created=? and removed=0", name, ip, created);
        if (hostid < 1) {
            return JsonUtils.error("Database error");
        }

        // The Host is built by hand from the request values rather than reloaded from the
        // database, so any field not set here keeps the Host constructor's default.
        Host host = new Host(api.manager, (int) hostid, ip);
        host.name = name;
        host.machine = (byte) machine;
        host.alias = alias;
        host.environment = environment;
        host.os().name = osname;

        // The constant type 0 and typeName 'host' are written into the link row. The host is
        // registered in memory only after both inserts have succeeded.
        QueryResult sr = api.db.executeBlocked("insert into systemhosts (scode,sid,hostid,name,created,type,typeName) values(?,?,?,?,?,0,'host')", system.getCode(), system.id, host.id, host.name, created);
        if (sr.error) {
            return JsonUtils.error(sr.errorMessage);
        }

        api.manager.hosts.add(host);
        system.addHost(host);
        return Utils.toJSON("success", true);
    }

    /**
     * Changes only the alias. The value is not validated, and an empty alias is accepted; list()
     * then falls back to the name for the description.
     */
    private String updateHostAlias() {

        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int id = Web.getParameterInteger(api.request, "hostid");
        String alias = Web.getParameterString(api.request, "alias");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        QueryResult qr = api.db.executeBlocked("update units set alias = ? where id=?", alias, id);
        if (qr.error) {
            return JsonUtils.error(qr.errorMessage);
        }

        host.alias = alias;
        return JsonUtils.success();
    }

    /**
     * Same resolve-and-probe check as checkAdd, but with a fixed 5000 ms timeout. It returns a
     * CallResult so that updateHostName and updateHostIP can pass a failure straight back with
     * rcres.json().
     */
    private CallResult isReachable(String hostname) {
        //check is reachable
        final int timeout = 5000;
        try {
            InetAddress inetaddr = InetAddress.getByName(hostname);
            String ip = inetaddr.getHostAddress();
            if (!inetaddr.isReachable(timeout)) {
                return CallResult.error("Host is not reachable:" + hostname + " IP:" + ip);
            }
        } catch (Exception ex) {
            return CallResult.error("Host is not reachable:" + hostname + " " + ex.getMessage());
        }

        return CallResult.success();
    }

    /**
     * Order of steps: rights, host lookup, empty check, duplicate check, reachability, database
     * update, in-memory update, and finally closing the probe. Any failure before the update
     * returns without changing anything.
     */
    private String updateHostName() {

        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int id = Web.getParameterInteger(api.request, "hostid");
        String hostname = Web.getParameterString(api.request, "name");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        //check hostname
        if (hostname.isEmpty()) {
            return JsonUtils.error("Requred field is empty");
        }

        //hostname already defined
        if (api.db.doesExist("select id from units where (name like ?) and removed=0", hostname)) {
            return JsonUtils.error("Host is already defined");
        }

        // URL hosts are checked as URLs with the shared timeout. All other hosts go through
        // isReachable and its 5000 ms timeout.
        CallResult rcres = host.machine == HostType.URL ? Utils.checkURL(hostname, Timeouts.HOST_PING) : isReachable(hostname);

        if (rcres.error) {
            return rcres.json();
        }

        QueryResult qr = api.db.executeBlocked("update units set name = ? where id=?", hostname, id);
        if (qr.error) {
            return JsonUtils.error(qr.errorMessage);
        }

        host.name = hostname;
        // An existing probe session is closed with this reason text, only after the new name is
        // stored in the database and in memory.
        ProbeHandler probe = host.getProbe();
        if (probe != null) {
            probe.close("Hostname changed");
        }

        return JsonUtils.success();
    }

    /**
     * Same steps as updateHostName, applied to the ip column. The reachability check always goes
     * through isReachable, whatever the machine type.
     */
    private String updateHostIP() {

        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int id = Web.getParameterInteger(api.request, "hostid");
        String ip = Web.getParameterString(api.request, "ip");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        //check ip
        if (ip.isEmpty()) {
            return JsonUtils.error("Requred field is empty");
        }

        //ip already defined
        if (api.db.doesExist("select id from units where (ip like ?) and removed=0", ip)) {
            return JsonUtils.error("IP is already defined");
        }

        CallResult rcres = isReachable(ip);

        if (rcres.error) {
            return rcres.json();
        }

        QueryResult qr = api.db.executeBlocked("update units set ip = ? where id=?", ip, id);
        if (qr.error) {
            return JsonUtils.error(qr.errorMessage);
        }

        host.ip = ip;
        ProbeHandler probe = host.getProbe();
        if (probe != null) {
            probe.close("IP changed");
        }

        return JsonUtils.success();
    }

    /**
     * Returns a summary of one host. "programs" is only a flag that says whether the host has any
     * programs, not the list itself.
     */
    private String getHost() {
        int hostid = Web.getParameterInteger(api.request, "hostid");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        SRJson srjson = new SRJson();
        srjson.add("id", host.id);
        srjson.add("ip", host.ip);
        srjson.add("name", host.name);
        srjson.add("alias", host.alias);
        srjson.add("machine", host.machine);
        srjson.add("programs", host.programs().size() > 0);
        srjson.add("ostype", host.OSType());
        srjson.add("env", host.environment);
        srjson.add("hassap", host.hasSAP());

        return srjson.toString();
    }

    /**
     * Soft-deletes a host by setting removed=1 on its system links, its instances and its units
     * row, in that order, and stops at the first failing statement. The three in-memory registries
     * are cleared only after all three updates succeed.
     */
    private String remove() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        // Unlike the other handlers, this one reads the "id" parameter with Utils.toInt rather
        // than through Web.
        Integer hostid = Utils.toInt(api.request.getParameter("id"));
        Debugger.print("Removing host:" + hostid);

        QueryResult sysres = api.db.executeBlocked("update systemhosts set removed=1 where hostid=?", hostid);
        if (sysres.error) {
            return JsonUtils.error(sysres.errorMessage);
        }

        QueryResult ires = api.db.executeBlocked("update instances set removed=1 where hostid=?", hostid);
        if (ires.error) {
            return JsonUtils.error(ires.errorMessage);
        }

        QueryResult r = api.db.executeBlocked("update units set removed=1 where id=?", hostid);
        if (r.error) {
            return JsonUtils.error(r.errorMessage);
        }

        api.manager.systems.removeHost(hostid);
        api.manager.instances.removeByHost(hostid);
        api.manager.hosts.remove(hostid);

        return Utils.toJSON("success", true);
    }

    /**
     * Returns only the id and name of every host from list(true); there is no per-user group
     * filter as in list().
     */
    private String basicList() {
        SRJson srjson = new SRJson();
        SRJsonNode hostsNode = srjson.addArray("hosts");

        for (Host host : api.manager.hosts.list(true)) {
            SRJsonNode hostNode = new SRJsonNode();
            hostNode.add("id", host.id);
            hostNode.add("name", host.name);
            hostsNode.addToArray(hostNode);
        }

        return srjson.toString();
    }

    /**
     * Builds an OS report per host with short keys; for example "osn" is the OS name and "fam" its
     * family. Lifecycle fields are added only when OSLifeCycleChecker has an entry for that OS, so
     * a client must allow "se", "le" and "lem" to be missing.
     */
    private String osList() {
        SRJson srjson = new SRJson();
        SRJsonNode hostsNode = srjson.addArray("hosts");

        ArrayList<Host> listAll = api.manager.hosts.list(true);
        long ctm = System.currentTimeMillis();

        for (Host host : listAll) {
            SRJsonNode hostNode = new SRJsonNode();
            SROS srOS = host.os();
            OSLifeCycle lifecycle = OSLifeCycleChecker.get(srOS);

            hostNode.add("id", host.id);
            hostNode.add("nm", host.name);
            hostNode.add("ip", host.ip);
            hostNode.add("osn", srOS.name);
            hostNode.add("ost", srOS.all);
            hostNode.add("fam", srOS.family);
            hostNode.add("man", srOS.manufacturer);
            hostNode.add("ver", srOS.version);
            hostNode.add("ver2", srOS.version2);
            hostNode.add("bui", srOS.build);
            hostNode.add("cod", srOS.codeName);
            hostNode.add("fn", srOS.fullName);
            hostNode.add("evt", srOS.elevated);
            hostNode.add("t", srOS.type);
            if (lifecycle != null) {
                hostNode.add("se", lifecycle.shortEnd);
                hostNode.add("le", lifecycle.extended);
                // months (30 days) left until extended support ends, < 0 - out of support
                hostNode.add("lem", (lifecycle.extended - ctm) / 2592000000L);
            }
            hostsNode.addToArray(hostNode);
        }

        // The alert thresholds come from the application host's setting and are sent once at the
        // top level, not for each host.
        AlertSetting alert = AlertSettings.get(api.manager.appHost(), 40);

        srjson.add("info", alert.info);
        srjson.add("warning", alert.warning);
        srjson.add("critical", alert.critical);
        srjson.add("fatal", alert.fatal);

        return srjson.toString();
    }

    /**
     * Iterates every entry of hosts.all() rather than list(true). The send flags are written as 0
     * or 1, and the hours strings are passed through as stored.
     */
    private String maintenanceList() {
        SRJson srjson = new SRJson();
        SRJsonNode hostsNode = srjson.addArray("hosts");
        for (Map.Entry<Integer, Host> entry : api.manager.hosts.all().entrySet()) {
            Host host = entry.getValue();
            CPUMemory pinfo = host.getCPU();
            SRJsonNode hostNode = new SRJsonNode();
            hostNode.add("id", host.id);
            hostNode.add("name", host.name);
            hostNode.add("alias", host.alias);
            hostNode.add("cpu", pinfo.cpuLoad);
            hostNode.add("ip", host.ip);
            hostNode.add("mtm", host.maintenance);
            hostNode.add("machine", host.machine);
            hostNode.add("connected", host.probeConnectionStatus());
            hostNode.add("pv", host.probeVersion());
            hostNode.add("os", host.OSType());
            hostNode.add("osname", host.osName());
            hostNode.add("env", host.environment);
            hostNode.add("ut", host.upTime);
            hostNode.add("aa", host.activeAlerts);
            hostNode.add("sm", host.sendMail ? 1 : 0);
            hostNode.add("ss", host.sendSMS ? 1 : 0);
            hostNode.add("sc", host.sendCall ? 1 : 0);
            hostNode.add("sh", host.smsHours);
            hostNode.add("ch", host.callHours);
            hostsNode.addToArray(hostNode);
        }

        return srjson.toString();
    }

    /**
     * Main host table. Each host that passes the user's group check gets its live metrics, probe
     * timings, SAP instances and a comma-joined list of system codes.
     */
    private String list() {
        SRJson srjson = new SRJson();
        SRJsonNode unitsNode = srjson.addArray("units");
        ArrayList<Host> list = api.manager.hosts.list(true);
        long ctm = System.currentTimeMillis();

        // Sent once at the top level so the client can compare it with each host's "pv".
        srjson.add("latestprobeversion", api.manager.latestProbeVersion);

        for (Host host : list) {

            if (!user.groupAllowed(host.gidlist())) {
                continue;
            }

            SRJsonNode unitNode = new SRJsonNode();
            // This is null when no probe is connected; the probe-derived fields below then fall
            // back to 0 or an empty string.
            ProbeHandler probe = host.getProbeIfConnected();

            unitNode.add("id", host.id);
            unitNode.add("name", host.name);
            unitNode.add("ip", host.ip);
            unitNode.add("alias", host.alias);
            unitNode.add("machine", host.machine);
            unitNode.add("env", host.environment);

            // Description fallback: alias if it is set, otherwise name, otherwise ip. With alias
            // "" and name "" the ip is shown.
            String description = (host.alias != null && !host.alias.isEmpty()) ? host.alias : host.name;

            if (description.isEmpty()) {
                description = host.ip;
            }

            unitNode.add("description", description);
            unitNode.add("connected", host.probeConnectionStatus());
            CPUMemory hmi = host.getCPU();
            unitNode.add("cc", hmi.coreCount);
            unitNode.add("cpu", (int) hmi.cpuLoad);
            unitNode.add("memory", (int) hmi.memoryPercentage);
            unitNode.add("swap", (int) hmi.swapPercentage);
            unitNode.add("lastActivity", host.lastActivity);
            // Clamped to at least 1 second, so a host active 300 ms ago reports 1 rather than 0.
            long lastActive = (ctm - host.lastActivity) / 1000;
            if (lastActive < 1) {
                lastActive = 1;
            }
            unitNode.add("connectedSince", probe == null ? 0 : (ctm - probe.connectionTime) / 1000);
            unitNode.add("lastActiveSince", lastActive);
            // A lastProbeActivity of 10000 or less, such as an unset 0, yields 0 instead of a
            // count of seconds since the epoch.
            unitNode.add("lpasec", host.lastProbeActivity > 10000 ? (ctm - host.lastProbeActivity) / 1000 : 0);
            unitNode.add("ping", host.ping);
            unitNode.add("healthy", host.healthy());
            unitNode.add("os", host.OSType());
            unitNode.add("osname", host.osName());
            unitNode.add("pv", probe == null ? "" : probe.getVersion());
            unitNode.add("ut", host.upTime);
            // "mtm" turns maintenance into a 0/1 flag, while "mtt" carries the raw value.
            unitNode.add("mtm", host.maintenance > 0 ? 1 : 0);
            unitNode.add("mtt", host.maintenance);
            unitNode.add("gids", host.gids());

            SRJsonNode instnode = unitNode.addArray("instances");

            for (Instance inst : api.manager.instances.getList(0L, host.id, true)) {
                SRJsonNode inode = new SRJsonNode();
                inode.add("id", inst.id);
                inode.add("name", inst.name);
                inode.add("nr", inst.nr);
                inode.add("pr", inst.processesRunning());
                inode.add("ok", inst.healthy());
                instnode.addToArray(inode);
            }

            // Joins the system codes with a trailing comma, then trims it: "PRD,QAS," becomes
            // "PRD,QAS". A host with no systems keeps the empty string.
            String systems = "";
            for (SAPSystem system : api.manager.systems.hostSystems(host)) {
                systems += system.getCode() + ",";
            }

            if (systems.length() > 1) {
                systems = systems.substring(0, systems.length() - 1);
            }

            unitNode.add("scode", systems);

            unitsNode.addToArray(unitNode);
        }

        return srjson.toString();
    }

    /**
     * Unlike the other update handlers, this one runs no database statement itself. It passes the
     * byte unchecked to Host.setMachineType.
     */
    private String updateMachineType() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int hostid = Web.getParameterInteger(api.request, "hostid");
        byte machineType = Web.getParameterByte(api.request, "machine");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        host.setMachineType(machineType);
        return JsonUtils.success();
    }

    /**
     * Checks the environment code and the host, then returns EnvironmentInventory's JSON result
     * for the "hosts" category unchanged.
     */
    private String updateEnvironment() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int hostid = Web.getParameterInteger(api.request, "hostid");
        String environment = Web.getParameterString(api.request, "environment");

        if (!EnvironmentCode.assignable(environment)) {
            return JsonUtils.error("Select an environment.", "field", "environment");
        }

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        return new EnvironmentInventory(api).update("hosts", hostid, environment);
    }

    /**
     * Looks up one port by its number on the cached Host, not in the database.
     */
    private String getPort() {

        int hostid = Web.getParameterInteger(api.request, "hostid");
        int portNumber = Web.getParameterInteger(api.request, "port");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        SRPort port = host.getPort(portNumber);
        if (port == null) {
            return JsonUtils.error("Port is not found");
        }

        SRJson srjson = new SRJson();
        srjson.add("id", port.id);
        srjson.add("hostname", host.name);
        srjson.add("hostalias", host.alias);
        srjson.add("name", port.name);
        srjson.add("lastscan", port.lastScan);
        srjson.add("ping", port.ping);
        srjson.add("port", port.number);

        return srjson.toString();
    }

    /**
     * Merges two sources into one "ports" array. Entries from host.ports() get "t"=0 and their
     * configured name. Entries from host.openPorts get "t"=1 and the name "----".
     */
    private String getPorts() {

        int hostid = Web.getParameterInteger(api.request, "hostid");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        SRJson srjson = new SRJson();
        srjson.add("lastscannedport", host.lastScannedPort);
        SRJsonNode portsNode = srjson.addArray("ports");

        for (Map.Entry<Integer, SRPort> portEntry : host.ports().entrySet()) {
            SRPort uftport = portEntry.getValue();
            SRJsonNode portNode = new SRJsonNode();
            portNode.add("number", uftport.number);
            portNode.add("name", uftport.name);
            portNode.add("scanned", uftport.lastScan);
            portNode.add("ping", uftport.ping);
            portNode.add("open", uftport.open);
            portNode.add("t", 0);
            portsNode.addToArray(portNode);
        }

        for (Map.Entry<Integer, SRPort> portEntry : host.openPorts.entrySet()) {
            SRPort uftport = portEntry.getValue();
            SRJsonNode portNode = new SRJsonNode();
            portNode.add("number", uftport.number);
            portNode.add("name", "----");
            portNode.add("scanned", uftport.lastScan);
            portNode.add("ping", uftport.ping);
            portNode.add("open", uftport.open);
            portNode.add("t", 1);
            portsNode.addToArray(portNode);
        }

        return srjson.toString();
    }

    /**
     * Adds a monitored port: rights, host, range check, duplicate check, insert, id lookup, and
     * then registration on the cached Host.
     */
    private String addPort() {

        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int hostid = Web.getParameterInteger(api.request, "hostid");
        int port = Web.getParameterInteger(api.request, "port");
        String name = Web.getParameterString(api.request, "name");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        // Accepts only 1 to 65535, the valid TCP and UDP port range; 0 and 70000 are both
        // rejected.
        if (port < 1 || port > 65535) {
            return JsonUtils.error("Incorrect port number");
        }

        //port already exists
        if (api.db.doesExist("select id from sr_ports where hostid=? and port=? and removed=0", hostid, port)) {
            return JsonUtils.error("Already defined");
        }

        api.db.executeBlocked("insert into sr_ports(hostid,port,name) values(?,?,?)", hostid, port, name);

        SRPort srport = new SRPort(port, name);
        // Because of the duplicate check above, this lookup matches only the row just inserted.
        srport.id = api.db.selectID("select id from sr_ports where hostid=? and port=? and removed=0", hostid, port);

        host.addPort(srport);

        return JsonUtils.success();
    }

    /**
     * Deletes the row for good, unlike host removal, which only marks rows removed=1. The cached
     * port is dropped only after the delete succeeds.
     */
    private String removePort() {

        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int hostid = Web.getParameterInteger(api.request, "hostid");
        int port = Web.getParameterInteger(api.request, "port");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        QueryResult qr = api.db.executeBlocked(" delete from sr_ports where hostid=? and port=?", hostid, port);
        if (qr.error) {
            return JsonUtils.error("Database error");
        }

        host.removePort(port);
        return JsonUtils.success();
    }

    private String getOpenPorts() {
        return JsonUtils.error("incorrect operation");
    }

    /**
     * Needs a connected probe. The reply is not built here: a ProbeRequest carrying this
     * RequestContainer is queued and an empty string is returned.
     */
    private String connections() {

        int hostid = Web.getParameterInteger(api.request, "hostid");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        ProbeHandler probe = host.getProbeIfConnected();
        if (probe == null) {
            return JsonUtils.error("Probe is not connected");
        }

        probe.addRequest(new ProbeRequest("connections", api));
        return "";
    }

    /**
     * Maps the type byte through SROSType.get, the same mapping add() uses, and sets the result as
     * the host's OS name.
     */
    private String setOS() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int id = Web.getParameterInteger(api.request, "id");
        byte ostype = Web.getParameterByte(api.request, "type");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Unknown host");
        }

        String osname = SROSType.get(ostype);

        host.os().name = osname;

        return JsonUtils.success();
    }

    /**
     * Only the values 0 and 1 are accepted, and 1 turns maintenance on. A value such as 2 or -1
     * returns "Incorrect parameter" and leaves the host unchanged.
     */
    private String setMaintenance() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int id = Web.getParameterInteger(api.request, "id");
        byte maintenance = Web.getParameterByte(api.request, "value");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Unknown host");
        }

        if (maintenance >= 0 && maintenance <= 1) {
            host.setMaintenance(maintenance == 1);
            return JsonUtils.success();
        }

        return JsonUtils.error("Incorrect parameter");
    }

    /**
     * Takes the "id" and "value" parameters and returns EnvironmentInventory's result directly.
     */
    public String setEnvironment() {
        return new EnvironmentInventory(api).update("hosts", Web.getParameterInteger(api.request, "id"), Web.getParameterString(api.request, "value"));
    }

    /**
     * type 0, 1 and 2 select mail, SMS and call, and value must be 0 or 1. The column name comes
     * from this fixed switch, so only those three names can reach the SQL text.
     */
    private String setAlertSend() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int id = Web.getParameterInteger(api.request, "id");
        byte type = Web.getParameterByte(api.request, "type");
        byte status = Web.getParameterByte(api.request, "value");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Unknown host");
        }

        if (status < 0 || status > 1) {
            return JsonUtils.error("Incorrect parameter");
        }

        String field = "";
        switch (type) {
            case 0:
                host.sendMail = status == 1;
                field = "sendmail";
                break;
            case 1:
                host.sendSMS = status == 1;
                field = "sendsms";
                break;
            case 2:
                host.sendCall = status == 1;
                field = "sendcall";
                break;
            default:
                return JsonUtils.error("Incorrect parameter");
        }

        // The update is queued rather than blocking, so success is returned, and the cached flag
        // already changed, before the row is written.
        String query = "update units set " + field + "=? where id=?";
        api.db.queue(new SRQuery(query, status, id));

        return JsonUtils.success();
    }

    /**
     * Requires an admin user, unlike setAlertSend, which needs only ADD rights. The value is
     * limited to 5 characters; its format is not checked here.
     */
    private String setAlertHours() {
        if (!api.adminUser()) {
            return JsonUtils.error("Insufficient user privileges");
        }

        int id = Web.getParameterInteger(api.request, "id");
        String sendType = Web.getParameterString(api.request, "type");
        String value = Web.getParameterString(api.request, "value");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Unknown host");
        }

        if (value.length() > 5) {
            return JsonUtils.error("Incorrect parameter");
        }

        String field = "";
        switch (sendType) {
            case "sms":
                host.smsHours = value;
                field = "smshours";
                break;
            case "call":
                host.callHours = value;
                field = "callhours";
                break;
            default:
                return JsonUtils.error("Incorrect parameter");
        }

        // Like setAlertSend, the column name comes only from the switch, and the write is queued
        // after the cached field has already been set.
        String query = "update units set " + field + "=? where id=?";
        api.db.queue(new SRQuery(query, value, id));

        return JsonUtils.success();
    }

    /**
     * Delegates to SAPInformation for this host; an unknown host id is reported as "Incorrect
     * parameter".
     */
    private String getSAPInfo() {
        int hostid = Web.getParameterInteger(api.request, "hostid");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Incorrect parameter");
        }

        return (new SAPInformation(api.manager, host)).get();
    }

    private String getInfo() {
        int id = Web.getParameterInteger(api.request, "id");

        Host host = api.manager.hosts.get(id);
        if (host == null) {
            return JsonUtils.error("Incorrect parameter");
        }

        return host.info();
    }

    /**
     * Asks a connected probe to update itself and sends it the server's HTTP port as JSON after an
     * "update|" prefix. The reply, as with the other probe requests, is left to the queued
     * ProbeRequest.
     */
    private String updateProbe() {
        if (!api.opAllowed(UserRights.ADD)) {
            return JsonUtils.error("Insufficient user privileges");
        }

        long ctm = System.currentTimeMillis();
        int id = Web.getParameterInteger(api.request, "id");

        ProbeHandler probe = api.manager.hosts.getProbeIfConnected(id);
        if (probe == null) {
            return JsonUtils.error("Probe is not found");
        }

        // at most one update request per 5 minutes
        if (ctm - probe.lastUpdateRequestTime < 300000L) {
            return JsonUtils.error("You need to wait 5 minutes between two update requests");
        }

        // The timestamp is set before the request is queued. A request at time t blocks any other
        // until t+300000 ms; one at t+299999 is refused.
        probe.lastUpdateRequestTime = ctm;

        SRJson srjson = new SRJson();
        srjson.add("port", api.manager.httpServerPort());

        probe.addRequest(new ProbeRequest("update|" + srjson.toString(), api));
        return "";
    }

    /**
     * Needs the host to have an r3Trans object. "mapop" chooses between getGraph and getResult,
     * and both are passed the same "time" parameter.
     */
    private String r3Graph() {
        int hostid = Web.getParameterInteger(api.request, "hostid");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Incorrect parameter");
        }

        if (host.r3Trans() == null) {
            return JsonUtils.error("This host doesn't have an SAP instance running ABAP processes");
        }

        long time = Web.getParameterLong(api.request, "time");
        String operation = Web.getParameterString(api.request, "mapop");

        switch (operation) {
            case "map":
                return host.r3Trans().getGraph(time);
            case "getresult":
                return host.r3Trans().getResult(time);
        }

        return JsonUtils.error("Incorrect operation");
    }

    /**
     * Forwards the paging parameters (start, limit, type, direction) to the probe as JSON after an
     * "application|" prefix, and tags the JSON with op "logs".
     */
    private String logs() {
        int hostid = Web.getParameterInteger(api.request, "hostid");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) {
            return JsonUtils.error("Host is not found");
        }

        ProbeHandler probe = host.getProbeIfConnected();
        if (probe == null) {
            return JsonUtils.error("Probe is not connected");
        }

        SRJson srjson = new SRJson();
        srjson.add("start", Web.getParameterLong(api.request, "start"));
        srjson.add("limit", Web.getParameterInteger(api.request, "limit"));
        srjson.add("type", Web.getParameterByte(api.request, "type"));
        srjson.add("direction", Web.getParameterByte(api.request, "direction"));
        srjson.add("op", "logs");

        probe.addRequest(new ProbeRequest("application|" + srjson.toString(), api));
        return "";
    }

    /**
     * Returns the full lifecycle table from OSLifeCycleChecker, independent of any host.
     */
    private String OSLifeCycleList() {
        return OSLifeCycleChecker.list();
    }
}
