/*
 * Keeps the live set of Instance objects keyed by id and runs as a thread that ticks each one.
 * init loads the instances from the database, adding each one whose host and system are known, and
 * then starts the thread. The thread waits 10 s and then ticks every 2 s until dispose is called.
 * add starts an instance before registering it, and remove stops it before dropping it. The
 * filtered lookups treat an sid or hostid below 1 as matching all.
 */
package com.beldelia.server.sap;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Instances extends Thread implements Disposable {
	/**
	 * A concurrent map, so the tick thread can iterate while other callers add and remove
	 * instances.
	 */
	private ConcurrentHashMap<Integer,Instance> instances;
	private Manager manager;
	/**
	 * Volatile, so a dispose call from another thread ends the loop after the current sleep and
	 * tick.
	 */
	private volatile boolean exit=false;
	/*********************************************************************************/
	public Instances(Manager manager) {
		super("Instances");
		instances=new ConcurrentHashMap<Integer,Instance>();
		this.manager=manager;
	}
	public void init() {
		readFromDB();
		start();
	}
	@Override
	public void dispose() {
		exit=true;
	}
	@Override
    public void run() {
        // Delays the first tick by 10 s after the thread starts.
        Utils.sleep(10000);
        while(!exit) {
        	Utils.sleep(2000);
        	tick();
        }
    }
	public void tick() {
		Instance instance;
		for(Map.Entry<Integer,Instance> e:instances.entrySet()) {
			instance=e.getValue();
			instance.tick();
		}
	}
	public void stopMonitoring() {
		for(Instance instance:instances.values()) {
			instance.stopMonitoring();
		}
	}
	public void add(Instance instance) {
		// An existing id is ignored without restarting it; starting before put means tick never
		// sees an instance whose controllers do not exist yet.
		if(instances.containsKey(instance.id)) return;
		instance.start();
		instances.put(instance.id,instance);
	}
	public void remove(int id) {
		Instance instance=instances.get(id);
		if(instance==null) return;
		try {
			// A failure while stopping is printed, and removal from the map is still attempted.
			instance.stop();
		}catch(Exception e) {e.printStackTrace();}
		try {
			instances.remove(instance.id);
		}catch(Exception e) {e.printStackTrace();}
	}
	public void removeBySID(int sid) {
		// Matches are gathered first, then each is removed by id through remove, so each one is
		// also stopped.
		ArrayList<Instance> list=new ArrayList<Instance>();
		for(Map.Entry<Integer,Instance> s:instances.entrySet()) {
			Instance instance=s.getValue();
			if(instance.SID==sid) list.add(instance);
		}
		for(Instance instance:list) {
			remove(instance.id);
		}
	}
	public void removeByHost(int hostid) {
		ArrayList<Instance> list=new ArrayList<Instance>();
		for(Map.Entry<Integer,Instance> s:instances.entrySet()) {
			Instance instance=s.getValue();
			if(instance.hostID()==hostid) list.add(instance);
		}
		for(Instance instance:list) {
			remove(instance.id);
		}
	}
	public ConcurrentHashMap<Integer,Instance> all(){
		return instances;
	}
	public Instance get(int id) {
		return instances.get(id);
	}
	public int getCount(int sid,long hostid) {
		int count=0;
		for(Map.Entry<Integer,Instance> e:instances.entrySet()) {
			Instance instance=e.getValue();
			// An sid or hostid below 1 disables that filter; for example, getCount(0,5) counts
			// every instance on host 5.
			if(sid>=1 && instance.SID!=sid) continue;
			if(hostid>=1L && instance.hostID()!=hostid) continue;
			count++;
		}
		return count;
	}
	/**
	 * No wildcard here: a hostid of 0 counts only instances whose host id is 0.
	 */
	public int getCount(long hostid) {
		int count=0;
		for(Map.Entry<Integer,Instance> e:instances.entrySet()) {
			Instance instance=e.getValue();
			if(instance.hostID()!=hostid) continue;
			count++;
		}
		return count;
	}
	public boolean isSystemSAP(long sid) {
		for(Instance instance:instances.values()) {
			if(instance.SID==sid) return true;
		}
		return false;
	}
	/**
	 * Same filters as getCount; the sort compares nr as strings, so "10" sorts before "9".
	 */
	public ArrayList<Instance> getList(long sid,long hostid,boolean sort) {
		ArrayList<Instance> list=new ArrayList<Instance>();
		Instance instance=null;
		for(Map.Entry<Integer,Instance> e:instances.entrySet()) {
			instance=e.getValue();
			if(sid>=1L && instance.SID!=sid) continue;
			if(hostid>=1L && instance.hostID()!=hostid) continue;
			list.add(instance);
		}
		if(sort) {
			Collections.sort(list,new Comparator<Instance>() {
				@Override
				public int compare(Instance a, Instance b) {
					return a.nr.compareTo(b.nr);
				}});
		}
		return list;
	}
	/*****************************************************************************************************/
    private void readFromDB(){
    	// Only rows not marked removed, for both the instance and its unit, are loaded.
    	GenericTable t=manager.database.getData("select i.environment,i.id,i.hostid,i.inr,i.name,i.port,h.ip,i.lastactivity,i.osuser,i.ospassword,i.osuserupdated,i.sid,i.type from instances i,units h where i.hostid=h.id and i.removed=0 and h.removed=0");
    	// A query error is logged, and the loop still runs over whatever the table holds.
    	if(t.error) Debugger.error(t.errorMessage);
        try {while(t.next()){
        	int id=t.getInt("id");
        	if(instances.containsKey(id)) return;
        	int port=t.getInt("port");
        	int hostid=t.getInt("hostid");
        	int sid=t.getInt("sid");
        	Host h=manager.hosts.get(hostid);
        	// Rows whose host or system is not loaded in the manager are skipped.
        	if(h==null || manager.systems.get(sid)==null) continue;
        	String nr=t.getString("inr");
        	Instance instance=new Instance(manager,h,port,nr);
        	instance.id=id;
        	instance.name=t.getString("name");
        	instance.environment=EnvironmentCode.normalize(t.getString("environment"));
        	instance.type=t.getByte("type");
        	// The saprouter type also sets abap to true.
        	if(instance.type==Instance.TYPE_SAPROUTER) instance.abap=true;
        	instance.nr=nr;
        	instance.SID=sid;
        	instance.lastActivity=t.getLong("lastactivity");
        	// add starts the instance, so loading also starts its controllers.
        	add(instance);
        }
        }catch(Exception e) {e.printStackTrace();}
    }
}
