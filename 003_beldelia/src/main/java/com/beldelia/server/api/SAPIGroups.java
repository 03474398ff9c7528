/*
 * Handles group requests, chosen by the "op" parameter, and answers each with a JSON string.
 * Groups live in the database and in the in-memory api.manager.groups, and systems in
 * api.manager.systems. Every write runs the SQL first and changes the in-memory objects only when
 * the query succeeds, so a failed write leaves memory as it was. Reads use only memory and hide
 * groups the user may not see. Adding, updating, removing and reordering groups need an admin
 * user, while moving systems between groups needs UserRights.ADD.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPIGroups {
	private RequestContainer api;
	
	public SAPIGroups(RequestContainer api) {
		this.api = api;
	}
	
	public String get() {
		String op = api.request.getParameter("op");
		
		// An op that matches no case falls through to the error below.
		switch(op) {
		case "add": return add();
		case "get": return getGroup();
		case "list": return list();
		case "listall": return listAll();
		case "systems": return systems();
		case "update": return update();
		case "remove": return remove();
		case "addsystem": return addSystem();
		case "removesystem": return removeSystem();
		case "setdisplayorder":	return setDisplayOrder();
		}
		
		return JsonUtils.error("Incorrect Operation");
	}
	
	private String add() {
		if(!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		String code = Web.getParameterString(api.request,"code");
		String value = Web.getParameterString(api.request,"name");
		if(code.isEmpty())
			return JsonUtils.error("Incorrect Name");
		if(value.isEmpty())
			return JsonUtils.error("Incorrect Description");
		// The same 20-character limit applies in update.
		if(code.length()>20)
			return JsonUtils.error("Code is too long.");
		long time=System.currentTimeMillis();
		QueryResult queryResult;
		// The 10000 display order is larger than any position setDisplayOrder gives out for lists
		// shorter than 10000 entries.
		queryResult = api.db.executeBlocked("insert into groups (code,name,created,type,displayorder) values(?,?,?,'',10000)", code,value,time);
		if(queryResult.error)
			return JsonUtils.error(queryResult.errorMessage);
		// The new row's id is found again by matching the code, name and creation time just
		// inserted, together with removed=0. If no row matches, the result is below 1 and the call
		// reports a database error.
		long id = api.db.selectID("select id from groups where code=? and name=? and created=? and removed=0", code, value, time);
		if(id<1)
			return JsonUtils.error("Database error");
		// The in-memory group mirrors the row just written, so it is usable without a reload.
		SRGroup group = new SRGroup(api.manager);
		group.id = (int) id;
		group.setCode(code);
		group.name = value;
		group.displayOrder = 10000;
		api.manager.groups.add(group);
		SRJson json = new SRJson();
		json.add("id", id);
		return json.toString();
	}
	
	private String getGroup() {
		User user = api.getUser();
		if(user==null)
			return JsonUtils.error("Not logged in");
		// A gid that matches no group yields null and the "Incorrect parameters" error.
		int id = Web.getParameterInteger(api.request,"gid");
		
		SRGroup group =  api.manager.groups.get(id);
		if(group==null)
			return JsonUtils.error("Incorrect parameters");
		// A group that exists but is not allowed to this user is reported differently from a
		// missing one.
		if(!user.groupAllowed(group.id))
			return JsonUtils.error("Insufficient user privileges");
		
		SRJson json = new SRJson();
		json.add("id", group.id);
		json.add("cd",group.code());
		json.add("nm",group.name);
		json.add("do",group.displayOrder);
		
		SRJsonNode sarray = json.addArray("systems");
		for(Map.Entry<Integer,SAPSystem> mset : group.systems().entrySet()) {
			SAPSystem system = mset.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id",system.id);
			node.add("cd", system.getCode());
			node.add("nm",system.name);
			node.add("do",system.displayOrder);
			sarray.addToArray(node);
		}
		
		return json.toString();
	}
	
	/**
	 * Returns only the top-level fields of the groups the user may see. listAll adds each group's
	 * systems.
	 */
	private String list() {
		User user = api.getUser();
		if(user==null)
			return JsonUtils.error("Not logged in");
		ConcurrentHashMap<Integer,SRGroup> groups = api.manager.groups.list();
		SRJson json = new SRJson();
		SRJsonNode sarray = json.addArray("groups");
		
		for(Map.Entry<Integer, SRGroup> mset : groups.entrySet()) {
			SRGroup group = mset.getValue();
			if(!user.groupAllowed(group.id))
				continue;
			SRJsonNode node = new SRJsonNode();
			node.add("id", group.id);
			node.add("cd", group.code());
			node.add("nm", group.name);
			node.add("do", group.displayOrder);
			sarray.addToArray(node);
		}
		
		return json.toString();
	}
	
	/**
	 * Same filter and group fields as list, with each group's systems nested under "systems".
	 */
	private String listAll() {
		User user = api.getUser();
		if(user==null)
			return JsonUtils.error("Not logged in");
		ConcurrentHashMap<Integer,SRGroup> groups = api.manager.groups.list();
		SRJson json = new SRJson();
		SRJsonNode garray = json.addArray("groups");
		
		for(Map.Entry<Integer, SRGroup> mset : groups.entrySet()) {
			SRGroup group = mset.getValue();
			if(!user.groupAllowed(group.id))
				continue;
			SRJsonNode groupNode = new SRJsonNode();
			groupNode.add("id", group.id);
			groupNode.add("cd", group.code());
			groupNode.add("nm", group.name);
			groupNode.add("do", group.displayOrder);
			
			SRJsonNode snarray = groupNode.addArray("systems");
			for(Map.Entry<Integer, SAPSystem> smset : group.systems().entrySet()) {
				SAPSystem system = smset.getValue();
				SRJsonNode systemNode = new SRJsonNode();
				systemNode.add("id",system.id);
				systemNode.add("cd",system.getCode());
				systemNode.add("nm",system.name);
				systemNode.add("do",system.displayOrder);
				snarray.addToArray(systemNode);
			}
			garray.addToArray(groupNode);
		}
		
		return json.toString();
	}
	
	/**
	 * Soft-deletes the group: removed holds the deletion time, and queries such as the one in
	 * setDisplayOrder skip it with removed=0. An id that matches no row still updates nothing and
	 * returns success.
	 */
	private String remove() {
		if(!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		int id = Web.getParameterInteger(api.request,"gid");
		long time=System.currentTimeMillis();
		QueryResult queryResult;
		queryResult = api.db.executeBlocked("update groups set removed=? where id=?", time, id);
		if(queryResult.error)
			return JsonUtils.error(queryResult.errorMessage);
		// Systems of the removed group are left in no group (gid 0) in the database.
		queryResult = api.db.executeBlocked("update systems set gid=0 where gid=?",id);
		if(queryResult.error)
			return JsonUtils.error(queryResult.errorMessage);
		api.manager.groups.remove(id);
		return JsonUtils.success();
	}
	
	private String addSystem() {
		if(!api.opAllowed(UserRights.ADD))
			return JsonUtils.error("Insufficient user privileges");
		
		int sid = Web.getParameterInteger(api.request, "sid");
		int gid = Web.getParameterInteger(api.request, "gid");
		
		SAPSystem system =  api.manager.systems.get(sid);
		if(system==null)
			return JsonUtils.error("No such system");
		SRGroup group = api.manager.groups.get(gid);
		if(group==null)
			return JsonUtils.error("No such group");
		
		// The database is changed first. If it fails, neither group in memory is touched.
		QueryResult queryResult = api.db.executeBlocked("update systems set gid=? where id=?", gid,sid);
		if(queryResult.error)
			return JsonUtils.error(queryResult.errorMessage);
		
		//detach the system from its previous group
		if(system.gid>0) {
			SRGroup prevgroup = api.manager.groups.get(system.gid);
			if(prevgroup!=null)
				prevgroup.removeSystem(system.id);
		}
		
		group.addSystem(system);
		system.gid = gid;
		
		// The response holds the target group and its current systems, without display order.
		SRJson json = new SRJson();
		json.add("id",gid);
		json.add("nm", group.name);
		json.add("cd",group.code());
		
		SRJsonNode sarray = json.addArray("systems");
		for(Map.Entry<Integer, SAPSystem> mset : group.systems().entrySet()) {
			SAPSystem s = mset.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id",s.id);
			node.add("cd",s.getCode());
			node.add("nm",s.name);
			sarray.addToArray(node);
		}
		
		return json.toString();
	}
	
	private String removeSystem() {
		if(!api.opAllowed(UserRights.ADD))
			return JsonUtils.error("Insufficient user privileges");
		
		int sid = Web.getParameterInteger(api.request, "sid");
		int gid = Web.getParameterInteger(api.request, "gid");
		
		SAPSystem system =  api.manager.systems.get(sid);
		if(system==null)
			return JsonUtils.error("No such system");
		SRGroup group = api.manager.groups.get(gid);
		if(group==null)
			return JsonUtils.error("No such group");
		
		// The SQL clears the system's gid whatever group it is in. The gid parameter only selects
		// which in-memory group drops it, after being checked to exist.
		QueryResult queryResult = api.db.executeBlocked("update systems set gid=0 where id=?",sid);
		if(queryResult.error)
			return JsonUtils.error(queryResult.errorMessage);
		
		group.removeSystem(sid);
		system.gid=0;
			
		return JsonUtils.success();
	}
	
	private String update() {
		if(!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		
		int gid = Web.getParameterInteger(api.request,"gid");
		String value = Web.getParameterString(api.request,"name");
		String code = Web.getParameterString(api.request,"code");
		
		// Checked in order: code present, code at most 20 characters, name present, then the group
		// exists.
		if(code.isEmpty())
			return JsonUtils.error("Code is required");
		if(code.length()>20)
			return JsonUtils.error("Code is too long");
		if(value.isEmpty())
			return JsonUtils.error("Value is required");
		
		SRGroup group =  api.manager.groups.get(gid);
		if(group==null)
			return JsonUtils.error("Incorrect parameter");
		
		QueryResult qr = api.db.executeBlocked("update groups set code=?, name=? where id=?", code, value, gid);
		if(qr.error)
			return JsonUtils.error(qr.errorMessage);
		
		// Memory is updated only after the SQL succeeded.
		group.name = value;
		group.setCode(code);

		return JsonUtils.success();
	}
	
	private String setDisplayOrder() {
		if(!api.adminUser())
			return JsonUtils.error("Insufficient user privileges");
		
		// The list is group ids joined by "-". Each id's new display order is its index in that
		// list.
		String param = Web.getParameterString(api.request,"list"); 
		String[] ids = param.split("-");
		//ids below 1 are skipped
		
		String query = "update groups set displayorder=case id ";
		boolean go = false;
		int counter;
		int gid;
		for(counter=0;counter<ids.length;counter++) {
			gid = Utils.toInt(ids[counter]);
			// A skipped entry still uses up its index, so "5-x-9" gives 5→0 and 9→2, as long as
			// Utils.toInt turns x into a value below 1.
			if(gid<1)
				continue;
			query += " when " + gid + " then " + counter;
			go = true;
		}
		
		// If no id was usable, no query is built or run.
		if(go==false)
			return JsonUtils.error("Incorrect parameters");
		query += " else displayorder end";
		QueryResult qr = api.db.executeBlocked(query);
		if(qr.error)
			return JsonUtils.error(qr.errorMessage + " > " + query);
		
		//update the manager also
		GenericTable data = api.db.getData("select id,displayorder from groups where removed=0");
		while(data.next()) {
			int id = data.getInt("id");
			int displayorder = data.getInt("displayorder");
			SRGroup group = api.manager.groups.get(id);
			if(group==null)
				continue;
			group.displayOrder = displayorder;
		}
		
		return JsonUtils.success();
	}
	
	/**
	 * Lists every system the manager holds, without a login or per-group check.
	 */
	private String systems() {
		SRJson json = new SRJson();
		SRJsonNode sarray = json.addArray("systems");
		for(Map.Entry<Integer, SAPSystem> mset : api.manager.systems.getSystems().entrySet()) {
			SAPSystem system = mset.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id",system.id);
			node.add("cd",system.getCode());
			node.add("nm",system.name);
			node.add("do",system.displayOrder);
			sarray.addToArray(node);
		}
		return json.toString();
	}
}
