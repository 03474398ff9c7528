/*
 * Serves the systems part of a request API: the "op" parameter picks one private handler, which
 * reads its inputs from the request through Web, checks the user's rights before any write, runs
 * SQL through api.db or api.manager.database, and answers with a JSON string. Write handlers touch
 * the database first and change the in-memory registries on api.manager (systems, hosts,
 * instances, groups) only after the statement reports no error, so a failed write leaves the
 * loaded objects unchanged. Most reads are served from those in-memory objects, while listSystems,
 * getSystemsForHost and getHost query the tables directly. systemTree nests the output of groups,
 * hostsJSONList, instancesJSONList and databasesJSONList into one tree filtered by the user's
 * group permissions.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.sapcontrol.StartSystemResponse;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Translate;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps no state besides the request container, so every handler reads its parameters from
 * api.request and its shared data from api.manager.
 */
public class SAPISystems {

    /**
     * Supplies the request, the database handle, the manager with its registries, the current user
     * and the rights check that every handler uses.
     */
    private RequestContainer api;

    public SAPISystems(RequestContainer api) {
        this.api = api;
    }

    /**
     * Op names are matched case-sensitively, and "getSystemsForHost" is the only camel-case one,
     * so the client must send exactly that spelling.
     */
    public String get() {
        switch (api.request.getParameter("op")) {
            case "addsystem":
                return addSystem();
            case "getsystem":
                return getSystem();
            case "seticon":
                return setIcon();
            case "settype":
                return setType();
            case "gethost":
                return getHost();
            case "remove":
                return remove();
            case "listsystems":
                return listSystems();
            case "systemtree":
                return systemTree();
            case "addhosttosystem":
                return addHostToSystem();
            case "gethostlistforsystem":
                return getHostListForSystem();
            case "getSystemsForHost":
                return getSystemsForHost();
            case "systemdisplayorder":
                return setSystemDisplayOrder();
            case "removehostfromsystem":
                return removeHostFromSystem();
            case "updatedescription":
                return updateDescription();
            case "updatecode":
                return updateCode();
            case "startsystem":
                return startSystem();
        }

        // Reached for any op not listed above.
        return JsonUtils.error("Incorrect Operation");
    }

    /**
     * Requires the ADD right, validates sid and name, inserts the row, finds its generated id
     * again, then registers a matching SAPSystem in memory and returns only that id.
     */
    private String addSystem() {

        if(!api.opAllowed(UserRights.ADD))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        String sid = Web.getParameterString(api.request, "sid");
        String name = Web.getParameterString(api.request, "name");
        long gid = Web.getParameterLong(api.request, "gid");

        if(sid.isEmpty())
            return JsonUtils.error("SID is required");

        if(name.isEmpty())
            return JsonUtils.error("Name is required");

        // The same 20-character limit is applied in updateCode, so a code can never be renamed
        // past what creation allows.
        if(sid.length() > 20)
            return JsonUtils.error("SID is too long");

        long now = System.currentTimeMillis();
        // The random 100-character hash marks this insert so the lookup below can find the new row
        // without relying on a returned key.
        String hash = Utils.randomString(100);
        // New systems get displayorder 10000, which sorts them after any system placed by
        // setSystemDisplayOrder, because that method assigns list positions 0, 1, 2 and so on.
        QueryResult qr = api.db.execute(
                "insert into systems (code,name,created,hash,gid,type,typeName,displayorder) values(?,?,?,?,?,0,'system',10000)",
                sid,
                name,
                now,
                hash,
                gid);

        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        // Matches on code, name, creation time and hash together; a result below 1 means the row
        // was not found and the system is not registered in memory.
        long id = api.db.selectID("select id from systems where code=? and name=? and created=? and hash=? and removed=0",sid,name,now,hash);

        if(id < 1)
            return JsonUtils.error("Database error");

        SAPSystem system = new SAPSystem(api.manager);
        system.id = (int)id;
        system.setCode(sid);
        system.name = name;
        system.gid = gid;
        // With a gid of 0 or an unknown gid the lookup gives null and the system is kept in the
        // registry without any group.
        SRGroup group = api.manager.groups.get(gid);
        if(group!=null) group.addSystem(system);
        api.manager.systems.add(system);
        api.manager.systems.refresh();

        SRJson json = new SRJson();
        json.add("id",system.id);
        return json.toString();
    }

    /**
     * Soft delete: the removal time is written into the removed column of the system row and of
     * all its instance rows, and every query here filters on removed=0.
     */
    private String remove() {
        if(!api.opAllowed(UserRights.REMOVE))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("No such system.");

        long now = System.currentTimeMillis();

        QueryResult qr = api.manager.database.execute(
                "update systems set removed=? where id=?",
                now,
                system.id);

        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        // If this second update fails, the system row stays marked removed but the in-memory
        // registries are left as they were.
        qr = api.manager.database.execute(
                "update instances set removed=? where sid=?",
                now,
                system.id);

        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        // Removes the system from the in-memory registries only after both updates succeed: the
        // systems list, its instances and its group membership.
        api.manager.systems.remove(system);
        api.manager.instances.removeBySID(sid);
        api.manager.groups.removeSystem(api.getUser(),sid);

        // Cleared after the system has left the registries, so the detached object no longer
        // refers to a group.
        system.gid = 0;

        return JsonUtils.success();
    }

    /**
     * Built entirely from memory: the system's summary fields with short keys plus one node per
     * host in the system's host map, giving health, last activity, ping, probe connection and OS.
     */
    private String getSystem() {
        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        SRJson json = new SRJson();

        json.add("id", system.id);
        json.add("code", system.getCode());
        json.add("n", system.name);
        json.add("ic", system.icon());
        json.add("type",system.getType());
        json.add("sap", system.isSAP());

        SRJsonNode hosts = json.addArray("hosts");
        Iterator itr = system.getHosts().entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();

            Host host = (Host) entry.getValue();
            SRJsonNode jhost = new SRJsonNode();
            jhost.add("id", host.id);
            jhost.add("n", host.name);
            jhost.add("a", host.alias);
            jhost.add("ip", host.ip);
            jhost.add("ok", host.healthy());
            jhost.add("las", host.lastActivitySince());
            jhost.add("ping", host.ping);
            jhost.add("pc", host.probeConnected());
            jhost.add("os", host.OSType());
            jhost.add("osn", host.osName());

            hosts.addToArray(jhost);
        }

        return json.toString();
    }

    /**
     * Reads the non-removed systems straight from the table, ordered by displayorder and then id,
     * so systems that share the default 10000 keep their creation order.
     */
    private String listSystems() {
        // The subquery counts only host links not marked removed, so hostCount drops as soon as
        // removeHostFromSystem runs.
        String query = "select id,type,code,name,created,displayorder," +
                "(select count(id) from systemhosts sh where sh.sid=s.id and removed=0) AS hostCount " +
                "from systems s where removed=0 order by displayorder,id";

        QueryResult qr = api.db.select(query);
        if(qr.error)
            return JsonUtils.error("Database error");

        SRJson json = new SRJson();
        SRJsonNode systems = json.addArray("systems");

        try {
            while (qr.rst.next()) {
                SRJsonNode system = new SRJsonNode("system");
                String code = qr.rst.getString("code");
                int sysid = qr.rst.getInt("id");
                system.add("id", sysid);
                system.add("code", code);
                system.add("name", qr.rst.getString("name"));
                system.add("hostCount", qr.rst.getInt("hostCount"));

                // Health comes from the loaded SAPSystem; a row with no loaded object is reported
                // as not healthy.
                boolean healthy = false;
                SAPSystem ssys = api.manager.systems.get(sysid);
                if(ssys != null) healthy = ssys.healthy;
                system.add("healthy",healthy);
                systems.addToArray(system);
            }
        }catch(Exception ex ) {
            ex.printStackTrace();
        }

        return json.toString();
    }

    /**
     * The list parameter holds system ids joined by "-", and each id's position in the list
     * becomes its displayorder.
     */
    private String setSystemDisplayOrder() {

        if(!api.opAllowed(UserRights.SET))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        String list = Web.getParameterString(api.request, "list");
        String[] sysList = list.split("-");

        String q = "update systems set displayorder=case id ";

        boolean set = false;
        // For "7-3-0-5": 7 gets 0, 3 gets 1, the 0 is skipped but still uses up index 2, and 5
        // gets 3. Every token passes through Utils.toInt, so only integers are placed into the SQL
        // text.
        for(int i=0;i<sysList.length;i++) {
            int sid = Utils.toInt(sysList[i]);
            if(sid < 1) continue;

            set = true;

            q += " when "+sid+" then "+i;
        }
        // A list with no usable id would leave the CASE with no WHEN branches, so the request is
        // rejected before any SQL is built.
        if(!set) return JsonUtils.error("Incorrect parameters");
        // The ELSE branch lets the UPDATE, which has no WHERE clause, touch every row while rows
        // not in the list keep their current displayorder.
        String query = q + " else displayorder end";

        QueryResult qr = api.db.execute(query);
        if(qr.error)
            return JsonUtils.error(qr.errorMessage + " > "+query);

        // Reads the orders back to copy them into the loaded systems and returns code and order
        // pairs, skipping ids with no loaded object.
        qr = api.db.select("select id,displayorder from systems where removed=0 order by displayorder");

        SRJson json = new SRJson();
        SRJsonNode systems = json.addArray("systems");

        while(qr.next()) {
            int sid = qr.getInt("id");
            int displayOrder = qr.getInt("displayorder");

            SAPSystem system = api.manager.systems.get(sid);
            if(system == null) continue;

            system.displayOrder = displayOrder;
            SRJsonNode node = new SRJsonNode();
            node.add("cd",system.getCode());
            node.add("do",system.displayOrder);
            systems.addToArray(node);
        }

        return json.toString();
    }

    /**
     * Requires the SET right; the icon value is stored unchecked and then copied to the loaded
     * system.
     */
    private String setIcon() {

        if(!api.opAllowed(UserRights.SET))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int sid = Web.getParameterInteger(api.request, "sid");
        int value = Web.getParameterInteger(api.request, "value");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("No such system.");

        QueryResult qr = api.db.execute(
                "update systems set icon=? where id=?",
                value,
                sid);

        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        system.setIcon(value);

        return JsonUtils.success();
    }

    /**
     * Requires the SET right; the table receives the int as sent and the response echoes it back.
     */
    private String setType() {

        if(!api.opAllowed(UserRights.SET))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int sid = Web.getParameterInteger(api.request, "sid");
        int value = Web.getParameterInteger(api.request, "value");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("No such system.");

        QueryResult qr = api.db.execute(
                "update systems set type=? where id=?",
                value,
                sid);

        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        // The byte cast keeps only the low eight bits, so a value of 300 is held in memory as 44
        // while the table holds 300.
        system.setType((byte)value);

        return JsonUtils.success("type",value);
    }

    /**
     * Builds the "il" array of one host's instances for one system; the SID comparison drops any
     * instance returned by getList that belongs to another system.
     */
    private SRJsonNode instancesJSONList(Host host,long sid) {
        SRJsonNode instances = new SRJsonNode("il");
        instances.asArray();

        Iterator<Instance> itr = api.manager.instances.getList(sid,host.id,true).iterator();
        while (itr.hasNext()) {
            Instance instance = itr.next();

            if(instance.SID != sid) continue;

            SRJsonNode inst = new SRJsonNode("instance");
            inst.add("n",instance.name);
            inst.add("nr",instance.nr);
            inst.add("id",instance.id);
            inst.add("ok",instance.healthy());
            inst.add("pr",instance.processesRunning());
            inst.add("aa",instance.activeAlerts);
            inst.add("mat",instance.maxAlertType);
            // The abap flag is sent as 1 or 0.
            inst.add("ab",instance.abap ? 1 : 0);

            instances.addToArray(inst);
        }

        return instances;
    }

    /**
     * Builds the "databases" array for one host within one system; a null host gives an empty
     * array instead of failing.
     */
    private SRJsonNode databasesJSONList(Host host,long sid) {
        SRJsonNode databases = new SRJsonNode("databases");
        databases.asArray();

        if(host == null) return databases;

        for (SRDatabase database : api.manager.databases.getBySIDHost(sid, host.id, false)) {
            SRJsonNode db = new SRJsonNode("database");
            db.add("t",database.type);
            db.add("tn",database.typeName);
            db.add("n",database.name);
            db.add("alias",database.alias);
            db.add("id",database.id);
            db.add("ok",database.healthy());
            db.add("aa",database.activeAlerts);
            db.add("mat",database.maxAlertType);
            databases.addToArray(db);
        }

        return databases;
    }

    /**
     * Appends one node per host in the map to the hosts2 node it is given and returns that same
     * node; each host node nests its instance and database arrays for the given system.
     */
    private SRJsonNode hostsJSONList(ConcurrentHashMap<Integer,Host> hosts,SRJsonNode hosts2,long sid) {

        Iterator itr = hosts.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();

            Host host = (Host) entry.getValue();
            SRJsonNode host2 = new SRJsonNode("host");
            host2.add("id",host.id);
            host2.add("ip",host.ip);
            host2.add("name",host.name);
            host2.add("alias",host.alias);
            host2.add("os",host.OSType());
            host2.add("healthy",host.healthy());
            host2.add("aa",host.activeAlerts);
            host2.add("mat",host.maxAlertType);
            host2.add("mt",host.machine);
            // Maintenance is sent as 1 or 0.
            host2.add("mm", host.maintenance ? 1 : 0);
            host2.add(instancesJSONList(host, sid));
            host2.add(databasesJSONList(host, sid));

            hosts2.addToArray(host2);
        }

        return hosts2;
    }

    /**
     * Lists every known host that is not yet in the system, which are the candidates
     * addHostToSystem can accept; "sys" and "gids" show each host's current systems and groups.
     */
    private String getHostListForSystem() {
        int sid = Web.getParameterInteger(api.request, "sid");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("No such system");

        SRJson json = new SRJson();
        SRJsonNode hosts = json.addArray("hosts");

        Iterator itr = api.manager.hosts.all().entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Host host = (Host) entry.getValue();

            if(system.hostExist(host)) continue;

            SRJsonNode host2 = new SRJsonNode();
            host2.add("id",host.id);
            host2.add("ip",host.ip);
            host2.add("name",host.name);
            host2.add("alias",host.alias);
            host2.add("os",host.OSType());
            host2.add("healthy",host.healthy());
            host2.add("aa",host.activeAlerts);
            host2.add("mat",host.maxAlertType);
            host2.add("mt",host.machine);
            host2.add("sys",host.systems());
            host2.add("gids",host.gids());

            hosts.addToArray(host2);
        }

        return json.toString();
    }

    /**
     * Queries the link table directly; the subquery leaves out links whose system has been
     * soft-deleted even when the link itself was not marked removed.
     */
    private String getSystemsForHost() {
        int hostid = Web.getParameterInteger(api.request, "hostid");

        String query = "select sid,scode from systemhosts where hostid=? and removed=0 and sid in (select id from systems where removed=0)";
        QueryResult result = api.db.select(query, hostid);
        if (result.error) return JsonUtils.error("Database error");

        SRJson json = new SRJson();
        SRJsonNode systems = json.addArray("systems");

        try {
            while (result.rst.next()) {
                SRJsonNode system = new SRJsonNode();
                system.add("id", result.rst.getInt("sid"));
                system.add("code", result.rst.getString("scode"));
                systems.addToArray(system);
            }
        } catch (Exception ex) {
            return JsonUtils.error("Database error");
        }

        return json.toString();
    }

    /**
     * Requires the ADD right, fills in a missing host alias from the description, refuses a
     * host-system pair that already has a live link, and inserts the link before adding the host
     * to the loaded system.
     */
    private String addHostToSystem() {

        if(!api.opAllowed(UserRights.ADD))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int sid = Web.getParameterInteger(api.request, "sid");
        int hostid = Web.getParameterInteger(api.request, "hostid");

        String alias = Web.getParameterString(api.request, "description");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("No such system.");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) return JsonUtils.error("No such host.");

        // use the description as alias when the host has none yet
        if (host.alias == null || host.alias.isBlank()) {
            if (!alias.isBlank()) {
                host.alias = alias;
                api.db.execute("update units set alias=? where id=?", alias, hostid);
            }
        }

        if (api.db.doesExist(" select id from systemhosts where hostid=? and sid=? and removed=0", hostid, sid))
            return JsonUtils.error("Already defined.");

        long now = new Date().getTime();

        // The system code is copied into systemhosts.scode, which is why updateCode must rewrite
        // that column when a code changes.
        QueryResult qr = api.db.execute(
                "insert into systemhosts (scode,sid,hostid,name,created,type,typeName) values(?,?,?,?,?,0,'host')",
                system.getCode(),
                system.id,
                hostid,
                host.name,
                now);

        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        system.addHost(host);

        return JsonUtils.success();
    }

    /**
     * Requires the REMOVE right; the link is soft-deleted with the current time, and the host
     * leaves the loaded system only after the update succeeds.
     */
    private String removeHostFromSystem() {

        if(!api.opAllowed(UserRights.REMOVE))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int hostid = Web.getParameterInteger(api.request, "hostid");
        int sid = Web.getParameterInteger(api.request, "sid");

        Host host = api.manager.hosts.get(hostid);
        if (host == null) return JsonUtils.error("Incorrect parameter");

        SAPSystem system = api.manager.systems.get(sid);
        if (system == null) return JsonUtils.error("Incorrect parameter");

        String query = "update systemhosts set removed=? where hostid=? and sid=?";
        long now = System.currentTimeMillis();

        QueryResult result = api.db.execute(query, now, hostid, sid);
        if (result.error) return JsonUtils.error(result.errorMessage);

        system.removeHost(host);

        return JsonUtils.success();
    }

    /**
     * Adds only the groups the user may see, in the order given by sorted(), with their alert
     * counts and health.
     */
    private void groups(User u,SRJsonNode groups) {
        for(SRGroup g : api.manager.groups.sorted()) {
            if (!u.groupAllowed(g.id)) continue;

            SRJsonNode group = new SRJsonNode();
            group.add("id", g.id);
            group.add("cd",g.code());
            group.add("nm", g.name);
            group.add("do",g.displayOrder);
            group.add("aa", g.activeAlerts);
            group.add("mat",g.maxAlertType);
            group.add("ht",g.healthy);
            groups.addToArray(group);
        }
    }

    /**
     * Returns the whole tree the user may see: maintenance flag, version, allowed groups, and each
     * allowed system with its hosts, instances and databases, plus the total of active alerts.
     */
    private String systemTree() {
        User user = api.getUser();

        if (user == null) {
            return JsonUtils.error("Session expired. Please login again.");
        }

        // In summary mode the system nodes are skipped but alerts are still counted, so the reply
        // keeps groups and totalalerts with an empty systems array.
        boolean summary = Web.getParameterBoolean(api.request, "summary");

        SRJson json = new SRJson();

        json.add("mm",Data.maintenance);
        json.add("ver",api.manager.version);

        long totalAlerts = 0;
        long now = System.currentTimeMillis();
        SRJsonNode systems = json.addArray("systems");
        groups(user, json.addArray("groups"));

        ArrayList<SAPSystem> system_list = new ArrayList<>();

        // Hosts returned by defaultSystemHosts are shown under a temporary system coded "Hosts"
        // and named "Default". It is built anew on every call, its health is computed on the spot,
        // and it is never added to the registry.
        ArrayList<Host> defaultHosts = api.manager.systems.defaultSystemHosts();
        if (!defaultHosts.isEmpty()) {
            SAPSystem defaultSys = new SAPSystem(api.manager);
            defaultSys.setCode("Hosts");
            defaultSys.name = "Default";
            for (Host host : defaultHosts) {
                defaultSys.addHost(host);
            }
            defaultSys.healthy(now);
            system_list.add(defaultSys);
        }

        system_list.addAll(api.manager.systems.sorted());

        // The permission check runs before alerts are counted, so totalalerts includes only
        // systems in groups the user may see.
        for (SAPSystem system : system_list) {
            SRJsonNode jsys = new SRJsonNode("system");

            long gid = system.gid;
            if(!user.groupAllowed(gid))
                continue;

            totalAlerts += system.activeAlerts;

            if(summary)
                continue;

            jsys.add("healthy", system.healthy);
            jsys.add("id", system.id);
            jsys.add("nm", system.name);
            jsys.add("cd", system.getCode());
            jsys.add("ic", system.icon());
            jsys.add("aa", system.activeAlerts);
            jsys.add("mat", system.maxAlertType);
            jsys.add("sap",system.isSAP() ? 1 : 0);
            jsys.add("gid",gid);

            SRJsonNode hosts = jsys.addArray("hosts");
            // hostsJSONList fills the array just created by addArray and returns that same node.
            jsys.add(hostsJSONList(system.getHosts(), hosts,system.id));

            systems.addToArray(jsys);
        }

        json.add("totalalerts",totalAlerts);

        return json.toString();
    }


    /**
     * Returns one host with the codes of its live systems joined by commas, for example "PRD,QAS",
     * or an empty string when it has none.
     */
    private String getHost() {
        int hostid = Web.getParameterInteger(api.request, "hostid");

        Host host = api.manager.hosts.get(hostid);
        if(host == null) return JsonUtils.error("Incorrect parameter");

        String qr = "select sid,scode from systemhosts where hostid=? and removed=0 and sid in (select id from systems where removed=0)";
        QueryResult result = api.db.select(qr,host.id);

        String systems = "";
        try {
            while (result.rst.next())
                systems += (systems.isEmpty() ? "" : ",") + result.rst.getString("scode");
        }catch(Exception ex) { return JsonUtils.error("Database error"); }

        SRJson json = new SRJson();
        json.add("id",host.id);
        json.add("ip",host.ip);
        json.add("sids",systems);
        json.add("name",host.name);
        json.add("alias",host.alias);
        json.add("reachable",host.reachable());
        json.add("healthy",host.healthy());
        json.add("lastactivity",host.lastActivity);

        return json.toString();
    }

    /**
     * Requires the SET right; the description is saved in the name column, and an empty value is
     * refused after the system lookup.
     */
    private String updateDescription() {
        if(!api.opAllowed(UserRights.SET))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int sid = Web.getParameterInteger(api.request, "sid");
        String description = Web.getParameterString(api.request, "description");

        SAPSystem system = api.manager.systems.get(sid);
        if(system == null) return JsonUtils.error("Incorrect parameter");

        if(description.isEmpty())
            return JsonUtils.error("Required field");

        QueryResult qr = api.db.execute("update systems set name=? where id=?",description,sid);
        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        system.name = description;

        return JsonUtils.success();
    }

    /**
     * Requires the ADD right, not SET, and uses the same 20-character limit as addSystem.
     */
    private String updateCode() {

        if(!api.opAllowed(UserRights.ADD))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int sid = Web.getParameterInteger(api.request, "sid");
        String code = Web.getParameterString(api.request, "code");

        SAPSystem system = api.manager.systems.get(sid);
        if(system == null) return JsonUtils.error("Incorrect parameter");

        if(code.isEmpty())
            return JsonUtils.error("Required field");

        if(code.length() > 20)
            return JsonUtils.error("SID is too long");

        // The code is also copied into alerts.scode and systemhosts.scode, so all three tables are
        // updated. Processing stops at the first error, and any tables already updated keep the
        // new code while the loaded system keeps the old one.
        QueryResult qr = api.db.execute("update systems set code=? where id=?",code,sid);
        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        qr = api.db.execute("update alerts set scode=? where sid=?",code,sid);
        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        qr = api.db.execute("update systemhosts set scode=? where sid=?",code,sid);
        if(qr.error)
            return JsonUtils.error(qr.errorMessage);

        system.setCode(code);

        return JsonUtils.success();
    }

    /**
     * Requires the START right; sends StartSystem through the first of the system's instances that
     * reports the method, and does nothing more than log the reply.
     */
    private String startSystem() {
        if(!api.opAllowed(UserRights.START))
            return JsonUtils.error(Translate.t("Insufficient user privileges"));

        int sid = Web.getParameterInteger(api.request, "sid");
        SAPSystem system = api.manager.systems.get(sid);
        if(system == null) return JsonUtils.error("Incorrect parameter");

        // The first matching instance in the order instances(true) returns is used, and no other
        // instance is tried.
        ArrayList<Instance> instances = system.instances(true);
        Instance methodInstance = null;
        for(Instance instance : instances) {
            if(instance.methodAvailable("StartSystem")) {
                methodInstance = instance;
                break;
            }
        }

        if(methodInstance == null) return JsonUtils.error("Cannot find any instances with StartSystem method");

        SAPWSClient sc = new SAPWSClient(methodInstance);

        // The request passes null as its parameters. Success means only that the call came back
        // without an error, because the response is only printed.
        SAPWSRequest sreq = sc.request("StartSystem",StartSystemResponse.class,null);
        if(sreq.error) return JsonUtils.error(sreq.errorMessage);

        StartSystemResponse ssresp = (StartSystemResponse)sreq.object;

        Debugger.print("StartSystemResponse:"+ssresp.toString());

        return JsonUtils.success();
    }

}
