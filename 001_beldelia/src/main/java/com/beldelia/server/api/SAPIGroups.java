/*
 * Exposes the JSON operations for groups of SAP systems: creating, renaming, removing and ordering
 * groups, and attaching systems to them or detaching them. get() reads the "op" request parameter
 * and sends it to one private handler, which returns a JSON string. Handlers that change data
 * write to the database first and change the shared in-memory objects in api.manager only after
 * that write succeeds. The read operations require a logged-in user and show only the groups that
 * user.groupAllowed accepts.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Translate;
import com.beldelia.server.Web;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only the request container, so each instance serves the one request it was built with.
 */
public class SAPIGroups {
	private RequestContainer api;
	
	public SAPIGroups(RequestContainer api) {
		this.api = api;
	}
	
	/**
	 * Any op value that is not listed here gets an error JSON back; nothing is thrown for it.
	 */
	public String get() {
		String op = api.request.getParameter("op");
		switch(op) {
		case "add":return add();
		case "get":return getGroup();
		case "list":return list();
		case "listall":return listAll();
		case "systems":return systems();
		case "update":return update();
		case "remove":return remove();
		case "addsystem":return addSystem();
		case "removesystem":return removeSystem();
		case "setdisplayorder":return setDisplayOrder();
		default:
			return JsonUtils.error("Incorrect Operation");
		}
	}
	
	/**
	 * The checks run in order (right, empty code, empty name, code longer than 20 characters), and
	 * the first failing check decides the error message.
	 */
	private String add() {
		if(!api.opAllowed(UserRights.ADD_GROUP)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		String code = Web.getParameterString(api.request, "code");
		String name = Web.getParameterString(api.request, "name");
		if(code.isEmpty()) {
			return JsonUtils.error("Incorrect Code");
		}
		if(name.isEmpty()) {
			return JsonUtils.error("Incorrect Name");
		}
		if(code.length()>20) {return JsonUtils.error("Code is too long."); }
		
		long now = System.currentTimeMillis();
		// The new row gets an empty type and displayorder 10000, which sorts after every index
		// that setDisplayOrder hands out for lists shorter than 10000 entries.
		QueryResult qr = api.db.execute("insert into groups (code,name,created,type,displayorder) values(?,?,?,'',10000)",code,name,now);
		if(qr.error) {return JsonUtils.error(qr.errorMessage);}
		// The id is read back by matching code, name and the exact creation timestamp on a row
		// that has not been removed; a result below 1 means the row was not found.
		long gid = api.db.selectID("select id from groups where code=? and name=? and created=? and removed=0", code,name,now);
		if(gid<1) {
			return JsonUtils.error("Database error");
		}
		// The group is added to the in-memory registry only after the database has given it an id.
		SRGroup group = new SRGroup(api.manager);
		group.id = gid;
		group.setCode(code);
		group.name = name;
		api.manager.groups.add(group);
		
		SRJson res = new SRJson();
		res.add("id",gid);
		return res.toString();
	}

	/**
	 * Needs a login and access to the requested group, and returns the group with the systems it
	 * currently holds in memory.
	 */
	private String getGroup() {
		User u = api.getUser();
		if(u==null) {return JsonUtils.error("Not logged in");}
		long gid = Web.getParameterLong(api.request, "gid");
		SRGroup group = api.manager.groups.get(gid);
		if(group==null) {return JsonUtils.error("Incorrect parameters");}
		if(!u.groupAllowed(group.id)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		
		SRJson res = new SRJson();
		res.add("id", group.id);
		res.add("cd", group.code());
		res.add("nm", group.name);
		res.add("do", group.displayOrder);
		SRJsonNode systems = res.addArray("systems");
		
		for(Map.Entry<Integer, SAPSystem> entry : group.systems().entrySet()) {
			SAPSystem system = entry.getValue();
			SRJsonNode srvNode = new SRJsonNode();
			srvNode.add("id", system.id);
			srvNode.add("cd", system.getCode());
			srvNode.add("nm",  system.name);
			srvNode.add("do", system.displayOrder);
			systems.addToArray(srvNode);
		}
		
		return res.toString();
	}

	/**
	 * Groups the user may not see are skipped without any error, so a user with no allowed groups
	 * gets an empty "groups" array.
	 */
	private String list() {
		User u = api.getUser();
		if(u==null) {return JsonUtils.error("Not logged in");}
		
		ConcurrentHashMap<Long,SRGroup> groups = api.manager.groups.list();
		
		SRJson res = new SRJson();
		SRJsonNode list = res.addArray("groups");
		
		for(Map.Entry<Long,SRGroup> entry : groups.entrySet()) {
			SRGroup g = entry.getValue();
			if(!u.groupAllowed(g.id)) {continue;}
			
			SRJsonNode gNode = new SRJsonNode();
			gNode.add("id", g.id);
			gNode.add("cd", g.code());
			gNode.add("nm", g.name);
			gNode.add("do", g.displayOrder);
			list.addToArray(gNode);
			
		}
		
		return res.toString();
	}
	
	/**
	 * Works like list() but nests each allowed group's systems, so one call can build a full
	 * group-and-system tree.
	 */
	private String listAll() {
		User u = api.getUser();
		if(u==null) {return JsonUtils.error("Not logged in");}
		
		ConcurrentHashMap<Long,SRGroup> groups = api.manager.groups.list();
		
		SRJson res = new SRJson();
		SRJsonNode list = res.addArray("groups");
		
		for(Map.Entry<Long,SRGroup> entry : groups.entrySet()) {
			SRGroup g = entry.getValue();
			if(!u.groupAllowed(g.id)) {continue;}
			
			SRJsonNode gNode = new SRJsonNode();
			gNode.add("id", g.id);
			gNode.add("cd", g.code());
			gNode.add("nm", g.name);
			gNode.add("do", g.displayOrder);
			SRJsonNode systems = gNode.addArray("systems");
			
			for(Map.Entry<Integer, SAPSystem> sE : g.systems().entrySet()) {
				SAPSystem s = sE.getValue();
				SRJsonNode sNode = new SRJsonNode();
				sNode.add("id", s.id);
				sNode.add("cd", s.getCode());
				sNode.add("nm", s.name);
				sNode.add("do", s.displayOrder);
				systems.addToArray(sNode);
			}
			
			list.addToArray(gNode);
			
		}
		
		return res.toString();
	}
	
	/**
	 * Removal is a soft delete: the removed column is set to the current time instead of the row
	 * being deleted.
	 */
	private String remove() {
		if(!api.opAllowed(UserRights.ADD_GROUP)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		long gid = Web.getParameterLong(api.request, "gid");
		long now = System.currentTimeMillis();
		
		// Both database updates must succeed before the group leaves the in-memory registry; if
		// the second one fails, the group stays in memory.
		QueryResult qr = api.db.execute("update groups set removed=? where id=?", now, gid);
		if(qr.error) {
			return JsonUtils.error(qr.errorMessage);
		}
		/*detach all SAP systems from this group*/
		qr = api.db.execute("update systems set gid=0 where gid=?",gid);
		if(qr.error) {
			return JsonUtils.error(qr.errorMessage);
		}
		
		api.manager.groups.remove(gid);
		return JsonUtils.success();
	}
	
	/**
	 * Moves a system into a group, checking that both exist in memory before anything is written.
	 */
	private String addSystem() {
		if(!api.opAllowed(UserRights.ADD_SYSTEM)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		
		int sid = Web.getParameterInteger(api.request, "sid");
		long gid = Web.getParameterLong(api.request, "gid");
		SAPSystem system = api.manager.systems.get(sid);
		if(system==null) {return JsonUtils.error("No such system");}
		
		SRGroup group = api.manager.groups.get(gid);
		if(group==null) {return JsonUtils.error("No such group");}
		
		//if the system already belongs to a group, remove it from that group's list
		QueryResult qr = api.db.execute("update systems set gid=? where id=?", gid,sid);
		if(qr.error) {
			return JsonUtils.error(qr.errorMessage);
		}
		// A gid of 0 means no group, so the old group's list is changed only when there was a
		// previous group.
		if(system.gid > 0) {
			SRGroup oldGroup = api.manager.groups.get(system.gid);
			if(oldGroup!=null) {
				oldGroup.removeSystem(system.id);
			}
		}
		group.addSystem(system);
		system.gid = gid;
		
		// The reply is the target group with its full updated system list, so the client can
		// redraw the group from this response alone.
		SRJson res = new SRJson();
		res.add("id", gid);
		res.add("nm",group.name);
		res.add("cd",group.code());
		SRJsonNode sL = res.addArray("systems");
		for(Map.Entry<Integer, SAPSystem> entry : group.systems().entrySet()) {
			SAPSystem s = entry.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id",s.id);
			node.add("cd",s.getCode());
			node.add("nm", s.name);
			sL.addToArray(node);
		}
		return res.toString();
	}
	
	/**
	 * The database row is cleared first, and the group list and system.gid are reset only if that
	 * write succeeds.
	 */
	private String removeSystem() {
		if(!api.opAllowed(UserRights.ADD_SYSTEM)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		
		int sid = Web.getParameterInteger(api.request, "sid");
		long gid = Web.getParameterLong(api.request, "gid");
		SAPSystem system = api.manager.systems.get(sid);
		if(system==null) {return JsonUtils.error("No such system");}
		
		SRGroup group = api.manager.groups.get(gid);
		if(group==null) {return JsonUtils.error("No such group");}
		
		QueryResult qr = api.db.execute("update systems set gid=0 where id=?", sid);
		if(qr.error) {
			return JsonUtils.error(qr.errorMessage);
		}
		
		group.removeSystem(sid);
		system.gid = 0;
		return JsonUtils.success();
	}
	
	/**
	 * Validates in the order code, code length, name, then group existence, and changes the
	 * in-memory group only after the SQL update succeeds.
	 */
	private String update() {
		if(!api.opAllowed(UserRights.ADD_GROUP)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		long id = Web.getParameterLong(api.request, "gid");
		String name = Web.getParameterString(api.request, "name");
		String code = Web.getParameterString(api.request, "code");
		if(code.isEmpty()) {return JsonUtils.error("Code is required");}
		if(code.length()>20) { return JsonUtils.error("Code is too long");}
		if(name.isEmpty()) {return JsonUtils.error("Value is required");}
		
		SRGroup group = api.manager.groups.get(id);
		if(group==null) {return JsonUtils.error("Incorrect parameter");}
		
		QueryResult qr = api.db.execute("update groups set code=?, name=? where id=?",code,name,id);
		if(qr.error) {return JsonUtils.error(qr.errorMessage);}
		
		group.name = name;
		group.setCode(code);
		
		return JsonUtils.success();
	}
	
	/**
	 * Takes a dash-separated list of group ids and stores each id's position in the list as its
	 * display order, all in one CASE update.
	 */
	private String setDisplayOrder() {
		if(!api.opAllowed(UserRights.ADD_GROUP)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		String list = Web.getParameterString(api.request, "list");
		String [] lparts = list.split("-");
		
		String sql = "update groups set displayorder=case id ";
		boolean exec = false;
		int id, prio;
		// The position is the index in the raw list, so skipped entries leave gaps: "7-3-x-12"
		// gives 7→0, 3→1 and 12→3, producing "case id  when 7 then 0 when 3 then 1 when 12 then 3
		// else displayorder end".
		for(int i=0;i<lparts.length;i++) {
			id = Utils.toInt(lparts[i]);
			// Utils.toInt results below 1 are skipped, so only positive integer ids can reach the
			// SQL text.
			if(id<1) {continue;}
			prio = i;
			sql += " when " + id +" then " +  prio;
			exec=true;
		}
		
		if(exec) {
			// The else branch keeps the current order for groups that are not in the list.
			sql += " else displayorder end";
			QueryResult qr = api.db.execute(sql);
			if(qr.error) {return JsonUtils.error(qr.errorMessage+" > "+sql);}
			
			//update in memory prios
			int displayOrder;
			// Every group that has not been removed is re-read, so the in-memory order matches the
			// database, including the rows this call did not touch.
			qr= api.db.select("select id,displayorder from groups where removed=0");
			while(qr.next()) {
				id = qr.getInt("id");
				displayOrder = qr.getInt("displayorder");
				SRGroup group = api.manager.groups.get(id);
				if(group==null) {continue;}
				group.displayOrder=  displayOrder;
			}
			
			return JsonUtils.success();
		}else {
			// Reached when the list held no usable id, in which case no SQL runs at all.
			return JsonUtils.error("Incorrect parameters");
		}
	}
	
	/**
	 * Returns every system the manager knows, whatever group it is in, and requires only a login.
	 */
	private String systems() {
		User u = api.getUser();
		if(u==null) {return JsonUtils.error("Not logged in");}
		SRJson res = new SRJson();
		SRJsonNode list = res.addArray("systems");
		
		for(Map.Entry<Integer,SAPSystem> entry : api.manager.systems.getSystems().entrySet()) {
			SAPSystem s = entry.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id",s.id);
			node.add("cd", s.getCode());
			node.add("nm",s.name);
			node.add("do", s.displayOrder);
			list.addToArray(node);
		}
		
		return res.toString();
	}
}
