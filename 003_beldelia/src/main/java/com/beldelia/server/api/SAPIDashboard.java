/*
 * Answers dashboard API requests by dispatching on the "op" request parameter to one of six
 * builders. Each builder walks the manager's registries of groups, systems, hosts, databases and
 * instances and turns the entries the user may see into JSON text. The constructor caches the
 * request container and its user, and every builder filters entries through user.groupAllowed
 * before emitting them. Lookups by a "gid", "sid" or "hid" parameter that find nothing, or that
 * land in a disallowed group, return the same generic error string, so a missing object and a
 * forbidden one look identical to the caller.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.SRAlertCount;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.User;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SAPIDashboard {
    
    /**
     * Request container holding the HTTP request and the manager registries; it is set once in the
     * constructor and read by every builder.
     */
    private RequestContainer api;
    private User user;
    
    public SAPIDashboard(RequestContainer _api) {
        
        api = _api;
        // The user is captured once at construction, so every visibility check in this object is
        // made for that one user.
        user = api.getUser();
        
    }
    
    public String get() {
        
        String op = Web.getParameterString(api.request, "op");
	
	// Only the six op values below are handled; any other value falls through to the error after
	// the switch.
	switch (op) {
            case "list":
                return list();
            case "groups":
                return groups();
            case "systems":
                return systems();
            case "hosts":
                return hosts();
            case "hostchildren":
                return hostChildren();
            case "reachablehosts":
                return reachableHosts();
        }
                        
	return JsonUtils.error("Incorrect parameter");
	
    }
    
    private String list() {
        
        // The flag is inverted: output is advanced unless basic=true is sent. Only the host rows
        // change with it, gaining ping, cpu, mem and la fields; it is also echoed into the output
        // so the reader knows which host fields to expect.
        boolean advanced = !Web.getParameterBoolean(api.request, "basic");
                    
        SRJson srj = new SRJson();
        srj.add("advanced", advanced);

        // Raw map; the loop below casts its entry set to Integer/SAPSystem entries without a
        // compile-time check.
        ConcurrentHashMap sysList = api.manager.systems.getSystems();

        // All five arrays are created before any loop runs, so each key is present in the output
        // even when nothing is visible to the user.
        SRJsonNode root_systems = srj.addArray("systems");
        SRJsonNode root_hosts = srj.addArray("hosts");
        SRJsonNode root_databases = srj.addArray("databases");
        SRJsonNode root_instances = srj.addArray("instances");
        SRJsonNode root_groups = srj.addArray("groups");				
        
        // Group rows carry "t":1, and groups() uses the same shape with "t":0 for ungrouped
        // systems, so t tells the two kinds apart.
        for(Map.Entry<Integer, SRGroup> entry : api.manager.groups.list().entrySet()) {
            
            SRGroup group = entry.getValue();
            
            if (!user.groupAllowed(group.id)) continue;
            
            SRJsonNode gnode = new SRJsonNode();
            
            gnode.add("id", group.id);
            gnode.add("cd", group.code());
            gnode.add("nm", group.name);
            gnode.add("do", group.displayOrder);			
            gnode.add("ok", group.healthy);
            gnode.add("aa", group.activeAlerts);
            gnode.add("mat", group.maxAlertType);
            gnode.add("cc", group.systemCount());
            gnode.add("pc", group.probesConnected());          
            gnode.add("t", 1);            
            
            root_groups.addToArray(gnode);                   
            
        }
        
        // SYSTEMS
        
        for(Map.Entry<Integer, SAPSystem> entry : ((Set<Map.Entry<Integer, SAPSystem>>)sysList.entrySet())) {
            
            // Systems are filtered by their single group id, while hosts below are filtered by a
            // list of group ids because a host can be tied to several groups.
            SAPSystem system = entry.getValue();
            
            if (!user.groupAllowed(system.gid)) continue;
            
            SRJsonNode snode = new SRJsonNode();
	
            snode.add("id", system.id);
            snode.add("code", system.getCode());
            snode.add("name", system.name);
            snode.add("ok", system.healthy);
            snode.add("pc", system.probesConnected());
            snode.add("aa", system.activeAlerts);
            snode.add("mat", system.maxAlertType);
            snode.add("rfc", system.rfcStatus());                

            // Only host ids are nested here; the full host rows go into the separate top-level
            // hosts array.
            SRJsonNode hn_root = snode.addArray("hostids");				
            

            for (Map.Entry<Integer, Host> hentry : system.getHosts().entrySet()) {

                Host host = hentry.getValue();

                hn_root.addToArray(new SRJsonNode(host.id));

            }            

            root_systems.addToArray(snode);
            
        }
        
        
        // HOSTS
        
        for(Map.Entry<Integer, Host> entry : api.manager.hosts.all().entrySet()) {
            
            Host host = entry.getValue();
            
            // gidlist() is checked as a whole, since one host may belong to several groups.
            if (!user.groupAllowed(host.gidlist())) continue;
            
            SRJsonNode jsh = new SRJsonNode();
	
            jsh.add("id", host.id);				
            jsh.add("ip", host.ip);
            jsh.add("n", host.name);
            jsh.add("a", host.alias);	
            jsh.add("ok", host.healthy());
            jsh.add("pc", host.probeConnectionStatus());	
            jsh.add("aa", host.totalActiveAlerts);
            jsh.add("lpa", host.lastProbeActivity);
            jsh.add("mat", host.totalMaxAlertType);			
            jsh.add("pe", host.probeExist() ? 1 : 0);			
            // Load, memory and activity metrics are added only in advanced mode; basic callers get
            // the lighter row.
            if (advanced) {
                jsh.add("ping", host.ping);
                jsh.add("cpu", host.cpuLoad());
                jsh.add("mem", host.memoryPercentage());
                jsh.add("la", host.lastActivity);
            }

            root_hosts.addToArray(jsh);
        }
	
	// DATABASES	
	
        for(Map.Entry<Integer, SRDatabase> entry : api.manager.databases.list().entrySet()) {
            
            SRDatabase db = entry.getValue();
            
            if (!user.groupAllowed(db.gid)) continue;
            
            SRJsonNode dbNode = new SRJsonNode();
	
            dbNode.add("id", db.id);
            dbNode.add("name", db.name);
            dbNode.add("alias", db.alias);				
            dbNode.add("tn", db.typeName);
            dbNode.add("ok", db.healthy());
            // A database's probe status is taken from the host it runs on, so db.host() must
            // resolve for each listed database.
            dbNode.add("pc", db.host().probeConnectionStatus());
            dbNode.add("hid", db.hostID());
            dbNode.add("sid", db.SID);
            dbNode.add("scode", db.sCode());
            dbNode.add("dpct", db.dataPercentage());				
            dbNode.add("lpct", db.logPercentage());							
            dbNode.add("aa", db.activeAlerts);
            dbNode.add("mat", db.maxAlertType);				

            root_databases.addToArray(dbNode);
            
        }
	
	// INSTANCES
	
        for(Instance instance : api.manager.instances.getList(0L, 0L, true)) {
            
            // Each instance is filtered by its own group id, independently of its host's groups.
            if (!user.groupAllowed(instance.gid())) continue;
            
            SRJsonNode jsh = new SRJsonNode();

            jsh.add("id", instance.id);
            jsh.add("nr", instance.nr);
            jsh.add("n", instance.name);
            jsh.add("sid", instance.SID);

            jsh.add("scode", instance.sCode());
            jsh.add("hid", instance.hostID());
            jsh.add("pc", instance.host().probeConnectionStatus());
            jsh.add("ok", instance.healthy());
            jsh.add("aa", instance.activeAlerts);
            jsh.add("mat", instance.maxAlertType);              

            root_instances.addToArray(jsh);
        }	
	
        return srj.toString();
        
    }
    
    /**
     * Builds one mixed array: every visible group as a row with "t":1, followed by systems without
     * a group as rows with "t":0. Unlike list(), group rows here carry no "pc" field.
     */
    private String groups() {
        
        SRJson srj = new SRJson();
        SRJsonNode jgroups = srj.addArray("groups");
        
        for(Map.Entry<Integer, SRGroup> entry : api.manager.groups.list().entrySet()) {
            
            SRGroup group = entry.getValue();
            
            if (!user.groupAllowed(group.id)) continue;
            
            SRJsonNode gnode = new SRJsonNode();
            
            gnode.add("id", group.id);
            gnode.add("cd", group.code());
            gnode.add("nm", group.name);
            gnode.add("do", group.displayOrder);			
            gnode.add("ok", group.healthy);
            gnode.add("aa", group.activeAlerts);
            gnode.add("mat", group.maxAlertType);
            gnode.add("cc", group.systemCount());
            gnode.add("t", 1);            
            
            jgroups.addToArray(gnode);                        
            
        }
        
        ConcurrentHashMap systems = api.manager.systems.getSystems();
        
        // Same unchecked cast of the raw system map as in list().
        for(Map.Entry<Integer, SAPSystem> entry : ((Set<Map.Entry<Integer, SAPSystem>>)systems.entrySet())) {
            
            SAPSystem system = entry.getValue();

            // Systems with a positive gid already appear under their group and are skipped. For
            // example, a system with gid 3 is left out, while one with gid 0 is listed as a
            // top-level entry.
            if (system.gid > 0) continue;
            
            // The visibility check then runs on that non-positive gid, so whether ungrouped
            // systems show depends on how groupAllowed treats such ids.
            if (!user.groupAllowed(system.gid)) continue;
            
            SRJsonNode gnode = new SRJsonNode();
            
            gnode.add("id", system.id);
            gnode.add("cd", system.getCode());
            gnode.add("nm", system.name);
            gnode.add("do", system.displayOrder);			
            gnode.add("ok", system.healthy);
            gnode.add("aa", system.activeAlerts);
            gnode.add("cc", system.hostCount());
            gnode.add("mat", system.maxAlertType);
            gnode.add("t", 0);
            
            jgroups.addToArray(gnode);
            
        }
        
        return srj.toString();
        
    }
    
    /**
     * Lists the systems of one group, given by the "gid" parameter. The group's id, name and code
     * are added as top-level fields next to the systems array.
     */
    private String systems() {
         
        int gid = Web.getParameterInteger(api.request, "gid");
        
        SRGroup group = api.manager.groups.get(gid);
        
        // A missing group and a group the user may not see both give the same error.
        if ((group == null) || !user.groupAllowed(group.id)) return JsonUtils.error("Incorrect parameter");
        
        SRJson srj = new SRJson();	

        SRJsonNode root_systems = srj.addArray("systems");
        
        srj.add("id", group.id);
        srj.add("nm", group.name);
        srj.add("cd", group.code());
        
        for(Map.Entry<Integer, SAPSystem> entry : group.systems().entrySet()) {
            
            SAPSystem system = entry.getValue();
            
            // Each system is still rechecked against its own gid, even though it was reached
            // through an allowed group.
            if (!user.groupAllowed(system.gid)) continue;
            
            SRJsonNode snode = new SRJsonNode();
	
            snode.add("id", system.id);
            snode.add("cd", system.getCode());
            snode.add("nm", system.name);
            snode.add("do", system.displayOrder);
            snode.add("ok", system.healthy);
            snode.add("aa", system.activeAlerts);
            snode.add("mat", system.maxAlertType);
            snode.add("pc", system.probesConnected());
            snode.add("cc", system.hostCount());
            snode.add("rfc", system.rfcStatus());
            snode.add("t", 0);            

            root_systems.addToArray(snode);
            
        }
        
        return srj.toString();
        
    }
    
    /**
     * Lists the hosts of one system, given by the "sid" parameter. Each host row counts that
     * system's children on the host and reports alerts scoped to the system rather than host-wide
     * totals.
     */
    private String hosts() {
        
        int sid = Web.getParameterInteger(api.request, "sid");
        
        SAPSystem system = api.manager.systems.get(sid);
        
        if ((system == null) || !user.groupAllowed(system.gid)) return JsonUtils.error("Incorrect parameter");
        
        SRJson srj = new SRJson();	

        SRJsonNode root_hosts = srj.addArray("hosts");
        
        srj.add("id", system.id);	
        srj.add("cd", system.getCode());
        srj.add("nm", system.name);            
        
        for (Map.Entry<Integer, Host> entry : system.getHosts().entrySet()) {

            Host host = entry.getValue();
            
            if (!user.groupAllowed(host.gidlist())) continue;
           
            // Instances and databases of this system on the host
            int childrenNumber = 0;
            // cc is the number of this system's instances plus its databases on this host. For
            // example, 2 instances and 1 database give cc = 3.
            childrenNumber += api.manager.instances.getCount(sid, host.id);
            childrenNumber += api.manager.databases.getCount(sid, host.id);

            SRJsonNode jhost = new SRJsonNode();

            // Alert total and worst type are limited to this system's id, whereas list() reports
            // the host-wide totalActiveAlerts and totalMaxAlertType.
            SRAlertCount alerts = host.sidAlerts(sid);
	
            jhost.add("id", host.id);
            // Host rows use the host name as "cd" and the alias as "nm", matching the code/name
            // pair used for groups and systems.
            jhost.add("cd", host.name);
            jhost.add("nm", host.alias);
            jhost.add("do", host.displayOrder);				
            jhost.add("ok", host.healthy());
            jhost.add("aa", alerts.total);
            jhost.add("mat", alerts.maxType);
            jhost.add("pc", host.probeConnectionStatus());
            jhost.add("cc", childrenNumber);
            jhost.add("t", 0);			

            root_hosts.addToArray(jhost);

        }        
        
        return srj.toString();
        
    }    
    
    /**
     * Lists the instances and databases of one system on one host, given by the "sid" and "hid"
     * parameters. Both objects must exist and both must pass the group check before anything is
     * built.
     */
    private String hostChildren() {
        
        int sid = Web.getParameterInteger(api.request, "sid");
        int hid = Web.getParameterInteger(api.request, "hid");
        
        SAPSystem system = api.manager.systems.get(sid);
        Host host = api.manager.hosts.get(hid);
        
        // Existence is tested before the group checks, because those checks dereference system and
        // host.
        if ((system == null) || (host == null)) return JsonUtils.error("Incorrect parameter");
        
        if (!user.groupAllowed(system.gid) || !user.groupAllowed(host.gidlist())) return JsonUtils.error("Incorrect parameter");
        
        SRJson srj = new SRJson();	

        SRJsonNode root_instances = srj.addArray("instances");
	SRJsonNode root_databases = srj.addArray("databases");
        
        srj.add("sid", system.id);
        srj.add("hid", host.id);	
        srj.add("scd", system.getCode());
        srj.add("snm", system.name);
        srj.add("hcd", host.name);
        srj.add("hnm", host.alias);             
            
        // Every child listed here sits on this one host, so its probe status is read once and
        // reused for all instance and database rows.
        byte probeStatus = host.probeConnectionStatus();
        
        for (Instance inst : api.manager.instances.getList(sid, hid, false)) {
            
            // Children are filtered again by their own group ids, because passing the system and
            // host checks does not cover each child.
            if (!user.groupAllowed(inst.gid())) continue;            

            SRJsonNode jins = new SRJsonNode();

            jins.add("id", inst.id);
            // For instances "cd" carries the instance number; for databases below it carries the
            // database name, and "nm" carries the alias.
            jins.add("cd", inst.nr);
            jins.add("nm", inst.name);
            jins.add("aa", inst.activeAlerts);				
            jins.add("mat", inst.maxAlertType);
            jins.add("pc", probeStatus);	
            jins.add("ok", inst.healthy());

            root_instances.addToArray(jins);             
            
        }
        
        for (SRDatabase db : api.manager.databases.getBySIDHost(sid, hid, false)) {
            
            if (!user.groupAllowed(db.gid)) continue;            
            
            SRJsonNode jdb = new SRJsonNode();
            
            jdb.add("id", db.id);
            jdb.add("cd", db.name);
            jdb.add("nm", db.alias);
            jdb.add("aa", db.activeAlerts);				
            jdb.add("mat", db.maxAlertType);
            jdb.add("tn", db.typeName);
            jdb.add("pc", probeStatus);	
            jdb.add("ok", db.healthy());
            
            root_databases.addToArray(jdb);
            
        }
        
        return srj.toString();
        
    }
    
    /**
     * Returns every host the user's groups allow, with identity, health and alert fields only and
     * none of the probe or load metrics that list() can include.
     */
    private String reachableHosts() {
        
        ConcurrentHashMap list = api.manager.hosts.all();
        
        SRJson srj = new SRJson();
        SRJsonNode jh_root = srj.addArray("hosts");
        
        for(Map.Entry<Integer, Host> hent : ((Set<Map.Entry<Integer, Host>>)list.entrySet())) {
            
            Host h = hent.getValue();
            
            // Same multi-group host check as in list(); a host is dropped when groupAllowed
            // rejects its gidlist.
            if (!user.groupAllowed(h.gidlist())) continue;
            
            SRJsonNode jh = new SRJsonNode();
            
            jh.add("id", h.id);
            jh.add("ip", h.ip);
            jh.add("nm", h.name);
            jh.add("al", h.alias);
            jh.add("ok", h.healthy());
            jh.add("aa", h.totalActiveAlerts);
            jh.add("mat", h.totalMaxAlertType);
            
            jh_root.addToArray(jh);                        
            
        }
        
        return srj.toString();
        
    }

}
