/*
 * Represents one monitored system, identified by id and code. It holds the system's hosts in a
 * concurrent map and creates its helper objects in the constructor. Health, probe, RFC and ABAP
 * status are not stored per instance here: they are worked out on each call by filtering the
 * manager's shared instance and database registries by this id. addHost and removeHost update both
 * this map and the host's own list of systems. Maintenance mode is saved through a queued update,
 * and switching it on deactivates the system's alerts.
 */
package com.beldelia.server.system;

import com.beldelia.common.database.SRQuery;
import com.beldelia.common.interfaces.AlertSource;
import com.beldelia.common.sap.rfc.RFCImportTableParameters;
import com.beldelia.common.sap.rfc.SAPCustomFMList;
import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.Item;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.sap.controller.SAPClientController;
import com.beldelia.server.sap.controller.SAPTableLocks;
import com.beldelia.server.sap.controller.SAPUpdateErrors;
import com.beldelia.server.sap.report.SAPReportCreator;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPSystem extends Item implements AlertSource {

	/**
	 * Stays at "UNK" until another part of the program assigns an environment.
	 */
	public volatile String environment = "UNK";
	/**
	 * Keyed by host id; getHosts returns this live map itself, not a copy.
	 */
	private ConcurrentHashMap<Integer, Host> hosts;
	private volatile String code;
	public volatile String name;
	public volatile boolean healthy = false;
	private Manager manager;
	/**
	 * Set by checkProbes: 0 means no host has a probe, 1 means every probe is connected, and 2
	 * means at least one probe is disconnected.
	 */
	private volatile byte probesConnected = 0;
	public volatile int activeAlerts = 0;
	public volatile byte maxAlertType = 0;
	private int icon = 1;
	public SAPTableLocks tableLocks;
	public SAPUpdateErrors updateErrors;
	public SAPClientController clientController;
	public SAPReportCreator report;
	public SAPUserWhiteList whiteList;
	public SAPTableLockWhiteList whiteListTableLock;
	/**
	 * When positive, each healthy call passes this group to every host and every database of the
	 * system.
	 */
	public int gid = 0;
	public int displayOrder = 0;
	/**
	 * Zero means maintenance is off; otherwise it holds the millisecond time when maintenance was
	 * switched on.
	 */
	public volatile long maintenance = 0;
	public SystemDashboard dashboard;
	public volatile long timeDiffSec = 0;
	public RFCImportTableParameters auditLogExcludeParams = new RFCImportTableParameters("IT_R_USER");
	public SAPCustomFMList rfcCustomFMS;

	public SAPSystem(Manager manager, int id, String code) {
		super((byte) 1);
		this.id = id;
		this.code = code;
		this.manager = manager;
		clientController = new SAPClientController(this);
		whiteList = new SAPUserWhiteList(this);
		whiteListTableLock = new SAPTableLockWhiteList(this);
		report = new SAPReportCreator(this);
		hosts = new ConcurrentHashMap<Integer, Host>();
		dashboard = new SystemDashboard(this);
		rfcCustomFMS = new SAPCustomFMList(this);
	}

	//---------------------------------------------------
	//-------------------SAP OBJECTS---------------------
	//---------------------------------------------------
	public void stopMonitoring() {
	}
	public void dispose() {
		// Only empties the local map and does not call removeSystem, so hosts keep their own link
		// to this system.
		hosts.clear();
	}

	//---------------------------------------------------
	//-------------------HOSTS CHECK---------------------
	//---------------------------------------------------
	public void addHost(Host host) {
		// The link is kept on both sides; removeHost undoes both.
		host.addSystem(id);
		hosts.put(host.id, host);
	}

	public void removeHost(Host host) {
		hosts.remove(host.id);
		host.removeSystem(this.id);
	}

	public void removeHost(int hostID) {
		hosts.remove(hostID);
		// The host is looked up in the manager so its back-link is removed even when this map did
		// not contain it.
		Host host = manager.hosts.get(hostID);
		if (host != null) host.removeSystem(this.id);
	}

	public ArrayList<Integer> hostIDS() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (Map.Entry<Integer, Host> entry : hosts.entrySet()) {
			// Reads the id from the value; it equals the key because addHost keys the map by
			// host.id.
			list.add(entry.getValue().id);
		}
		return list;
	}

	public int hostCount() {
		return hosts.size();
	}

	public boolean hostExist(Host host) {
		return hosts.containsKey(host.id);
	}

	public ConcurrentHashMap<Integer, Host> getHosts() {
		return hosts;
	}

	//---------------------------------------------------
	//-------------------INSTANCES CHECK-----------------
	//---------------------------------------------------
	public ArrayList<Instance> instances(boolean allowCluster) {
		return manager.instances.getList(id, 0, allowCluster);
	}
	
	public ArrayList<SRDatabase> databases() {
		return manager.databases.getBySID(id);
	}

	/**
	 * A system with no hosts is unhealthy without any check of its instances. Otherwise every
	 * host, instance and database is checked with no early exit, so each host still gets addGroup
	 * and each database still gets gid.
	 */
	public boolean healthy(long now) {
		ArrayList<Instance> instances = manager.instances.getList(id, 0, false);
		if (hosts.isEmpty()) {
			healthy = false;
			return false;
		}
		boolean healthy = true;
		for (Map.Entry<Integer, Host> entry : hosts.entrySet()) {
			Host host = entry.getValue();
			if (gid > 0) host.addGroup(gid, now);
			if (!host.healthy()) healthy = false;
		}
		for (Instance instance : instances) {
			if (!instance.healthy()) healthy = false;
		}
		for (SRDatabase db : manager.databases.getBySID(id)) {
			db.gid = gid;
			if (!db.healthy()) healthy = false;
		}
		// The result is also kept in the field for readers that do not call this method.
		this.healthy = healthy;
		return healthy;
	}

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Hosts without a probe are skipped. For example, one connected host and one probeless host
	 * give 1, while a single disconnected probe returns 2 at once.
	 */
	public byte checkProbes() {
		boolean hasProbe = false;
		for (Map.Entry<Integer, Host> entry : hosts.entrySet()) {
			Host host = entry.getValue();
			if (!host.probeExist()) continue;
			// The assignment inside the condition means hasProbe can end true only if every probe
			// host checked was connected, because a false value returns straight away.
			if (!(hasProbe = host.probeConnected())) {
				probesConnected = 2;
				return probesConnected;
			}
		}
		this.probesConnected = (byte) (hasProbe ? 1 : 0);
		return hasProbe ? (byte) 1 : (byte) 0;
	}

	public byte probesConnected() {
		return probesConnected;
	}

	public void setIcon(int id) {
		this.icon = id;
	}

	public int icon() {
		return icon;
	}
	//---------------------------------------------------
	//----------------CONTROLLERS CHECK------------------
	//---------------------------------------------------

	public boolean isSAP() {
		// Counts as SAP if any instance belongs to this system, or any database of this system has
		// type "hdb".
		for (Instance instance : manager.instances.all().values()) {
			if (instance.SID == this.id) return true;
		}

		for (SRDatabase db : manager.databases.list().values()) {
			if (db.SID == this.id && "hdb".equals(db.type)) return true;
		}
		return false;
	}


	//---------------------------------------------------
	//---------------------RFC---------------------------
	//---------------------------------------------------

	public Manager manager() {
		return manager;
	}

	public SAPRFCController getConnectedRFC() {
		// Returns the controller of the first instance with a connected RFC, or null if none is
		// connected or the system is not SAP.
		if (!isSAP()) return null;
		ArrayList<Instance> list = manager.instances.getList(id, 0, false);
		for (Instance instance : list) {
			if (instance.rfcConnected()) return instance.rfcController();
		}
		return null;
	}

	public Instance abapInstance() {
		if (!isSAP()) return null;
		ArrayList<Instance> list = manager.instances.getList(id, 0, false);
		for (Instance instance : list) {
			if (instance.abap) return instance;
		}
		return null;
	}

	public Instance getRFCorABAPInstance() {
		// Prefers an RFC-connected instance and otherwise falls back to the first ABAP instance;
		// unlike its neighbours, it does not check isSAP first.
		ArrayList<Instance> list = manager.instances.getList(id, 0, false);
		for (Instance instance : list) {
			if (instance.rfcConnected()) return instance;
		}
		for (Instance instance : list) {
			if (instance.abap) return instance;
		}
		return null;
	}

	public boolean rfcSetup() {
		if (!isSAP()) return false;
		ArrayList<Instance> list = manager.instances.getList(id, 0, false);
		for (Instance instance : list) {
			if (instance.rfc().isSet()) return true;
		}
		return false;
	}

	public boolean rfcConnected() {
		if (!isSAP()) return false;
		ArrayList<Instance> list = manager.instances.getList(id, 0, false);
		for (Instance instance : list) {
			if (instance.rfcConnected()) return true;
		}
		return false;
	}

	/**
	 * Returns 1 if any instance is RFC-connected, 0 if the system is not SAP or has no ABAP
	 * instance, and 2 otherwise. For example, two ABAP instances with neither connected give 2.
	 */
	public byte rfcStatus() {
		if (!isSAP()) return 0;
		ArrayList<Instance> list = manager.instances.getList(id, 0, false);
		int abapCount = 0;
		for (Instance instance : list) {
			// A connected instance returns 1 before the ABAP count is finished.
			if (instance.rfcConnected()) return 1;//connected
			if (instance.abap) abapCount++;
		}
		if (abapCount < 1) return 0;//no abap instances
		return 2;//not connected
	}

	public boolean abap() {
		ArrayList<Instance> list = manager.instances.getList(id, 0, false);
		for (Instance instance : list) {
			if (instance.abap) return true;
		}
		return false;
	}

	public void setMaintenance(boolean maintenanceOn) {
		if (maintenanceOn) maintenance = System.currentTimeMillis();
		else maintenance = 0;
		// The value is saved through a queued update, so switching maintenance off writes 0.
		manager.database.queue(new SRQuery("update systems set maintenancemode=? where id=?",maintenance,id));	
		// Alerts are deactivated only when maintenance is switched on; switching it off does not
		// reactivate them.
		if (maintenanceOn) manager.alerts.deactivateBySystem(id);
	}
	@Override
	public String description() {
		// For example, code "PRD" and name "Main" give "[PRD] Main".
		return "["+code+"] "+name; 
	}
}
