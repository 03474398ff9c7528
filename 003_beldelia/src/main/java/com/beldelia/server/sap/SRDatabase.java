/*
 * Holds the settings and live state of one monitored database on a host: its connection,
 * credentials, size and log usage figures, components, license and its ping and connection flags.
 * The constructor only stores the manager, host and port and creates an unconnected DBGeneric.
 * init() uses id, type, name and the credentials, so it must run after they are set. It then
 * registers the TCP port check, connects, creates the monitor and starts the SRDatabaseController
 * thread that checks the login connection. ping() runs the port check, recording availability type
 * 6 and raising alerts from setting 27. The controller also calls createAlert. Database writes are
 * queued through manager.database.
 */
package com.beldelia.server.sap;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.interfaces.AlertSource;
import com.beldelia.common.utils.CallResult;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.database.DBMonitor;
import com.beldelia.server.database.SRDatabaseLicense;
import com.beldelia.server.database.SRMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.SRPinger;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.Item;
import com.beldelia.server.statics.Timeouts;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class SRDatabase extends Item implements AlertSource, MetricCollector
{
	public volatile String environment = "UNK";
	private CheckDefinition portCheck;
	private CheckRun portRun;
	public volatile String alias;
	public volatile String type; // database type code, "hdb" for HANA
	public volatile String typeName;
	public volatile String nr;
	public volatile int port;
	/**
	 * Never null: the setters turn null into "", and isCredentialsSet requires both values to be
	 * non-blank.
	 */
	private volatile String user = "";
	private volatile String password = "";
	public volatile int SID = 0;

	private Manager manager;

	public volatile boolean ping = false;
	public volatile boolean connected = false;
	public volatile String pingStatus = "";
	
	/**
	 * lastActivity is set by each successful ping.
	 */
	public long lastActivity, created;
	
	private Host host;
	
	private SRDatabaseController controller;
	
	public DBGeneric connector;
	public DBMonitor monitor;
	
	/**
	 * Byte-style counters that dataPercentage and logPercentage divide; a size of 0 yields 0
	 * percent.
	 */
	public volatile long size = 0, used = 0, logSize = 0, logUsed = 0, dataFileSize = 0, logFileSize = 0, traceSize = 0, traceFileSize = 0, traceUsed = 0;
	public SRMemory memory = new SRMemory(); 
	
	/**
	 * Keyed by component name; addComponent replaces an entry with the same name and returns the
	 * previous one.
	 */
	private ConcurrentHashMap<String,SRDatabaseComponent> components = new ConcurrentHashMap<>();
	
	private SRDatabaseLicense license = new SRDatabaseLicense()
	{
		
	};
	
	public volatile int activeAlerts = 0;
	public volatile byte maxAlertType = 0;
	/**
	 * Time of the first failed ping in the current streak, 0 after a successful ping; it measures
	 * the outage duration for setting 27.
	 */
	private long timeLastPingError = 0;
	
	public volatile int gid = 0;
	private SRPinger pinger;
	
	public SRDatabase(Manager manager, Host host, int port)
	{
		super((byte) 4);
		this.manager = manager;
		this.host = host;
		this.port = port;
		this.connector = new DBGeneric("Connector");
		
	}

	public void init()
	{
		// The check only exists after init, so checks() returns an empty list before init is
		// called.
		this.portCheck = new CheckDefinition("database", id, "database.port", "Database TCP port", "Availability", () -> Periods.DB_PORT_CHECK.time);
		manager.checklist.register(portCheck);
		this.pinger = new SRPinger(Timeouts.DATABASE_PORT_CHECK);
		initConnector();
		monitor = DBMonitor.create(this);
		controller = new SRDatabaseController(this, manager);
		controller.start();
	}	
	
	@Override
	public Collection<CheckDefinition> checks()
	{
		return portCheck == null ? Collections.emptyList() : Collections.singletonList(portCheck);
	}
	
	public String connectionStatus() {return connector.connectionError;}
	
	public void setConnectionStatus(String v)
	{
		connector.connectionError = v;
	}
	
	public void setAuthError(boolean v)
	{
		connector.authError = v;
	}
	
	/**
	 * When a previous auth error is recorded, it does not try to connect and returns an error.
	 * Otherwise it connects and queues a write of the auth flag and connection status for this
	 * database.
	 */
	public CallResult initConnector()
	{
		connector.init(type, host.name, port, name, getUser(), getPassword());
		connector.connectionName = "Connector";
		if (connector.authError) 
		{
			connector.log("Previous auth error");
			return CallResult.error("Previous auth error");
		}
		CallResult cr = connector.connect();
		
		manager.database.queue(new SRQuery("update databases set autherror=?,connectionstatus=? where id=?",connector.authError?1:0,connector.connectionError,id));
		
		return cr;
	}
	
	public boolean authError() {return connector.authError;}
	
	/**
	 * Pushes the current user, password and port into the connector and reconnects without the
	 * auth-error gate used in initConnector.
	 */
	public CallResult credentialsChanged()
	{
		connector.updateInfo(this.user, this.password, this.port);
		return connector.connect();
	}
	
	public long hostID()
	{
		return host.id;
	}
	
	public String hostName() 
	{
		return host.name;
	}
	
	public Host host()
	{
		return host;
	}
		
	/**
	 * Synchronized so that concurrent callers share one portRun; the run is opened lazily and
	 * reused when an earlier call returned early.
	 */
	public synchronized void ping()
	{
		if (portRun == null) portRun = manager.checklist.checkStarted(portCheck);
		try 
		{
			byte response = pinger.ping(host.name, port);
			// A response of 0 returns without measuring or closing, so the open portRun carries
			// over to the next call.
			if (response == 0) return;
			// Only 1 counts as reachable; any other non-zero response is treated as unreachable.
			portRun.measure(new CheckMeasurement("database_port_ok", "", response == 1 ? 1.0 : 0.0, "", "", true));
			long time = System.currentTimeMillis();
			if (response == 1) 
			{
				ping = true;
				lastActivity = time;
				timeLastPingError = 0;
				manager.availability.add(time,(byte) 6,id,ping,0);
				portRun.success("Connected to database TCP port " + port + ".");
			}
			else 
			{
				ping = false; 
				pingStatus = pinger.status;
				// Example: a first failure at t=5000 stores 5000; a failure at t=125000 passes
				// 120000 ms to setting 27, which can raise the alert level. A level of 0 records
				// only an availability entry.
				if (timeLastPingError < 1) timeLastPingError = time;
				byte t = AlertSettings.get(this, 27).getType(time - timeLastPingError);
				if (t > 0) createAlert(t, "Port is not reachable [{" + port + "}]", (byte) 6, 27);
				else manager.availability.add(time,(byte) 6,id,ping,0);
				portRun.failure("Database TCP port " + port + " is not reachable. " + pinger.status);
			}
			portRun.close();
			portRun = null;
		}
		catch (Exception e)
		{
			// The run is marked failed and cleared so that the next ping opens a fresh one, and
			// the exception goes back to the caller.
			portRun.failure("Cannot check the database TCP port: " + e.getMessage());
			portRun = null;
			throw e;
		}
	}
	

	public void checkAlerts()
	{
	}

	public DBGeneric getConnector() {return connector;}
	
	public void dispose() throws Exception
	{
		if (controller != null)	controller.dispose();
	}

	public boolean isHana() {return type.equals("hdb");}
	
	public void setUser(String v) {this.user = v == null? "" : v;}
	public String getUser() {return this.user;}
	public void setPassword(String v) {this.password = v == null ? "" : v;}
	public String getPassword() {return this.password;}
	public boolean isCredentialsSet() {return !this.user.isBlank() && !this.password.isBlank();}
	/**
	 * Persists the port through the queued update; the controller hands database.port to the
	 * connector on its next connection check.
	 */
	public void setPort(int v) 
	{
		this.port = v;
		
		SRQuery q = new SRQuery("update databases set port=? where id=?", this.port, id);
		manager.database.queue(q);
	}
	
	public boolean healthy() {return ping && connected;}
	public boolean reachable() {return ping;}
	public boolean connected() {return connected;}
	
	public SRDatabaseComponent getComponent(String name) {return components.get(name);}
	public SRDatabaseComponent addComponent(SRDatabaseComponent comp) {return components.put(comp.name, comp);}
	public ConcurrentHashMap<String, SRDatabaseComponent> getComponents() {return components;}

	/**
	 * The title carries the database name, and the details add the message plus name, system code
	 * and host. The alert is returned so that callers can add fields, as the controller does with
	 * the exception text.
	 */
	public SRAlert createAlert(byte level, String m, byte typeID, int monitorId)
	{
		SRAlert alert=manager.alerts.creator.create(this, level, monitorId, "Problem on database [{"+name+"}].","","");
		alert.availabilityType=typeID;
		alert.details=m+" ["+this.name+","+alert.scode+","+host.name+"].";
		manager.alerts.queue(alert);
		return alert;
	}

	

	/**
	 * Resolves the system code and name through SID via the manager's system registry.
	 */
	public String sCode() {return manager.systems.code(SID);}
	public String systemName() {return manager.systems.name(SID);}


	public Manager getManager() {return manager;}

	public SRDatabaseLicense license() {return license;}
	public void setLicense(SRDatabaseLicense l) {license = l;}
	/**
	 * Example: used=30 and size=120 give (30/120)*100 = 25; the cast to int truncates any
	 * fraction.
	 */
	public int dataPercentage() {if (size<1) return 0; return (int)(((double)used/size)*100.0);}
	public int logPercentage() {if (logSize<1) return 0; return (int)(((double)logUsed/logSize)*100.0);}


	public void stopMonitoring() 
	{
		if (controller != null) controller.stopMonitoring();
	}

	@Override
	public String description() 
	{
		return "[" + sCode() + "] " + name + " (" + alias + ")";
	}

	
}
