/*
 * Keeps the server's registry of monitored databases in a concurrent map keyed by database id, and
 * runs as a background thread that keeps them checked. On start the thread loads every non-removed
 * row from the databases table. It builds SRDatabase objects only for hosts the manager already
 * knows. It then pings each registered database and repeats that ping pass whenever the
 * DB_PORT_CHECK period has elapsed, testing every 10 seconds. Lookups filter the same map by SID
 * and host id, while add and remove keep init and dispose paired with map membership.
 */
package com.beldelia.server.sap;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class SRDatabases extends Thread {

	/**
	 * Shared between the scan thread and callers of add, remove and the lookups, hence the
	 * concurrent map.
	 */
	private ConcurrentHashMap<Integer, SRDatabase> databases = new ConcurrentHashMap<>();

	private Manager manager;

	private Time timerPing = new Time();

	public SRDatabases(Manager manager) {
		super("BeldeLia-Databases");

		this.manager = manager;
	}

	
	/**
	 * A database whose id is already registered is ignored, so init runs only for the first object
	 * added under an id.
	 */
	public void add(SRDatabase database) {

		if (databases.containsKey(database.id))
			return;

		databases.put(database.id, database);
		database.init();
	}

	
	public void remove(int dbid) {

		SRDatabase db = databases.get(dbid);

		if (db == null)
			return;

		// A dispose failure is only logged, so the entry is still removed from the map below.
		try {
			db.dispose();
		}catch (Exception e) {
			e.printStackTrace();
		}

		try {
			databases.remove(db.id);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the live map itself, so entries put or removed through it bypass init and dispose.
	 */
	public ConcurrentHashMap<Integer, SRDatabase> list() {
		return databases;
	}

	
	public SRDatabase get(int dbid) {

		return databases.get(dbid);
	}

	
	public ArrayList<SRDatabase> getBySIDHost(long sid, long hostid, boolean sort) {

		ArrayList<SRDatabase> list = new ArrayList<>();

		for (Entry<Integer, SRDatabase> entry : databases.entrySet()) {

			SRDatabase db = entry.getValue();

			if (db.SID == sid && db.hostID() == hostid)
				list.add(db);

		}

		// Optional ordering by database name; every matched database needs a non-null name for
		// this comparator.
		if (sort)
			list.sort(new Comparator<SRDatabase>() {

				@Override
				public int compare(SRDatabase o1, SRDatabase o2) {
					return o1.name.compareTo(o2.name);
				}
			});

		return list;
	}

	
	public int getCount(int sid, long hostid) {

		int count = 0;

		for (Entry<Integer, SRDatabase> entry : databases.entrySet()) {
			SRDatabase db = entry.getValue();

			if (db.SID == sid && db.hostID() == hostid)
				count++;

		}

		return count;

	}

	
	public ArrayList<SRDatabase> getByHost(long hostid, boolean sorted) {
		ArrayList<SRDatabase> list = new ArrayList<>();

		for (Entry<Integer, SRDatabase> entry : databases.entrySet()) {
			SRDatabase db = entry.getValue();

			if (db.hostID() == hostid)
				list.add(db);
		}

		return list;
	}

	
	public ArrayList<SRDatabase> getBySID(long sid) {
		ArrayList<SRDatabase> list = new ArrayList<>();

		for (Entry<Integer, SRDatabase> entry : databases.entrySet()) {
			SRDatabase db = entry.getValue();

			if (db.SID == sid)
				list.add(db);
		}

		return list;
	}


	public void run() {

		readFromDB();
		Utils.sleep(2000);

		scan();

		while (true) {
			Utils.sleep(10000);

			if (timerPing.elapsed(Periods.DB_PORT_CHECK))
				scan();

		}

	}

	private void scan() {

		for (Entry<Integer, SRDatabase> entry : databases.entrySet())
			entry.getValue().ping();

	}

	public void readFromDB() {

		GenericTable data = manager.database.getData(
				"select environment,id,type,typename,name,alias,sid,hostid,inr,port,user,pass,userupdated,autherror,"
				+ "connectionstatus,created,lastactivity " + " from databases " + " where "
				+ " removed=0");

		ArrayList<SRDatabase> list = new ArrayList<>();

		if (data.error)
			Debugger.error(data.errorMessage);

		// Rows are collected first and registered after the loop, so if reading fails part-way the
		// rows parsed so far are still added.
		try {
			while (data.next()) {
				int port = data.getInt("port");
				int hostid = data.getInt("hostid");
				int dbid = data.getInt("id");
				// Ids already registered are skipped, so a repeated call only picks up new rows;
				// rows whose host the manager does not know are dropped.
				if (get(dbid)!=null)continue;
				Host host = manager.hosts.get(hostid);
				if (host == null)
					continue;
				SRDatabase database = new SRDatabase(manager, host, port);
				database.id = dbid;
				database.setAuthError(data.getBoolean("autherror"));
				database.type = data.getString("type");
				database.typeName = data.getString("typename");
				database.name = data.getString("name");
				database.environment = EnvironmentCode.normalize(data.getString("environment"));
				database.alias = data.getString("alias");
				database.SID = data.getInt("sid");
				database.nr = data.getString("inr");
				database.lastActivity = data.getLong("lastactivity");
				database.created = data.getLong("created");
				database.setUser(data.getString("user"));
				database.setConnectionStatus(data.getString("connectionstatus"));
				long userupdated = data.getLong("userupdated");

				String pass = data.getString("pass");

				// A null or empty pass column leaves the password unset; otherwise it is decrypted
				// with a key derived from the row's userupdated value, so that value must match
				// the one used when the password was stored.
				if (!(pass == null || pass.isEmpty())) {
					byte[] key = Utils.longtoBytes(userupdated + 147654);
					database.setPassword(new Crypto().decrypt(key, pass));
				}

				list.add(database);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (SRDatabase database : list)
			add(database);

	}

	public void stopMonitoring()
	{

		for(SRDatabase db : databases.values())
			db.stopMonitoring();

	}
}
