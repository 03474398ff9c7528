/*
 * Represents one monitored instance on a host, with its number, port, system id and type. It owns
 * an RFC connector and the WSC and RFC controllers. The constructor only stores host data and
 * creates the connector. start() creates the method list and both controllers, and it must run
 * before stop, tick, rfcConnected or wpTable, which use those fields. System code, name and group
 * come from manager.systems through SID.
 */
package com.beldelia.server.sap;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.interfaces.AlertSource;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.Item;
import com.beldelia.server.system.SAPSystem;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Instance extends Item implements AlertSource{
	public volatile String environment="UNK";
	public volatile String name;
	public volatile String nr;
	public volatile int port;
	public volatile long lastActivity;
	/**
	 * Both healthy() and processesRunning() are true only while this is at most 3; it starts at
	 * 10, so a new instance reads as not running until the counter is lowered.
	 */
	public volatile long processesRunningTry=10;
	public volatile String processError="";
	public ConcurrentLinkedQueue<String> methods;
	private Host host;
	public volatile int SID=0;
	private Manager manager;
	private String icmURL="";

	public volatile int activeAlerts=0;
	public volatile byte maxAlertType=0;
	public volatile boolean abap=false;
	public volatile byte type=0;												//instance , saprouter etc.
	public static final byte TYPE_UNKNOWN=0;
	public static final byte TYPE_INSTANCE=1;
	public static final byte TYPE_SAPROUTER=2;
	
	private SAPWSCController sapController;
	
	private SAPRFCConnector rfc;
	private SAPRFCController rfcController;
	public volatile boolean wscReachable=false;
	/*************************************************************************************************/
	public Instance(Manager manager,Host host,int port,String nr){
		super((byte) 3);
		this.manager=manager;
		this.host=host;
		this.port=port;
		this.nr=nr;
		rfc=new SAPRFCConnector(this);
	}
	public void start() {
		methods=		new ConcurrentLinkedQueue<String>();
		sapController=	new SAPWSCController(this,manager);
		rfcController=	new SAPRFCController(this);
		rfc.init();
		// The WSC controller is still created for a router but not started, so stop() and
		// controller() still find an object.
		if(!sapRouter()) this.sapController.start();
		rfcController.start();
	}
	public boolean sapRouter() {
		return this.type==TYPE_SAPROUTER;
	}
	public void stop() throws Exception {
		// Requires start() to have run, since methods is created there.
		methods.clear();
		if(sapController!=null) sapController.dispose();
		if(rfcController!=null) rfcController.dispose();
	}
	public void stopMonitoring() {
		if(rfcController!=null) rfcController.stopMonitoring();
		if(sapController!=null) sapController.stopMonitoring();
	}
	public void tick() {
		// Queues an alert each time it is called while the RFC controller reports stopped.
		if(this.rfcController.stopped()) {
			createRFCConnectionStoppedAlert();
		}
	}
	private void createRFCConnectionStoppedAlert() {
		// Uses the default setting for code 232 rather than a per-instance one, and passes the
		// resulting type straight to the alert queue.
		AlertSetting s=AlertSettings.getDefault(232);
		byte atype=s.getType(1L);
		manager.alerts.creator.queue(this,atype,s.code,"RFC Controller stopped","","");
	}
	public boolean healthy() {
		return (processesRunningTry<=3);
	}
	public String sCode() {
		return manager.systems.code(SID);
	}
	public String systemName() {
		return manager.systems.name(SID);
	}
	public SAPSystem system() {
		return manager.systems.get(SID);
	}
	public boolean processesRunning() {
		return (processesRunningTry<=3);
	}

	public String ip() {
		return host.ip;
	}
	public String hostName() {
		return host.name;
	}
	public int hostID() {
		return host.id;
	}
	public Host host() {
		return host;
	}
	public int gid() {
		SAPSystem s=system();
		// Returns 0 when the SID has no system loaded.
		if(s==null) return 0;
		return s.gid;
	}
	public String ICMURL() {
		return icmURL;
	}
	public void setICMURL(String url) {
		this.icmURL=url;
	}
	/**
	 * Linear scan with equals, so a null argument returns false.
	 */
	public boolean methodAvailable(String s) {
		Iterator<String> i=methods.iterator();
		String ss;
		while(i.hasNext()) {
			ss=i.next();
			if(ss.equals(s)) return true;
		}
		return false;
	}
	
	public Manager manager() {
		return this.manager;
	}
	public void putSetting(String code,String value) {
		manager.itemSettings.setInstance(this,code,value);
	}
	public SRAlert createAlert(byte atype,int alertCode,String title,String message) {
		return manager.alerts.creator.create(this, atype, alertCode, title, message,"");
	}
	public SAPRFCConnector rfc() {
		return rfc;
	}
	public boolean rfcConnected() {
		return rfcController().connected();
	}
	public SAPRFCController rfcController() {
		return rfcController;
	}
	public SAPWSCController controller() {
		return sapController;
	}
	public WPTable wpTable() {
		return rfcController.wpTable();
	}
	@Override
	public String description() {
		// For example, code PRD, nr 00 and name app1 give "PRD [00]app1", with no space before the
		// name.
		return sCode()+" ["+nr+"]"+name;
	}
}
