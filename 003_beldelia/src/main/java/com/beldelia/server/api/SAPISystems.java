/*
 * Serves the system-related API calls. The "op" request parameter selects a private handler, and
 * each handler returns a JSON string. Handlers that change data check the ADD right first, then
 * validate the request, then write to the database. Only after each write succeeds do they mirror
 * the change into the in-memory model reached through api.manager. Read handlers build SRJson
 * trees mostly from that model, though some query the tables directly. Deletes are soft: the
 * removed column gets a timestamp, and queries keep only rows with removed=0.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * One instance wraps one RequestContainer, and get reads the request from it on every call.
 */
public class SAPISystems {
	/**
	 * Request context: the HTTP request, the database handle, the in-memory manager and the
	 * current user are all reached through it.
	 */
	private RequestContainer api;

	public SAPISystems(RequestContainer container) {
	    this.api = container;
	}
	
	/**
	 * Op matching is exact and case-sensitive, so "getSystemsForHost" needs its camel case while
	 * every other op is lowercase; any unmatched value falls through to the generic error.
	 */
	public String get() {
		switch (api.request.getParameter("op")) {
			case "addsystem": return addSystem();
			case "getsystem": return getSystem();
			case "seticon": return setIcon();
			case "gethost": return getHost();
			case "remove" : return remove();
			case "listsystems": return listSystems();
			case "systemtree" : return systemTree();
			case "addhosttosystem": return addHostToSystem();
			case "gethostlistforsystem": return getHostListForSystem();
			case "getSystemsForHost" : return getSystemsForHost();
			case "systemdisplayorder" : return setSystemDisplayOrder();
			case "removehostfromsystem" : return removeHostFromSystem();
			case "updatedescription" : return updateDescription();
			case "updatecode" : return updateCode();
			case "maintenancemode" : return maintenanceMode();
			case "dashboard" : return dashboard();
			case "maintenancelist" : return maintenanceList();
		}
		
		return JsonUtils.error("Incorrect Operation");
	}
	
	/**
	 * Checks run in this order: the ADD right, an assignable environment, a non-empty SID and
	 * name, then a SID of at most 20 characters. The environment error names its field so the
	 * client can mark it. The row is inserted with displayorder 10000, so a new system sorts after
	 * lists renumbered from 0 by setSystemDisplayOrder.
	 */
	private String addSystem() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

	    String code = Web.getParameterString(api.request ,"sid");
	    String environment = Web.getParameterString(api.request, "environment");
	    if (!EnvironmentCode.assignable(environment)) {
	        return JsonUtils.error("Select an environment.", "field", "environment");
	    }
	    String name = Web.getParameterString(api.request ,"name");
	    int gid = Web.getParameterInteger(api.request,"gid");

        if (code.isEmpty()) return JsonUtils.error("SID is required");
        if (name.isEmpty()) return JsonUtils.error("Name is required");

        if (code.length() > 20) return JsonUtils.error("SID is too long");

	    long created = System.currentTimeMillis();
	    // random hash lets the freshly inserted row be found again
	    String hash = Utils.randomString(100);
	    QueryResult result = api.db.executeBlocked("insert into systems (code,name,created,hash,gid,environment,type,typeName,displayorder) values(?,?,?,?,?,?,0,'system',10000)" , code , name , created , hash , gid , environment);
	    if (result.error) {
	    	return JsonUtils.error(result.errorMessage);
	    }

	    // The lookup matches all four inserted values on a live row; an id below 1 is treated as a
	    // failed lookup even though the insert itself reported no error.
	    long id = api.db.selectID("select id from systems where code=? and name=? and created=? and hash=? and removed=0", code , name , created , hash);
	    if (id < 1) return JsonUtils.error("Database error");

	    // The in-memory object copies the inserted values, including displayOrder 10000, so memory
	    // matches the row without a reload.
	    SAPSystem system = new SAPSystem(api.manager, (int)id, code);
	    system.setCode(code);
	    system.name = name;
        system.environment = environment;
        system.gid = gid;
        system.displayOrder = 10000;

	    SRGroup group = api.manager.groups.get(gid);
	    // When gid names no loaded group, the system is still registered below but is attached to
	    // no group.
	    if (group != null) group.addSystem(system);
        
	    api.manager.systems.add(system);
	    api.manager.systems.refresh();

	    SRJson json = new SRJson();
	    json.add("id", system.id);
	    
	    return json.toString();
	}
	
	/**
	 * The system row and all its instance rows get the same removed timestamp. The two updates run
	 * separately, so if the second fails the error returns after the system row is already marked
	 * and before memory is touched.
	 */
	private String remove() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		// Here "sid" is the numeric system id, whereas addSystem reads "sid" as the code string.
		int sid = Web.getParameterInteger(api.request, "sid");
		
		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) {
			return JsonUtils.error("No such system.");
		}
		
		long removed = System.currentTimeMillis();
		
		QueryResult result = api.manager.database.executeBlocked("update systems set removed=? where id=?",removed,system.id);
		if (result.error) {
			return JsonUtils.error(result.errorMessage);
		}
		
		result = api.manager.database.executeBlocked("update instances set removed=? where sid=?",removed,system.id);
		if (result.error) {
			return JsonUtils.error(result.errorMessage);
		}
		
		// Memory changes only after both updates succeed; the detached object's gid is cleared
		// once the groups no longer hold it.
		api.manager.systems.remove(system);
		api.manager.instances.removeBySID(sid);
		api.manager.groups.removeSystem(api.getUser(), sid);
		system.gid = 0;
		
		return JsonUtils.success();
	}
	
	/**
	 * Built entirely from the in-memory system, with no rights check. Host entries use short keys,
	 * for example "las" for the time since last activity and "pc" for whether a probe is
	 * connected. "type" is always 0.
	 */
	private String getSystem() {
		int sid = Web.getParameterInteger(api.request, "sid");
		
		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) {
			return JsonUtils.error("Incorrect parameter");
		}
		
		SRJson json = new SRJson();
		
		json.add("id", system.id);
		json.add("code",system.getCode());
		json.add("n",system.name); // name
		json.add("ic",system.icon());
		json.add("type", 0);
		json.add("sap", system.isSAP());
		json.add("mm", system.maintenance);

		SRJsonNode cHosts = json.addArray("hosts");
		
		system.getHosts().forEach((key,host) -> {
			
			SRJsonNode cHost = new SRJsonNode();
			cHost.add("id", host.id);
			cHost.add("n", host.name);
			cHost.add("a", host.alias);
			cHost.add("ip", host.ip);
			cHost.add("ok", host.healthy());
			cHost.add("las", host.lastActivitySince());
			cHost.add("ping", host.ping);
			cHost.add("pc", host.probeConnected());
			cHost.add("os", host.OSType());
			cHost.add("osn", host.osName());

			cHosts.addToArray(cHost);
			
		});

		return json.toString();
	}
	
	private String listSystems() {
		// The subquery counts live host links per system. Ties in displayorder, such as several
		// new systems at 10000, are broken by id.
		GenericTable table = api.db.getData("select id,type,code,name,created,displayorder,maintenancemode,(select count(id) from systemhosts sh where sh.sid=s.id and removed=0) AS hostCount from systems s where removed=0 order by displayorder,id");
		if (table.error) {
			return JsonUtils.error("Database error");
		}
		
		SRJson json = new SRJson();
		
		SRJsonNode systems = json.addArray("systems");
		
		try {
			while(table.next()) {
				
				SRJsonNode system = new SRJsonNode("system");
				
				String SID = table.getString("code");
				int id = table.getInt("id");
				
				system.add("id", id);
				system.add("code", SID);
				system.add("name",table.getString("name"));
				system.add("hostCount", table.getInt("hostCount"));
				system.add("mm", table.getLong("maintenancemode"));
				
				// Health comes from memory; a live row whose system is not loaded reports false.
				SAPSystem sys = api.manager.systems.get(id);
				system.add("healthy", sys != null ? sys.healthy : false);

				systems.addToArray(system);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	/**
	 * The database is updated before the in-memory icon, so a failed write leaves both unchanged.
	 */
	private String setIcon() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int sid = Web.getParameterInteger(api.request, "sid");
		int icon = Web.getParameterInteger(api.request, "value");
		
		SAPSystem s = api.manager.systems.get(sid);
		if (s == null) {
			return JsonUtils.error("No such system.");
		}
		
		QueryResult result = api.db.executeBlocked("update systems set icon=? where id=?",icon,sid);
		if (result.error) {
			return JsonUtils.error(result.errorMessage);
		}
		
		s.setIcon(icon);
		return JsonUtils.success();
	}
	
	/**
	 * Besides building the list, this updates the host's scratch fields. It resets instanceAlerts
	 * and can only raise tempMaxAlertType, so the caller must seed that value first. Example: a
	 * seed of 1 and instances with maxAlertType 2 and 3 leave 3.
	 */
	private SRJsonNode instancesJSONList(Host host, long sysID) {
		SRJsonNode instances = new SRJsonNode("il");
		
		instances.asArray();

		ArrayList<Instance> instanceList = api.manager.instances.getList(sysID,host.id, true);
		
		host.instanceAlerts = 0;

		for (Instance instance : instanceList) {
			// Instances of another system are skipped, so only this system's instances count
			// toward the host's totals.
			if (instance.SID != sysID) continue;
					
			host.instanceAlerts += instance.activeAlerts;
			if (host.tempMaxAlertType < instance.maxAlertType) host.tempMaxAlertType = instance.maxAlertType;
					
			SRJsonNode cInstance = new SRJsonNode("instance");
					
			cInstance.add("n", instance.name);
			cInstance.add("nr", instance.nr);
			cInstance.add("id", instance.id);
			cInstance.add("ok", instance.healthy());
			cInstance.add("pr", instance.processesRunning());
			cInstance.add("aa", instance.activeAlerts);
			cInstance.add("mat", instance.maxAlertType);
			cInstance.add("ab", instance.abap ? 1 : 0);
			cInstance.add("rfc", instance.rfcConnected());
			cInstance.add("t", instance.type);
					
			instances.addToArray(cInstance);
		}
		
		return instances;
	}
	
	/**
	 * Works like instancesJSONList: it resets databaseAlerts and raises tempMaxAlertType. A null
	 * host yields an empty array and leaves all counts untouched.
	 */
	private SRJsonNode databasesJSONList(Host host,long systemID) {
		SRJsonNode databases = new SRJsonNode("databases");
		
		databases.asArray();
		
		if (host == null) return databases;

		ArrayList<SRDatabase> databaseList = api.manager.databases.getBySIDHost(systemID,host.id,false);
		
		host.databaseAlerts = 0;
		
		for (SRDatabase database : databaseList) {
			
			SRJsonNode cDatabase = new SRJsonNode("database");
			
			host.databaseAlerts += database.activeAlerts;
			if (host.tempMaxAlertType < database.maxAlertType) host.tempMaxAlertType = database.maxAlertType;

			cDatabase.add("t",database.type);
			cDatabase.add("tn",database.typeName);
			cDatabase.add("n",database.name);
			cDatabase.add("alias",database.alias);
			cDatabase.add("id",database.id);
			cDatabase.add("ok",database.healthy());
			cDatabase.add("aa",database.activeAlerts);
			cDatabase.add("mat",database.maxAlertType);
			
			databases.addToArray(cDatabase);
		}
		
		return databases;
	}
	
	/**
	 * Fills the given array and returns that same node. Because the scratch fields live on the
	 * shared Host, a host in several systems has them recomputed for each system.
	 */
	private SRJsonNode hostsJSONList(SAPSystem system,SRJsonNode hosts) {
		long sysID = system.id;
		system.getHosts().forEach((key,host) -> {
			// Seeding from the host's own maximum makes "mat" the highest of the host, its
			// instances in this system and its databases.
			host.tempMaxAlertType = host.maxAlertType;
			
			SRJsonNode cHost = new SRJsonNode("host");
			
			cHost.add("id",host.id);
			cHost.add("ip", host.ip);
			cHost.add("name",host.name);
			cHost.add("alias",host.alias);
			cHost.add("os",host.OSType());
			cHost.add("healthy",host.healthy());
			cHost.add("mt",host.machine);
            // Maintenance and probe state are sent as 1/0 flags.
            cHost.add("mm",host.maintenance > 0 ? 1 : 0);
            cHost.add("pc", host.probeConnected() ? 1 : 0);
			
			cHost.add(instancesJSONList(host,sysID));
			cHost.add(databasesJSONList(host,sysID));
			
			// Example: 2 host alerts, 3 instance alerts and 1 database alert give "aa" 6. The two
			// sums were just set by the helper calls above, so this line must follow them.
			cHost.add("aa",host.activeAlerts + host.instanceAlerts + host.databaseAlerts);
			cHost.add("mat", host.tempMaxAlertType);
			
			hosts.addToArray(cHost);
		});
		
		return hosts;
	}
	
	/**
	 * Lists every known host that the system does not yet contain, so the client can offer
	 * candidates for linking; hosts already in the system are skipped by the early return.
	 */
	private String getHostListForSystem() {
		int sid = Web.getParameterInteger(api.request, "sid");
		
		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) return JsonUtils.error("No such system");

		SRJson json = new SRJson();
		SRJsonNode hosts = json.addArray("hosts");
		
		api.manager.hosts.all().forEach((id,host) -> {
			if (system.hostExist(host)) return;
			
			SRJsonNode node = new SRJsonNode();
			node.add("id",host.id);
			node.add("ip",host.ip);
			node.add("name",host.name);
			node.add("alias",host.alias);
			node.add("os",host.OSType());
			node.add("healthy",host.healthy());
			node.add("aa",host.activeAlerts);
			node.add("mat", host.maxAlertType);
			node.add("mt",host.machine);
			node.add("sys",host.systems());
			node.add("gids",host.gids());
			
			hosts.addToArray(node);
		});
		
		return json.toString();
	}
	
	/**
	 * Any exception while reading discards the rows gathered so far and returns a generic error.
	 */
	private String getSystemsForHost() {
		int hostid = Web.getParameterInteger(api.request, "hostid");
		
		// Only live host-to-system links of live systems are returned.
		GenericTable table = api.db.getData("select sid,scode from systemhosts where hostid=? and removed=0 and sid in (select id from systems where removed=0)",hostid);
		if (table.error) {
			return JsonUtils.error("Database error");
		}
		
		SRJson json = new SRJson();
		SRJsonNode systems = json.addArray("systems");
		
		try {
			while(table.next()) {
				SRJsonNode system = new SRJsonNode();
				
				system.add("id",table.getInt("sid"));
				system.add("code", table.getString("scode"));
				
				systems.addToArray(system);
			}
		} catch (Exception ignored) {
			return JsonUtils.error("Database error");
		}
		
		return json.toString();
	}
	
	/**
	 * Requires both the system and the host to be loaded. The "description" parameter is used only
	 * as a fallback alias for the host.
	 */
	private String addHostToSystem() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int sid = Web.getParameterInteger(api.request,"sid");
		int hostid = Web.getParameterInteger(api.request, "hostid");
		String name = Web.getParameterString(api.request,"description");

		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) {
			return JsonUtils.error("No such system.");
		}
		
		Host host = api.manager.hosts.get(hostid);
		if (host == null) {
			return JsonUtils.error("No such host.");
		}

		// The alias is filled only when the host has none and a non-blank description was given.
		// Memory is set before the units update, and this runs before the duplicate check, so it
		// applies even when the link already exists.
		if ((host.alias == null || host.alias.isBlank()) && !name.isBlank()) {
			host.alias = name;
			api.db.executeBlocked("update units set alias=? where id=?" , name , hostid);
		}
		
		// Only live links count, so a pair whose link was removed can be linked again with a new
		// row.
		if (api.db.doesExist(" select id from systemhosts where hostid=? and sid=? and removed=0", hostid,sid)) {
			return JsonUtils.error("Already defined.");
		}
		
		long created = new Date().getTime();
		
		// Stores the system's current code and host name on the link row; updateCode later
		// rewrites scode for every link of the system.
		QueryResult result = api.db.executeBlocked("insert into systemhosts (scode,sid,hostid,name,created,type,typeName) values(?,?,?,?,?,0,'host')", system.getCode(), system.id,hostid,host.name,created);
		if (result.error) {
			return JsonUtils.error(result.errorMessage);
		}
		
		system.addHost(host);
		
		return JsonUtils.success();
	}
	
	/**
	 * The update has no removed filter, so every link row for the pair, including rows already
	 * removed, gets the new timestamp.
	 */
	private String removeHostFromSystem() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int hostID = Web.getParameterInteger(api.request,"hostid");
		int systemID = Web.getParameterInteger(api.request,"sid");
		
		Host host = api.manager.hosts.get(hostID);
		if (host == null) return JsonUtils.error("Incorrect parameter");
		
		SAPSystem system = api.manager.systems.get(systemID);
		if (system == null) return JsonUtils.error("Incorrect parameter");
		
		String query = "update systemhosts set removed=? where hostid=? and sid=?";
		
		long removed = System.currentTimeMillis();
		
		QueryResult result = api.db.executeBlocked(query,removed,hostID,systemID);
		if (result.error) {
			return JsonUtils.error(result.errorMessage);
		}
		
		system.removeHost(host);
		
		return JsonUtils.success();
	}
	
	/**
	 * The "list" parameter is ids joined by "-". For example, "12-7-30" builds "case id when 12
	 * then 0 when 7 then 1 when 30 then 2 else displayorder end". Positions count skipped entries
	 * too, so "12-x-30" gives 30 order 2. Only parsed integers of at least 1 reach the query text.
	 */
	private String setSystemDisplayOrder() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		String str = Web.getParameterString(api.request, "list");
		String[] strIds = str.split("-");

		boolean ok = false;
		
		String query = "update systems set displayorder=case id ";
		
		for (int i=0;i<strIds.length;i++) {
			
			int id = Utils.toInt(strIds[i]);
			if (id < 1) continue;
			
			ok = true;

			query += " when " + id + " then " + i;
		}
		
		// With no usable id, no statement runs.
		if (!ok) return JsonUtils.error("Incorrect parameters");
			
		// Rows whose id is not in the list keep their displayorder.
		query += " else displayorder end";
        QueryResult result = api.db.executeBlocked(query);
        if (result.error) {
            // The error text includes the generated query.
            return JsonUtils.error(result.errorMessage + " > " + query);
        }
        
        // Re-reads the live order, copies it into the loaded systems, and answers with code and
        // order pairs. Rows for systems not in memory are left out.
        GenericTable table = api.db.getData("select id,displayorder from systems where removed=0 order by displayorder");
        
        SRJson json = new SRJson();
        SRJsonNode arr = json.addArray("systems");
        
        while(table.next()) {
        	int id = table.getInt("id");
        	int displayorder = table.getInt("displayorder");
        	
        	SAPSystem system = api.manager.systems.get(id);
        	if (system == null) continue;
        	
        	system.displayOrder = displayorder;
        	
        	SRJsonNode sys = new SRJsonNode();
        	sys.add("cd", system.getCode());
        	sys.add("do", system.displayOrder);
        	
        	arr.addToArray(sys);
        }

        return json.toString();
	}
	
	/**
	 * Appends the user's allowed groups in the order that groups.sorted gives.
	 */
	private void groups(User user,SRJsonNode node) {
		for (SRGroup group : api.manager.groups.sorted()) {
			if (!user.groupAllowed(group.id)) continue;
			
			SRJsonNode cGroup = new SRJsonNode();
			
			cGroup.add("id",group.id);
			cGroup.add("cd",group.code());
			cGroup.add("nm",group.name);
			cGroup.add("do",group.displayOrder);
			cGroup.add("aa",group.activeAlerts);
			cGroup.add("mat",group.maxAlertType);
			cGroup.add("ht",group.healthy);
			
			node.addToArray(cGroup);
		}
	}
	
	/**
	 * With "summary" set, the systems array stays empty, but maintenance mode, version, groups and
	 * total alerts are still filled.
	 */
	private String systemTree() {
		User user = api.getUser();
		if (user == null) return JsonUtils.error("Session expired. Please login again.");
		
		boolean summaryMode = Web.getParameterBoolean(api.request, "summary");

		SRJson json = new SRJson();

		json.add("mm", Data.maintenance);
		json.add("ver", api.manager.version);

		long now = System.currentTimeMillis();

		SRJsonNode systems = json.addArray("systems");

		groups(user, json.addArray("groups"));
		
		ArrayList<SAPSystem> allSystems = new ArrayList<>();
		
		ArrayList<Host> hosts = api.manager.systems.defaultSystemHosts();
		
		// hosts not assigned to any system are shown under a pseudo system
		if (!hosts.isEmpty()) {
			// Hosts assigned to no system are grouped under id -1 with code "Hosts". Its health is
			// computed after the hosts are added, and its alert count and highest type come only
			// from those hosts.
			SAPSystem system = new SAPSystem(api.manager,-1,"Hosts");
			system.name = "Default";
			
			for (Host host : hosts) {
				system.addHost(host);
			}
			
			system.healthy(now);
			allSystems.add(system);
			
			for (Host host : hosts) {
				system.activeAlerts += host.activeAlerts;
				if (system.maxAlertType < host.maxAlertType) system.maxAlertType = host.maxAlertType;
			}
		}
		
		// Real systems follow the pseudo system, so "Default" is listed first.
		allSystems.addAll(api.manager.systems.sorted());

		for (SAPSystem system : allSystems) {

			SRJsonNode s = new SRJsonNode("system");

			int gid = system.gid;
			
			// Group access is checked before summary mode, so a system of a group the user may not
			// see is skipped in either mode.
			if (!user.groupAllowed(gid)) continue;

			if (summaryMode) continue;

			s.add("healthy", system.healthy);

			s.add("id", system.id);
			s.add("nm",system.name);
			s.add("cd",system.getCode());
			s.add("ic",system.icon());
			s.add("aa", system.activeAlerts);
			s.add("mat", system.maxAlertType);
			s.add("sap",system.isSAP() ? 1 : 0);
			s.add("gid",gid);
			s.add("mm", system.maintenance > 0 ? 1 : 0);
						
			SRJsonNode hostsNode = s.addArray("hosts");
		
			s.add(hostsJSONList(system, hostsNode));
			
			systems.addToArray(s);
		}

		// The total comes from the manager's alerts, not from the systems shown, so it ignores the
		// user's group filter.
		json.add("totalalerts",api.manager.alerts.activeAlerts());
		
		return json.toString();
	}
	
	/**
	 * Unlike getSystem, this reports the raw last-activity value and reachability, and lists the
	 * host's system codes read from the database rather than from memory.
	 */
	private String getHost() {
		int id = Web.getParameterInteger(api.request,"hostid");
		
		Host host = api.manager.hosts.get(id);
		if (host == null) return JsonUtils.error("Incorrect parameter");
		
		// Only live links of live systems are listed. Codes are joined with commas, e.g. "PRD,QAS".
		GenericTable table = api.db.getData("select sid,scode from systemhosts where hostid=? and removed=0 and sid in (select id from systems where removed=0)",host.id);
		
		String codes = "";
		
		try {
			while(table.next()) {
				codes += (codes.isEmpty() ? "" : ",") + table.getString("scode");
			}
		} catch (Exception ignored) {
			return JsonUtils.error("Database error");
		}

		SRJson json = new SRJson();

		json.add("id",host.id);
		json.add("ip",host.ip);
		json.add("sids",codes);
		json.add("name",host.name);
		json.add("alias",host.alias);
		json.add("reachable",host.reachable());
		json.add("healthy",host.healthy());
		json.add("lastactivity",host.lastActivity);

		return json.toString();
	}
	
	/**
	 * The "description" parameter replaces the system's name column, not a separate description.
	 * An empty value is rejected only after the system is found.
	 */
	private String updateDescription() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int sid = Web.getParameterInteger(api.request, "sid");
		String description = Web.getParameterString(api.request,"description");
		
		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) return JsonUtils.error("Incorrect parameter");
				
		if (description.isEmpty()) return JsonUtils.error("Required field");
		
		QueryResult result = api.db.executeBlocked("update systems set name=? where id=?",description,sid);
		if (result.error) return JsonUtils.error(result.errorMessage);
		
		system.name = description;
		
		return JsonUtils.success();
	}
	
	private String maintenanceMode() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int sid = Web.getParameterInteger(api.request,"sid");
		// Only 0 or 1 is accepted; any other byte is rejected before the system is looked up.
		byte enable = Web.getParameterByte(api.request, "value");
		
		if (enable < 0 || enable > 1) return JsonUtils.error("Incorrect parameter");
		
		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) return JsonUtils.error("Incorrect parameter");
		
		// No database statement runs in this handler; the change is made only through
		// setMaintenance.
		system.setMaintenance(enable == 1);
		
		return JsonUtils.success();
	}
	
	/**
	 * Applies the same 20-character limit as addSystem.
	 */
	private String updateCode() {
		if (!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int sid = Web.getParameterInteger(api.request, "sid");
		String code = Web.getParameterString(api.request,"code");
		
		SAPSystem system = api.manager.systems.get(sid);
		if (system == null) return JsonUtils.error("Incorrect parameter");
				
		if (code.isEmpty()) return JsonUtils.error("Required field");
		if (code.length() > 20) return JsonUtils.error("SID is too long");
		
		// The three updates run separately, so a failure in a later one leaves the earlier ones in
		// place while memory keeps the old code.
		QueryResult result = api.db.executeBlocked("update systems set code=? where id=?",code,sid);
		if (result.error) return JsonUtils.error(result.errorMessage);

		// Alert and host link rows carry the code too, so they are renamed with the system. The
		// in-memory code changes only after all updates succeed.
		result = api.db.executeBlocked("update alerts set scode=? where sid=?",code,sid);
		if (result.error) return JsonUtils.error(result.errorMessage);
		
		result = api.db.executeBlocked("update systemhosts set scode=? where sid=?",code,sid);
		if (result.error) return JsonUtils.error(result.errorMessage);
		
		system.setCode(code);
		
		return JsonUtils.success();
	}

    /**
     * Returns the system's dashboard output unchanged, with no rights or group check.
     */
    private String dashboard() {
	    int id = Web.getParameterInteger(api.request, "sid");
	    SAPSystem system = api.manager.systems.get(id);

	    if (system == null) return JsonUtils.error("Incorrect system id");

	    return system.dashboard.get();
    }
    
    /**
     * Lists every system in memory, without a group filter. "mtm" is the raw maintenance value,
     * not the 1/0 flag sent by systemTree.
     */
    private String maintenanceList() {
    	SRJson json = new SRJson();
    	
    	SRJsonNode systems = json.addArray("systems");
    	
    	api.manager.systems.getSystems().forEach((id,system) -> {
    		SRJsonNode cSystem = new SRJsonNode();
    		
    		cSystem.add("id",system.id);
    		cSystem.add("name",system.name);
    		cSystem.add("code",system.getCode());
    		cSystem.add("mtm",system.maintenance);
    		cSystem.add("aa",system.activeAlerts);
    		
    		systems.addToArray(cSystem);
    	});
    	
    	return json.toString();
    }
}
