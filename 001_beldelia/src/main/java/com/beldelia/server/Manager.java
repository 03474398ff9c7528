package com.beldelia.server;

import com.beldelia.common.SRVersion;
import com.beldelia.common.app.MultiInstanceChecker;
import com.beldelia.common.app.SRApp;
import com.beldelia.common.database.Database;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.ports.KnownPorts;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.api.remote.RemoteConnector;
import com.beldelia.server.database.DatabaseColumnUpdater;
import com.beldelia.server.database.DatabaseTableUpdater;
import com.beldelia.server.database.JobTableUpdater;
import com.beldelia.server.database.SRAvailabity;
import com.beldelia.server.database.StatsTableUpdater;
import com.beldelia.server.host.AppHost;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Hosts;
import com.beldelia.server.host.OSLifeCycleChecker;
import com.beldelia.server.host.ProbeListener;
import com.beldelia.server.license.SRLicense;
import com.beldelia.server.logs.AlertNotifier;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.logs.AlertTargetSettings;
import com.beldelia.server.logs.Alerts;
import com.beldelia.server.logs.Mails;
import com.beldelia.server.logs.SAPLogReader;
import com.beldelia.server.sap.Instances;
import com.beldelia.server.sap.SRDatabases;
import com.beldelia.server.system.SAPSystems;
import com.beldelia.server.system.SRGroups;
import com.beldelia.server.topology.Inventory;
import com.beldelia.server.topology.Topology;
import com.beldelia.server.updater.SRFileUpdater;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.slf4j.LoggerFactory;
import org.slf4j.simple.SimpleLogger;

/**
 * Server application object. The constructor only parses arguments, init passes control to
 * MultiInstanceChecker, start builds databases and components, and tick drives periodic work.
 */
public class Manager extends SRApp
{
	public int httpServerPort=8100;
	public int probePort=8300;
	public int fileServerPort=8400;	

	private RemoteConnector remoteConnector=null;
	private String remoteHost="monitor.vendor.example";
	
	public Hosts hosts;
	public SAPSystems systems;
	public SRGroups groups;
	public Instances instances;
	public Alerts alerts;	
	public Mails mails;	
	public SRDatabases databases;
	public ItemSettings itemSettings;
	private ProbeListener probeListener;	
	public Topology topology;
	public Database database;	
	public Database dbStats;
	public Database definitions;
	public Database dbJobs;
		
	public SRAvailabity availability; 
	
	/**
	 * Single instance for serviceStart/serviceStop. The standalone main keeps its own local
	 * instance, so serviceStop never reaches that one.
	 */
	private static SRApp app;
	private SAPLogReader logReader;
	
	private SRFileUpdater probeDownloader;
	
	public volatile String latestServerVersion="";
	public volatile String latestProbeVersion="";
	
	private Inventory inventory;	
	
	public Company  company = new Company();
	
	private AlertNotifier alertNotifier;
	private Time timerLicense = new Time();
	
	AppHost appHost;	
	
	
	public Manager(String[]args)
	{
		name="BeldeLia";
		version=SRVersion.version;		
		
		Thread.currentThread().setName("BeldeLia-Main");
		 
		LoggerFactory.getLogger(SimpleLogger.class);
			
		System.out.println(name+" Server "+version+ " is starting...");
		
		timerLicense.elapsed(0);
		
		parseArguments(args);
	}
	
	
	public static void serviceStart(String[]args)
	{
		Debugger.log("Start Service:"+Arrays.toString(args));
		
		try
		{
			// stop() ends in System.exit(0), so a serviceStart while an instance is running
			// terminates the JVM before the new Manager is built.
			if (app!=null)app.stop();
			
			app = new Manager(args);
			app.init();
		} 
		catch (Exception e) 
		{
			Debugger.error("Service starting Error: "+e.getMessage());
		}
	}
	public static void serviceStop(String[]args)
	{
		Debugger.log("Stop Service:"+Arrays.toString(args));
		
		if (app!=null)
		{
			app.stop();
			app=null;
		}
	}
	
	@Override
	public void init() 
	{
		// start() is not called here. Startup continues only through MultiInstanceChecker.
		new MultiInstanceChecker(this);
	}
	
	@Override
	public void stop() 
	{
		// Databases are closed before listeners and hosts. Each close is guarded because
		// createDatabases may have stopped partway.
		if (database!=null)database.close();
		if (dbStats!=null)dbStats.close();
		if (dbJobs!=null)dbJobs.close();
		if (definitions!=null)definitions.close();
		if (availability!=null)availability.close();

		// The three disposals share one try. An exception from the first one (including a null
		// probeListener when start returned early) skips the rest silently.
		try {
			probeListener.dispose();
			hosts.dispose();
			if (remoteConnector!=null)remoteConnector.dispose();
		}
		catch (Exception e) {}
		
		Debugger.dispose();
		
		// Terminates the JVM, so serviceStop never reaches its app=null.
		System.exit(0);
	}
	
	@Override
	public void start() 
	{
		KnownPorts.init();
		
		Debugger.init(this);
		
		// On a database error start returns here and no component is created. status() then keeps
		// reporting "Starting..." because alerts stays null.
		CallResult result = createDatabases();
		if (result.error)
		{
			Debugger.error(result.message);
			return;
		}
		
		appHost = new AppHost(this);
		OSLifeCycleChecker.init();
				
		Settings.init(this);
		SRLicense.init(this);
		AlertSettings.init(this);
		AlertTargetSettings.init(this);
		
		itemSettings = new ItemSettings(this);
		mails = new Mails(this);
		
		alertNotifier = new AlertNotifier(this);
		
		// All components are constructed first and initialised afterwards in this order. Keep that
		// sequence when adding one.
		groups = new SRGroups(this);
		hosts = new Hosts(this);					
		systems = new SAPSystems(this);
		instances = new Instances(this);		
		databases = new SRDatabases(this); 
		alerts = new Alerts(this);
		topology = new Topology(this);
		inventory = new Inventory(this);
		
		hosts.init();
		systems.init();	
		instances.init();			
		groups.update();			
		databases.start();
		topology.update();		
		topology.readFromDB();
		alerts.init();
		
		alertNotifier.start();

		Debugger.print(Translate.t("Starting server..."+SRVersion.version));
		
		//--- listens for probe: accepts tcp data
		probeListener = new ProbeListener(this,probePort);
		
		if (Debugger.debug)new JSXCreator();

		if (Debugger.debug)
			Data.smsURL="http://monitor.vendor.example/smsdummy.php";
		
		logReader = new SAPLogReader(this);
		logReader.start();
		
		//-- start the file updater
		probeDownloader = new SRFileUpdater();
		
		// The default handler applies to every thread without its own handler, whenever it
		// started, and only prints the error.
		setUncaughtExceptionHandler();
		
		new JettyHttpServer(this);
		new Ticker(this);						
	}
	
	
	public SRFileUpdater probeDownloader()
	{
		return probeDownloader;
	}
	
	@Override
	public String status() 
	{
		if (alerts==null)return "Starting...";
		
		return "Alerts:"+alerts.activeAlerts();
	}
	

	@Override
	public void tick() 
	{		
		database.tick();
		dbStats.tick();
		dbJobs.tick();
		definitions.tick();
		
		availability.tick();
		
		groups.tick();
		appHost.tick(false);
		
		//-- periodic license check, in case it became invalid (expired)
		if (timerLicense.elapsed(60*5*60000)) //-- every 5 hours
		{
			// The interval is 60*5*60000 = 18,000,000 ms, which is 5 hours.
			SRLicense.check(this);	
		}
	}
	
	/**
	 * Sqlite databases:
	 *   monitor.db : monitor host and alerts
	 *   stats.db   : statistics
	 *   
	 *   jobs.db    : jobs table
	 */
	private CallResult createDatabases()
	{		
		// Order is monitor, stats, jobs, definitions, availability. Each schema updater runs right
		// after its connect. The first failure is returned, and databases already opened stay in
		// their fields for stop() to close.
		database = new DatabaseSQLite("data/monitor.db");
		CallResult r = database.connect();
		if (r.error)
			return r;		

		DatabaseTableUpdater tableUpdater = new DatabaseTableUpdater(database);
		if (!tableUpdater.update())
			return CallResult.error("Database:monitor tables cannot be updated");
		
		DatabaseColumnUpdater columnUpdater = new DatabaseColumnUpdater(database);
		if (!columnUpdater.update())
			return CallResult.error("Database:monitor columns cannot be updated");
		
		dbStats = new DatabaseSQLite("data/stats.db");
		r = dbStats.connect();
		if (r.error)
			return r;

		StatsTableUpdater statTableUpdater = new StatsTableUpdater(dbStats);
		if (!statTableUpdater.update())
			return CallResult.error("Database:stats tables cannot be updated");
		
		dbJobs = new DatabaseSQLite("data/jobs.db");
		r = dbJobs.connect();
		if (r.error)
			return r;
		
		JobTableUpdater jobTableUpdater = new JobTableUpdater(dbJobs);
		if (!jobTableUpdater.update())
			return CallResult.error("Database:job tables cannot be updated");

		// This database is opened as it is, with no table or column updater.
		definitions = new DatabaseSQLite("misc/definitions.dfb");
		r = definitions.connect();
		if (r.error)
			return r;

		availability = new SRAvailabity();
		
		r = availability.create();
		if (r.error)
			return r;

		
		return CallResult.success();
	}
	
	/**
	 * Parse arguments 
	 *   debug:true|false  -  debug mode
	 */
	private void parseArguments(String[] args) 
	{
		// Arguments take the form tag:value and are split at every colon, so only the first part
		// after the tag counts. "debug:true" enables debug; "debug", "debug:yes" or "debug:True"
		// disable it. Unknown tags are printed and ignored.
		if (args.length < 1)
			return;
		
		System.out.println("Arguments;");
		for(String arg : args)
		{
			String[] tags = arg.split(":");
			String tag = tags[0];
			String value = "";
			
			System.out.println(arg);
			
			if (tags.length>1)value=tags[1];
			
			switch (tag) 
			{
				case "debug":
					// Both flags are set together. Other code reads Data.debug, for example
					// ServerAPIHandlerJetty.
					Debugger.debug = Data.debug = value.equals("true");
				break;
			}
		}
	}
	
	/**
	 * -- Handle global exceptions
	 */
	private void setUncaughtExceptionHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
        {
            @Override
            public void uncaughtException(Thread t, Throwable e) 
            {
                System.err.println("Unhandled Exception:"+e.getMessage()+" Thread:"+t.toString());
                
                System.err.println(Utils.stackTraceToString(e));
            }
        });	
	}
	
	/**
	 * -- server information json
	 */
	public synchronized String info()
	{		
		// Refreshes host CPU data before it is read below. The method is synchronized, so
		// concurrent info calls do not interleave these refreshes.
		appHost.tick(true);
		
		SRJson json = new SRJson();
		boolean connected = remoteConnector != null && remoteConnector.isConnected();
		

		CPUMemory cpu = appHost.cpu();
		
		ZonedDateTime time = ZonedDateTime.now();
		// "hh" is the 12-hour clock with no AM/PM field, so 15:04:05 prints as 03:04:05.
		String timeText = DateTimeFormatter.ofPattern("yyyy.MM.dd-hh:mm:ss").format(time);
		
		json.add("name", name);
		json.add("version", version);
		
		json.add("latestserverversion", latestServerVersion);
		json.add("latestprobeversion", latestProbeVersion);
		
		json.add("webport", httpServerPort);
		json.add("probeport", probePort);
		json.add("remoteconnected", connected);
		
		json.add("activeprobes", hosts.activeConnections());
		json.add("timestampms", System.currentTimeMillis());
		json.add("time", timeText);
		
		json.add("license.valid", SRLicense.valid());
		json.add("license.expiration", SRLicense.expiration());
		json.add("license.remaining", SRLicense.remaining());
		json.add("license.demo", SRLicense.demo);
		json.add("license.error", SRLicense.error);

		// default cpu warning levels (Data class variables)
		json.add("cpu.percentage", cpu.cpuLoad);
		json.add("cpu.warning", Data.AS_CPU5Min.warning);
		json.add("cpu.critical", Data.AS_CPU5Min.critical);
		json.add("cpu.fatal", Data.AS_CPU5Min.fatal);
		
		json.add("cpuone.percentage", cpu.average1Min());
		json.add("cpuone.warning", Data.AS_CPU1Min.warning);
		json.add("cpuone.critical", Data.AS_CPU1Min.critical);
		json.add("cpuone.fatal", Data.AS_CPU1Min.fatal);

		json.add("cpuH.percentage", cpu.average1Hour());
		json.add("cpuH.warning", Data.AS_CPUHour1.warning);
		json.add("cpuH.critical", Data.AS_CPUHour1.critical);
		json.add("cpuH.fatal", Data.AS_CPUHour1.fatal);

		return json.toString();
	}
	

	public void createRemoteConnector(String token)
	{
		// The old connector is disposed before replacement, so at most one remote connection is
		// held.
		if (remoteConnector!=null)remoteConnector.dispose();
		remoteConnector = new RemoteConnector(this,remoteHost,token);
	}
	
	public boolean isRemoteConnected()
	{
		if (remoteConnector==null)
			return false;
		
		return remoteConnector.isConnected();
	}
	
	public RemoteConnector remoteConnector()
	{
		return remoteConnector;
	}
	
	public Inventory inventory()
	{
		return inventory;
	}
	
	public AlertNotifier alertNotifier() 
	{
		return alertNotifier;
	}

	// --main; standalone
	public static void main(String[] args) 
	{
		Manager app= new Manager(args);
		app.init();
	}
}
