/*
 * Holds a user's identity, type, rights and allowed groups, and answers permission checks from
 * them. Rights are stored as UserRights names and groups as ids; both are loaded from text and
 * written back as comma-separated lists. Remote users are denied every operation but allowed every
 * group. Otherwise, admins and supervisors pass both checks.
 */
package com.beldelia.server.user;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class User implements java.io.Serializable{
	public String fullName ="";
	public String name = "";
	public long id = 0;
	public long created = 0;
	public boolean remote = false;
	public String token = "";
	public byte type = UserType.GUEST;
	public static final String OP_ADD = "add";
	
	public HashMap<Integer,Boolean>groups = new HashMap<Integer,Boolean>();
	private HashMap<String,Boolean> rights = new HashMap<String,Boolean>();
	public String description = "";
	
	/**
	 * Clears identity fields only; type, fullName, rights and groups keep their values.
	 */
	public void reset() {
		name = "";
	 	id = 0;
	 	created = 0;
	 	token = "";
	}
	
	/**
	 * Replaces all rights; an empty map leaves none.
	 */
	public void setRights(String sRights){
		HashMap<String, Boolean> map = Utils.csvtoMap(sRights);
		rights.clear();
		if (map.isEmpty()) return;		
		rights.putAll(map);
	}
	
	public void setGroups(String csv){
		HashMap<Integer,Boolean> map = Utils.csvtoIntegerMap(csv);
		groups.clear();
		if (map.isEmpty()) return;		
		groups.putAll(map);
	}
	
	public void setSuperRights() {
		for (UserRights right:UserRights.values()) rights.put(right.name(),true);
	}
	
	public boolean supervisor() {
		return type==UserType.SUPER;
	}
	
	public boolean admin() {
		return type==UserType.ADMIN || type==UserType.SUPER;
	}
	
	/**
	 * Type codes are compared exactly, so this holds for MODERATOR, ADMIN and SUPER.
	 */
	public boolean moderator() {
		return type==UserType.MODERATOR || admin();
	}

	public void addRight(UserRights right) {
		rights.put(right.name(), true);
	}
	
	public void removeRight(UserRights right) {
		rights.remove(right.name());
	}
	
	/**
	 * Key order follows HashMap iteration, so it is not fixed, e.g. 'ADD,START' or 'START,ADD'.
	 */
	public String rightsAsCSV() {
		String csv="";
		boolean first = true;
		for (Map.Entry<String, Boolean> e: rights.entrySet()){
			String key = e.getKey();
			if (!first) csv+=",";
			csv+=key;
			first=false;
		}

		return csv;
	}
	
	/**
	 * Returns the live key set; removing a key from it removes that right.
	 */
	public Set<String> rights(){
		return rights.keySet();
	}
	
	/**
	 * Lists every UserRights value as an n/ac pair, with ac true when the user holds that right.
	 */
	public String rightsAsJSON() {
		
		UserRights[] all = UserRights.values();
		
		SRJson json = new SRJson();
		
		SRJsonNode allowed = json.addArray("rights");
		
		for (UserRights right:all) {
			SRJsonNode permission = new SRJsonNode();
			permission.add("n", right.name());
			permission.add("ac",rights.containsKey(right.name()));
			allowed.addToArray(permission);
		}
		
		
		
		
		return json.toString();
	}
	
	public String groupsAsCSV() {
		String csv="";
		boolean first = true;
		for (Map.Entry<Integer, Boolean> e: groups.entrySet()){
			Integer key = e.getKey();
			if (!first) csv+=",";
			csv+=key;
			first=false;
		}
		return csv;
	}
	
	
	/**
	 * Remote users are refused before the admin check, so even a remote admin gets false.
	 */
	public boolean opAllowed(UserRights op) {
		if (remote) return false;
		if (admin()) return true;
		if (!rights.containsKey(op.name())) return false;
		return true;
	}
	
	public boolean groupAllowed(Integer groupId) {
		if (remote) return true; //Remote users have access to all groups
		if (admin()) return true;
		if (groups.isEmpty()) return true; //If user has no specified groups then it has access to all. So return true.
		if (groups.containsKey(groupId)) return true;
		return false;
	}
	
	public boolean groupAllowed(Set<Integer> groups) {
		if (remote) return true; //Remote users have access to all groups
		if (admin()) return true;
		if (this.groups.isEmpty()) return true; //If user has no specified groups then it has access to all. ,So return true.
		// True when any one of the given ids is allowed.
		for (Integer gid:groups) {
			if (this.groups.containsKey(gid))return true;
		}
		return false;
	}
	
						
	public SRJson json() {
		SRJson json = new SRJson();
		json.add("userid",id);
		json.add("username",name);
		json.add("admin",admin());
		json.add("super",supervisor());
		json.add("moderator",moderator());
		json.add("type",type);
		json.add("fullname",fullName);
		json.add("permissions", rightsAsCSV());
		json.add("allowedgroups", groupsAsCSV());
		// The developer key is present only when Data.developer is set.
		if (Data.developer)json.add("developer",true);
		return json;
	}
}
