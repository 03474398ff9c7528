/*
 * Keeps the in-memory set of SRGroup objects keyed by id, loaded from the groups table when the
 * registry is built. tick runs each group's health check, probe check and update in turn. remove
 * and readFromDB both end with an update of every remaining group. Callers read groups through get
 * and exist, through list (the live map itself) or through sorted (a fresh list ordered by
 * displayOrder).
 */
package com.beldelia.server.system;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.Debugger;
import com.beldelia.server.Manager;
import com.beldelia.server.user.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

public class SRGroups {
	/**
	 * A ConcurrentHashMap lets tick, update and sorted iterate while entries are added or removed,
	 * with no ConcurrentModificationException.
	 */
	private ConcurrentHashMap<Integer, SRGroup> groups;	
	private Manager manager;
				
	public SRGroups(Manager manager) {
		this.manager = manager;
		groups = new ConcurrentHashMap<Integer, SRGroup>();
		// Runs inside the constructor, so the manager's database must already be usable when the
		// registry is built.
		readFromDB();
	}
	
	public void add(SRGroup sg) {
		// A group whose id is already present replaces the earlier entry.
		groups.put(sg.id, sg);		
	}
	
	public void remove(int id)
	{
		// The group is fetched before removal so it can still be told to clean up; an unknown id
		// skips that cleanup, but the remaining groups are still updated.
		SRGroup obj = groups.get(id);
		groups.remove(id);				
		if (obj!=null) {			
			obj.remove();
			obj.dispose();
		}
		update();
	}
	
	public void removeSystem(User currentUser, int systemID)
	{	
		for(var ent : groups.entrySet()) {
			SRGroup sg = ent.getValue();
			// Groups the user may not access are skipped, so the system stays in those groups.
			if (!currentUser.groupAllowed(sg.id)) continue;
			sg.removeSystem(systemID);
		}
	}
	
	public void tick() {		
		for(var ent : groups.entrySet()) {
			SRGroup sg = ent.getValue();
			sg.checkHealth();
			sg.checkProbes();
			sg.update();
		}
	}
	
	public void update() {
		for(var ent : groups.entrySet()) {
			SRGroup sg = ent.getValue();
			sg.update();
		}		
	}
	
	public SRGroup get(int id) {
		return groups.get(id);
	}
	
	public boolean exist(int id) {
		return groups.containsKey(id);
	}	
	
	public ConcurrentHashMap<Integer, SRGroup> list() {
		// This is the live map, so changes made by callers alter the registry directly.
		return groups;
	}
	
	public ArrayList<SRGroup> sorted()
	{
		ArrayList<SRGroup> list = new ArrayList<>();

		for(var ent : groups.entrySet()) {
			var sg = ent.getValue();
			list.add(sg);
		}

		list.sort(new Comparator<SRGroup>() {
			@Override
			public int compare(SRGroup o1, SRGroup o2) {				
				// Sorts ascending: displayOrder values 3 and 1 give 2, so the group with 1 comes
				// first.
				return o1.displayOrder - o2.displayOrder;
			}			
		});

		return list;
	}
	
	public boolean readFromDB()
	{		
		GenericTable table = manager.database.getData("select id,type,parent,code,name,icon,created,displayorder  from groups where removed=0");				
		// On a query failure, this returns whatever Debugger.error returns and loads no groups.
		if (table.error) return Debugger.error(table.errorMessage);
		
		try
		{
			while (table.next()) {
				SRGroup sg = new SRGroup(manager);				

				sg.id = table.getInt("id");				
				sg.setCode(table.getString("code"));
				sg.setIcon(table.getInt("icon"));								
				sg.name = table.getString("name");
				sg.setType(table.getString("type"));
				sg.displayOrder = table.getInt("displayorder");
				// Rows that share an id leave only the last one in the map.
				this.add(sg);
			}
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}				
		finally
		{
			// The finally block runs update even when a row throws partway through, so groups
			// loaded before the failure are still updated.
			this.update();
		}

		return true;
	}	
}
