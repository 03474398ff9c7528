/*
 * Lists and restores removed hosts, systems, groups and databases for the web API. get reads "op"
 * and "type". "list" returns the removed rows of one table as JSON. "restore" first checks rights
 * and the removed row, then clears the removal marks in the database, and only then loads the item
 * into the manager, because the loaders read rows with removed=0 only. Instances are loaded last
 * through loadInstances, which needs their host and system already in memory.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.SRPort;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.UserRights;

/**
 * Removed hosts, systems, groups and databases. The remove operations only mark rows: hosts with
 * removed=1 (together with their instances and system links), systems with the removal time
 * (together with their instances), groups and databases with the removal time. Restoring clears
 * the mark and loads the item back into memory.
 */
public class SAPIRecycleBin {
	/**
	 * The request being served, which gives access to request parameters, user rights, the
	 * database and the manager.
	 */
	private RequestContainer api;

	public SAPIRecycleBin(RequestContainer api) {
		this.api = api;
	}

	/**
	 * An op other than list or restore, or an unknown type, returns an error JSON instead of
	 * throwing.
	 */
	public String get() {
		String op = Web.getParameterString(api.request, "op");
		String type = Web.getParameterString(api.request, "type");

		// "list" never reads "id", so a listing request works without one.
		if(op.equals("list")) return list(type);
		if(!op.equals("restore")) return JsonUtils.error("Incorrect operation");

		int id = Web.getParameterInteger(api.request, "id");
		switch(type) {
			case "hosts":
				return restoreHost(id);
			case "systems":
				return restoreSystem(id);
			case "groups":
				return restoreGroup(id);
			case "databases":
				return restoreDatabase(id);
		}
		return JsonUtils.error("Incorrect parameter");
	}

	private String list(String type) {
		switch(type) {
			case "hosts":
				// Hosts are ordered by id, newest first, because their removed column holds the
				// mark 1 rather than a time; the other three tables order by the removal time.
				return api.db.selectAsJSON("select id,name,alias,ip,machine,removed from units where removed<>0 order by id desc");
			case "systems":
				return api.db.selectAsJSON("select id,code,name,type,removed from systems where removed<>0 order by removed desc");
			case "groups":
				return api.db.selectAsJSON("select id,code,name,removed from groups where removed<>0 order by removed desc");
			case "databases":
				return api.db.selectAsJSON("select id,name,alias,typename,scode,hostid,removed from databases where removed<>0 order by removed desc");
		}
		return JsonUtils.error("Incorrect parameter");
	}

	/**
	 * Needs the ADD right. After the three updates it loads the host, attaches its live ports,
	 * re-reads the systems and then loads the host's instances, in that order.
	 */
	private String restoreHost(int id) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		// The row is read while it is still marked, since the query matches removed rows only.
		GenericTable row = api.db.getData("select name from units where id=? and removed<>0", id);
		if(row.error) return JsonUtils.error("Database error");
		if(!row.next()) return JsonUtils.error("No such removed host");
		String name = row.getString("name");
		// The restore is refused when a live host already has the same name (compared with like).
		// For example, restoring "app01" while a live "app01" exists returns "Host is already
		// defined" and leaves every row as it was.
		if(api.db.doesExist("select id from units where name like ? and removed=0", name)) return JsonUtils.error("Host is already defined");

		// The host's instances and system links were marked with 1 together with it; rows marked
		// with a time belong to an earlier removal and stay removed.
		if(failed(api.db.executeBlocked("update units set removed=0 where id=?", id))
		|| failed(api.db.executeBlocked("update systemhosts set removed=0 where hostid=? and removed=1", id))
		|| failed(api.db.executeBlocked("update instances set removed=0 where hostid=? and removed=1 and sid in (select id from systems where removed=0)", id)))
			return JsonUtils.error("Database error");

		// If load leaves no host under this id, the database rows stay restored, but the call
		// still reports a database error.
		api.manager.hosts.load(id);
		Host host = api.manager.hosts.get(id);
		if(host == null) return JsonUtils.error("Database error");

		// Only live ports are attached. Each SRPort gets its database id, so later changes refer
		// to the same sr_ports row.
		GenericTable ports = api.db.getData("select id,port,name from sr_ports where hostid=? and removed=0", id);
		while(ports.next()) {
			SRPort port = new SRPort(ports.getInt("port"), ports.getString("name"));
			port.id = ports.getLong("id");
			host.addPort(port);
		}

		// Links the host to its systems again.
		api.manager.systems.readFromDB();
		// loadInstances skips instances whose host or system is missing from memory, so the
		// systems must be re-read before this call.
		loadInstances("hostid", id);
		return JsonUtils.success();
	}

	/**
	 * The removal time is the key. If the system was removed at time T, its instances removed with
	 * it also carry T and come back. An instance removed earlier at another time keeps that time
	 * and stays removed.
	 */
	private String restoreSystem(int id) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		// The query matches only rows with removed<>0, so a result of 0 means there is no such
		// removed system.
		long removed = api.db.selectID("select removed from systems where id=? and removed<>0", id);
		if(removed == 0) return JsonUtils.error("No such removed system");

		// Only the instances removed together with the system carry the same time.
		if(failed(api.db.executeBlocked("update systems set removed=0 where id=?", id))
		|| failed(api.db.executeBlocked("update instances set removed=0 where sid=? and removed=?", id, removed)))
			return JsonUtils.error("Database error");

		// The database is already updated at this point; if the system still cannot be found after
		// the reload, only the in-memory load is reported as failed.
		api.manager.systems.readFromDB();
		if(api.manager.systems.get(id) == null) return JsonUtils.error("The system could not be loaded");
		// Instances that sit on a host that is still removed are dropped by the units join in
		// loadInstances and stay out of memory.
		loadInstances("sid", id);
		return JsonUtils.success();
	}

	/**
	 * Unlike the other restores, this one needs an administrator rather than the ADD right. The
	 * group is built from the row read before the update.
	 */
	private String restoreGroup(int id) {
		if(!api.adminUser()) return JsonUtils.error("Insufficient user privileges");

		// The row is read before its mark is cleared, because this query matches removed rows
		// only.
		GenericTable row = api.db.getData("select id,type,code,name,icon,displayorder from groups where id=? and removed<>0", id);
		if(row.error) return JsonUtils.error("Database error");
		if(!row.next()) return JsonUtils.error("No such removed group");
		if(failed(api.db.executeBlocked("update groups set removed=0 where id=?", id))) return JsonUtils.error("Database error");

		// Its systems were moved out of the group on removal, so it comes back empty.
		SRGroup group = new SRGroup(api.manager);
		group.id = id;
		group.setCode(row.getString("code"));
		group.setIcon(row.getInt("icon"));
		group.name = row.getString("name");
		group.setType(row.getString("type"));
		group.displayOrder = row.getInt("displayorder");
		// groups.update follows every add here, and the same pair is used in
		// DiscoveryInsertion.loadGroup.
		api.manager.groups.add(group);
		api.manager.groups.update();
		return JsonUtils.success();
	}

	/**
	 * A database whose host is not in memory is refused before anything is written.
	 */
	private String restoreDatabase(int id) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		GenericTable row = api.db.getData("select hostid from databases where id=? and removed<>0", id);
		if(row.error) return JsonUtils.error("Database error");
		if(!row.next()) return JsonUtils.error("No such removed database");
		// Example: database 7 has hostid 3 and host 3 is still removed, so the call returns
		// "Restore the database's host first" and database 7 keeps its mark.
		if(api.manager.hosts.get(row.getInt("hostid")) == null) return JsonUtils.error("Restore the database's host first");
		if(failed(api.db.executeBlocked("update databases set removed=0 where id=?", id))) return JsonUtils.error("Database error");

		// Loads every live row that is not in memory yet, which is the restored one.
		api.manager.databases.readFromDB();
		return JsonUtils.success();
	}

	/**
	 * Loads the live instances of one host or system ("hostid" or "sid") that are not in memory,
	 * the way Instances reads them at start.
	 */
	private void loadInstances(String column, int id) {
		// The column is always the constant "hostid" or "sid" passed by this class and is joined
		// into the SQL text. The join with units leaves out instances on removed hosts.
		GenericTable t = api.db.getData("select i.environment,i.id,i.hostid,i.inr,i.name,i.port,i.lastactivity,i.sid,i.type from instances i,units h where i.hostid=h.id and i.removed=0 and h.removed=0 and i." + column + "=?", id);
		while(t.next()) {
			int instanceID = t.getInt("id");
			// Instances already in memory are skipped, so a repeated call adds no duplicates.
			if(api.manager.instances.get(instanceID) != null) continue;
			int sid = t.getInt("sid");
			Host host = api.manager.hosts.get(t.getInt("hostid"));
			if(host == null || api.manager.systems.get(sid) == null) continue;
			String nr = t.getString("inr");
			Instance instance = new Instance(api.manager, host, t.getInt("port"), nr);
			instance.id = instanceID;
			instance.name = t.getString("name");
			instance.environment = EnvironmentCode.normalize(t.getString("environment"));
			instance.type = t.getByte("type");
			if(instance.type == Instance.TYPE_SAPROUTER) instance.abap = true;
			instance.SID = sid;
			instance.lastActivity = t.getLong("lastactivity");
			api.manager.instances.add(instance);
		}
	}

	/**
	 * Lets the chains of updates read as a single condition; the || stops at the first failed
	 * update.
	 */
	private static boolean failed(QueryResult result) {
		return result.error;
	}
}
