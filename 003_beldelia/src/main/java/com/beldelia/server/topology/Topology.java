/*
 * Keeps the layout units for the topology view, one per host under the key "host_" plus the host
 * id. update adds units for new hosts, drops host units whose host has gone, and then calls
 * arrange to place them. drag moves one unit, runs arrange again and saves the unit. readFromDB
 * applies stored positions only to units already in the map, so update must run first.
 */
package com.beldelia.server.topology;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;

import java.util.concurrent.ConcurrentHashMap;

public class Topology {

	public ConcurrentHashMap<String, TopologyUnit> units;	
	private Manager manager;
	/**
	 * Width used to space units placed along the top row.
	 */
	private int unitSize = 100;
		
	public Topology(Manager manager) {
		this.manager = manager;
		units = new ConcurrentHashMap<String, TopologyUnit>();				
	}
	
	public void update()
	{
		for(var ent : manager.hosts.all().entrySet())
		{
			Host host = ent.getValue();
			String uid = "host_" + host.id;
			TopologyUnit unit = units.get(uid);
			// Existing units are kept so their positions survive.
			if (unit!=null) continue;
			unit = new TopologyHost(host);
			units.put(uid, unit);			
		}
		
		for(var ent : units.entrySet())
		{
			TopologyUnit unit = ent.getValue();
			if (unit.type!=TopologyUnitType.HOST) continue;
			
			Host host = manager.hosts.get(unit.hostID);
			if (host!=null) continue;
			// A ConcurrentHashMap allows removal while its entries are being iterated.
			units.remove(unit.id);
		}
		
		arrange();
	}
	
	public void arrange() {
		int x = 10;
		for (var ent : units.entrySet()) {
			TopologyUnit unit = ent.getValue();
			// A unit with y under 100 is treated as unplaced and lined up on row y=10, each 110 to
			// the right of the last: x = 10, 120, 230. The order follows map iteration.
			if (unit.y < 100) {
				unit.y = 10;
				unit.x = x;
				x += unitSize + 10;

			}
			// Both coordinates are capped at 1900; there is no lower bound.
			if (unit.x > 1900)
				unit.x = 1900;
			if (unit.y > 1900)
				unit.y = 1900;
		}
	}
	
	public String drag(String id, int x, int y) {
		TopologyUnit unit = units.get(id);
		if (unit==null) return JsonUtils.error("No such unit");
		
		unit.x = x;
		unit.y = y;
		
		// arrange runs after the new position is set, so a drop at (500, 40) is pulled back into
		// the top row, and the reply carries the adjusted values.
		arrange();
		
		SRJson json = new SRJson();
		json.add("id", id);
		json.add("x", unit.x);
		json.add("y", unit.y);		
		
		// If the save fails, the error JSON replaces the reply, but the new position stays in
		// memory.
		CallResult callResult = unit.save(manager.database);
		if (callResult.error) return callResult.json();
		
		return json.toString();
	}
	
	public String json() {
		SRJson json = new SRJson();
		SRJsonNode hosts = json.addArray("hosts");		
		for (var ent : units.entrySet()) 
		{
			// Every unit in the map must be a TopologyHost for this cast to succeed; update only
			// adds TopologyHost units.
			TopologyHost unit = (TopologyHost) ent.getValue();
			Host host = unit.host;
			SRJsonNode node = new SRJsonNode();
			node.add("id", unit.id);
			node.add("n", host.name);
			
			node.add("h", unit.host.healthy());
			node.add("r", unit.host.reachable());
			node.add("pc", unit.host.probeConnected());
			
			node.add("x", unit.x);
			node.add("y", unit.y);
			node.add("os", unit.host.OSType());
			node.add("a", unit.host.alias);
			node.add("ip", host.ip);
			node.add("mt", unit.host.machine);
			node.add("hid", host.id);
			node.add("p", host.ping);
							
			hosts.addToArray(node);
		}		
		
		SRJsonNode conns = json.addArray("connections");
		SRJsonNode conn = new SRJsonNode();
		conn.add("from", "host_14");
		conn.add("to", "host_15");
		conns.addToArray(conn);
		
		return json.toString();
	}

	public void readFromDB()
	{
		GenericTable table = manager.database.getData("select itemid,x1,y1,x2,y2,type,type2,name,json,hidden from sr_topology");
		// On a query error, positions are left as they are and arrange is not run.
		if (table.error) return;
		
		try 
		{
			while(table.next()) {
				String itemID = table.getString("itemid");
	
				TopologyUnit unit = units.get(itemID);
				// Rows whose item has no current unit are skipped.
				if (unit==null) continue;
				
				unit.x = table.getInt("x1");
				unit.y = table.getInt("y1");
				unit.x2 = table.getInt("x2");
				unit.y2 = table.getInt("y2");
				unit.type = table.getByte("type");
				unit.type2 = table.getByte("type2");
				unit.name = table.getString("name");
				unit.json = table.getString("json");			
				unit.hidden = table.getByte("hidden");							
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Runs after loading, so stored units with y under 100 are moved into the top row.
		arrange();
	}
}
