/*
 * Groups SAP systems under one id, keeps each member's gid pointing at this group, and derives the
 * group's health and probe count from its members. The group is healthy only when it has members
 * and all of them report healthy. Its probe count is the largest count among the members. The
 * member map is handed out live through systems().
 */
package com.beldelia.server.system;

import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SRGroup extends Item
{
	private ConcurrentHashMap<Integer, SAPSystem> systems;
	private volatile String code;
	public volatile String name;
	public volatile boolean healthy=false;
	private volatile byte probesConnected=0;
	public volatile int activeAlerts=0;
	public volatile byte maxAlertType=0;
	private int icon=1;
	private String type="";
	public volatile int displayOrder=0;

	public SRGroup(Manager manager)
	{
		super((byte) 5);
		
		systems= new ConcurrentHashMap<Integer, SAPSystem>();
	}
	
	/**
	 * update() rewrites gid for every member, not only the one just added.
	 */
	public void addSystem(SAPSystem sapSystem)
	{
		this.systems.put(sapSystem.id,sapSystem);
		sapSystem.gid =this.id;
		update();
	}
	
	/**
	 * The removed system keeps its gid; only the remaining members are re-stamped.
	 */
	public void removeSystem(int sid)
	{
		this.systems.remove(sid);
		update();
	}
	
	public void setCode(String code)
	{
		this.code=code;
	}

	public void setIcon(int icon)
	{
		this.icon=icon;
	}
	
	public int icon()
	{
		return icon;
	}
	
	public void setType(String type)
	{
		this.type=type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public String code()
	{
		return code;
	}

	public ConcurrentHashMap<Integer, SAPSystem> systems()
	{
		return systems;
	}

	/**
	 * Leaves the map null, so any later method that uses systems throws; dispose must be the last
	 * call.
	 */
	public void dispose()
	{
		systems.clear();
		systems=null;		
	}

	/**
	 * Unlinks members by setting their gid to 0 but keeps them in the map.
	 */
	public void remove()
	{
		for (Map.Entry<Integer, SAPSystem>  entry: systems.entrySet())
			entry.getValue().gid=0;
	}

	public boolean checkHealth()
	{
		if(systems.isEmpty())
		{
			healthy= false;
			return false;
		}
		
		for (Map.Entry<Integer, SAPSystem>  entry: systems.entrySet())
		{
			SAPSystem sp = entry.getValue();
			if(!sp.healthy)
			{
				healthy= false;
				return false;
			}
		}
		
		healthy= true;
		return true;
	}
	
	/**
	 * For example, members with 2, 0 and 3 probes give 3, and an empty group gives 0.
	 */
	public byte checkProbes()
	{
		byte max=0;
		
		for (Map.Entry<Integer, SAPSystem>  entry: systems.entrySet())
		{
			SAPSystem sp = entry.getValue();
			
			byte probes= sp.probesConnected();
			
			if(probes>max)
				max=probes;
		}
		
		probesConnected=max;
		return max;
	}
	
	public byte probesConnected()
	{
		return probesConnected;
	}
	
	/**
	 * Gathers the distinct host ids of all members through a map's key set, so the order of the
	 * list is not defined.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Integer> hostIDS()
	{
		HashMap<Integer,Boolean> map=new HashMap<>();
		
		for (Map.Entry<Integer, SAPSystem> entry: systems.entrySet())
		{
			SAPSystem sp= entry.getValue();
			
			for (Map.Entry<Integer, Host> hentry: sp.getHosts().entrySet())
				map.putIfAbsent(hentry.getValue().id, true);
		}
		
		return new ArrayList<Integer>(map.keySet());
	}
	
	public ArrayList<Integer> SIDs()
	{
		ArrayList<Integer> list= new ArrayList<>();
		
		for (Map.Entry<Integer, SAPSystem> entry: systems.entrySet())
			list.add(entry.getValue().id);
		
		return list;
	}
	
	public void update()
	{
		for (Map.Entry<Integer, SAPSystem>  entry: systems.entrySet())
			entry.getValue().gid=this.id;
	}

	public int systemCount()
	{
		return systems.size();
	}
}
