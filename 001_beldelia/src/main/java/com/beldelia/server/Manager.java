/*
 * Boots and runs the monitoring server. The constructor sets the app identity and reads
 * command-line flags, and init constructs a MultiInstanceChecker with this instance instead of
 * calling start directly. start runs the legacy cleanup, opens and upgrades every SQLite database
 * in createDatabases, and loads settings, license and alert configuration. It then builds the
 * model objects (groups, hosts, systems, instances, databases, alerts, topology, inventory) before
 * initialising them, and finally starts the probe listener, log reader, background services,
 * optional remote connector and HTTP server. tick does the periodic work, info serialises server
 * state, and stop releases everything and ends the JVM.
 */
package com.beldelia.server;

import com.beldelia.common.SRVersion;
import com.beldelia.common.app.MultiInstanceChecker;
import com.beldelia.common.app.SRApp;
import com.beldelia.common.app.OutOfMemoryHandler;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.ports.KnownPorts;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.ai.AIException;
import com.beldelia.server.ai.AIService;
import com.beldelia.server.ai.AISettingsStore;
import com.beldelia.server.api.remote.RemoteConnector;
import com.beldelia.server.checklist.ChecklistService;
import com.beldelia.server.database.DatabaseColumnUpdater;
import com.beldelia.server.database.DatabaseMigration;
import com.beldelia.server.database.DatabaseTableUpdater;
import com.beldelia.server.database.JobTableUpdater;
import com.beldelia.server.database.SAPAuditLogsDatabaseCreator;
import com.beldelia.server.database.SAPDatabaseCreator;
import com.beldelia.server.database.SAPMailErrorsTableUpdater;
import com.beldelia.server.database.SAPRFCLogsDatabaseCreator;
import com.beldelia.server.database.SAPRuntimeErrorsTableUpdater;
import com.beldelia.server.database.SAPTableLockLogDatabaseCreator;
import com.beldelia.server.database.SAPUpdateErrorsTableUpdater;
import com.beldelia.server.database.SAPWorkloadTableUpdater;
import com.beldelia.server.database.SAPWorkprocessesDatabaseCreator;
import com.beldelia.server.database.SRAvailabity;
import com.beldelia.server.database.StatsTableUpdater;
import com.beldelia.server.database.blacklist.BlackList;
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
import com.beldelia.server.logs.SROldLogRemover;
import com.beldelia.server.reporting.ReportingService;
import com.beldelia.server.sap.Instances;
import com.beldelia.server.sap.SRDatabases;
import com.beldelia.server.sap.job.SAPCancelledJobController;
import com.beldelia.server.sap.router.RouterDiscovery;
import com.beldelia.server.statics.TestData;
import com.beldelia.server.system.SAPSystems;
import com.beldelia.server.system.SRGroups;
import com.beldelia.server.topology.Inventory;
import com.beldelia.server.topology.Topology;
import com.beldelia.server.updater.SRFileUpdater;

import java.io.File;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.slf4j.LoggerFactory;
import org.slf4j.simple.SimpleLogger;

/**
 * Uses the name, version and startTime fields inherited from SRApp; the service entry points keep
 * at most one instance in the static app field.
 */
public class Manager extends SRApp
{
	/**
	 * Integer.getInteger falls back to 8100 when the system property is absent or not a valid
	 * integer; the probe port below works the same way with 8300.
	 */
	public int httpServerPort=Integer.getInteger("beldelia.httpPort",8100);
	public int probePort=Integer.getInteger("beldelia.probePort",8300);
	/**
	 * Unlike the two ports above, this one cannot be overridden by a system property.
	 */
	public int fileServerPort=8400;	

	/**
	 * Stays null until start finds a non-empty apiKey setting or createRemoteConnector is called;
	 * every reader checks for null first.
	 */
	private RemoteConnector remoteConnector=null;
	/**
	 * Read once at construction and passed to every RemoteConnector that createRemoteConnector
	 * builds.
	 */
	private String remoteHost=System.getProperty("beldelia.remoteHost","monitor.vendor.example");
	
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
	/**
	 * Opened from data/monitor.db; SRServlet and ServerAPIHandlerJetty hand this same connection
	 * to every request through RequestContainer.db.
	 */
	public DatabaseSQLite database;	
	public DatabaseSQLite dbStats;
	/**
	 * Opened from misc/definitions.dfb; unlike the others, no schema updater runs on it, and
	 * createDatabases does not create the misc directory.
	 */
	public DatabaseSQLite definitions;
	public DatabaseSQLite dbJobs;

	// SAP data, one database each
	public DatabaseSQLite dbSAP;
	public DatabaseSQLite dbSAPTableLocks;
	public DatabaseSQLite dbSAPAudit;
	public DatabaseSQLite dbRFCLog;
	public DatabaseSQLite dbSAPMailErrors;
	public DatabaseSQLite dbSAPRuntimeErrors;
	public DatabaseSQLite dbSAPUpdateErrors;
	public DatabaseSQLite dbSAPWorkload;
	public DatabaseSQLite dbSAPWP;

	// Host's constructor registers its checks here, so it exists before the hosts.
	public final ChecklistService checklist = new ChecklistService();
	public final RouterDiscovery routerDiscovery = new RouterDiscovery();
	/** Null when the reporting database cannot be opened. */
	public ReportingService reporting;
	/** Null when the AI settings cannot be read. */
	public AIService ai;
		
	/**
	 * Created at the end of createDatabases; tick uses it without a null check, so ticking
	 * requires start to have got past database setup.
	 */
	public SRAvailabity availability; 
	
	/**
	 * Set only by serviceStart; main keeps its own local instance, so serviceStop cannot reach a
	 * standalone run.
	 */
	private static SRApp app;
	private SAPLogReader logReader;
	
	private SRFileUpdater probeDownloader;
	private SROldLogRemover oldLogRemover;
	private SAPCancelledJobController cancelledJobs;
	private JettyHttpServer httpServer;
	
	/**
	 * Volatile because other threads write them while info reads them; both stay empty strings
	 * until set.
	 */
	public volatile String latestServerVersion="";
	public volatile String latestProbeVersion="";
	
	private Inventory inventory;	
	
	public Company  company = new Company();
	
	private AlertNotifier alertNotifier;
	/**
	 * Paces the license re-check in tick; the constructor calls elapsed(0) on it before anything
	 * else uses it.
	 */
	private Time timerLicense = new Time();
	
	AppHost appHost;	
	
	
	public Manager(String[]args)
	{
		// Only identity and flags are set here; no database or service exists until start runs.
		name="BeldeLia";
		version=SRVersion.version;		
		startTime=System.currentTimeMillis();
		
		Thread.currentThread().setName("BeldeLia-Main");
		 
		// The call only initialises SLF4J with its simple binding; the returned logger is
		// discarded.
		LoggerFactory.getLogger(SimpleLogger.class);
			
		System.out.println(name+" Server "+version+ " is starting...");
		
		timerLicense.elapsed(0);
		
		// Runs last so the debug flag is already set when init and start run.
		parseArguments(args);
	}
	
	
	/**
	 * Entry point for running as a service: any current instance is stopped before a new one is
	 * built.
	 */
	public static void serviceStart(String[]args)
	{
		Debugger.log("Start Service:"+Arrays.toString(args));
		
		try
		{
			if (app!=null)app.stop();
			
			app = new Manager(args);
			app.init();
		} 
		catch (Exception e) 
		{
			// Construction and init failures are only logged; app then keeps whatever value it was
			// given.
			Debugger.error("Service starting Error: "+e.getMessage());
		}
	}
	/**
	 * Clears the static reference after stopping so a later serviceStart builds a fresh instance.
	 */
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
		// Startup goes through the checker with this instance instead of calling start here.
		new MultiInstanceChecker(this);
	}
	
	/**
	 * Closes resources in reverse dependency order: databases and services first, then network
	 * listeners, then the debugger; System.exit(0) at the end terminates the whole JVM.
	 */
	@Override
	public void stop() 
	{
		// Each field is null-checked because start may have returned after a failed
		// createDatabases, leaving later fields unset.
		if (database!=null)database.close();
		if (dbStats!=null)dbStats.close();
		if (dbJobs!=null)dbJobs.close();
		if (definitions!=null)definitions.close();
		for (DatabaseSQLite db : sapDatabases())
			if (db!=null)db.close();
		if (availability!=null)availability.close();
		if (reporting!=null)reporting.close();
		routerDiscovery.close();
		if (httpServer!=null)httpServer.stop();
		if (oldLogRemover!=null)oldLogRemover.dispose();
		if (cancelledJobs!=null)cancelledJobs.dispose();
		if (probeDownloader!=null)probeDownloader.dispose();

		// probeListener and hosts are not null-checked; the catch swallows any exception here,
		// including the case where start never created them, so Debugger.dispose and the exit
		// always run.
		try {
			probeListener.dispose();
			hosts.dispose();
			if (remoteConnector!=null)remoteConnector.dispose();
		}
		catch (Exception e) {}
		
		Debugger.dispose();
		
		System.exit(0);
	}
	
	/**
	 * Order matters: the debugger must exist before logging, the databases before any settings are
	 * read, settings before license and alerts, and the model objects before the listeners and
	 * HTTP server that serve them.
	 */
	@Override
	public void start() 
	{
		KnownPorts.init();
		
		Debugger.init(this);
		
		// data/sapaudit.db and data/jobs.db are retired names: they are removed before the
		// databases open.
		new UpdateChanges(this).update();
		
		// On failure start returns at once, so every later field stays null; status then keeps
		// reporting "Starting..." and stop relies on its null checks.
		CallResult result = createDatabases();
		if (result.error)
		{
			Debugger.error(result.message);
			return;
		}
		
		appHost = new AppHost(this);
		OSLifeCycleChecker.init();
				
		Settings.init(this);
		// Shortens the periods; after Settings.init, which stores the defaults.
		if (Data.test)TestData.init(this);
		SRLicense.init(this);
		AlertSettings.init(this);
		AlertTargetSettings.init(this);
		// The blacklist reads from the monitor database, which must already be open and upgraded.
		BlackList.init(database);
		
		itemSettings = new ItemSettings(this);
		mails = new Mails(this);
		
		alertNotifier = new AlertNotifier(this);
		
		// AI and reporting failures are logged and leave their field null without aborting
		// startup; tick and the rest of the server test these fields before use.
		try
		{
			ai = new AIService(new AISettingsStore(database, Path.of("data")));
		}
		catch (AIException e)
		{
			Debugger.error("AI settings are unavailable:"+e.getMessage());
		}
		try
		{
			reporting = new ReportingService(this);
		}
		catch (Exception e)
		{
			Debugger.error("Reporting is unavailable:"+Utils.exception(e));
		}
		
		// All model objects are constructed before any init runs, so every one of these fields is
		// non-null by the time the init calls below execute.
		groups = new SRGroups(this);
		hosts = new Hosts(this);					
		systems = new SAPSystems(this);
		instances = new Instances(this);		
		databases = new SRDatabases(this); 
		alerts = new Alerts(this);
		topology = new Topology(this);
		inventory = new Inventory(this);
		
		// Hosts, systems and instances initialise first; groups, databases, topology and alerts
		// follow them in that order.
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
		
		oldLogRemover = new SROldLogRemover(this);
		cancelledJobs = new SAPCancelledJobController(this);
		cancelledJobs.init();
		
		// The remote connector starts only when an API key is stored; an empty setting leaves
		// remoteConnector null.
		String apiKey = Settings.get("apiKey");
		if (!apiKey.isEmpty())createRemoteConnector(apiKey);
		
		// Installed late, so exceptions thrown earlier in start are not routed through this
		// handler.
		setUncaughtExceptionHandler();
		
		// The HTTP server and Ticker come last, once every service they rely on has been created.
		httpServer = new JettyHttpServer(this);
		new Ticker(this);						
	}
	
	
	public SRFileUpdater probeDownloader()
	{
		return probeDownloader;
	}
	
	public AppHost appHost()
	{
		return appHost;
	}
	
	public int httpServerPort()
	{
		return httpServerPort;
	}
	
	/**
	 * Builds a new array on each call from the current fields; entries may be null when
	 * createDatabases stopped part-way, so callers must check each one.
	 */
	private DatabaseSQLite[] sapDatabases()
	{
		return new DatabaseSQLite[] {dbSAP, dbSAPTableLocks, dbSAPAudit, dbRFCLog, dbSAPMailErrors,
				dbSAPRuntimeErrors, dbSAPUpdateErrors, dbSAPWorkload, dbSAPWP};
	}
	
	@Override
	public String status() 
	{
		// alerts is null until start creates it, and stays null when database setup failed.
		if (alerts==null)return "Starting...";
		
		return "Alerts:"+alerts.activeAlerts();
	}
	

	/**
	 * Every call assumes start completed: availability, groups and appHost are used without null
	 * checks.
	 */
	@Override
	public void tick() 
	{		
		availability.tick();
		
		groups.tick();
		appHost.tick(false);
		
		// Reporting expires the checklist runs itself, once a minute.
		if (reporting!=null)reporting.tick();
		else checklist.expireRuns();
		
		//-- periodic license check, in case it became invalid (expired)
		if (timerLicense.elapsed(60*5*60000)) //-- every 5 hours
		{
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
		// mkdirs does nothing when the directory already exists; every path below except
		// definitions lives under data/.
		new File("data").mkdirs();
		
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
		
		dbJobs = new DatabaseSQLite("data/sapjobs.db");
		r = dbJobs.connect();
		if (r.error)
			return r;
		
		JobTableUpdater jobTableUpdater = new JobTableUpdater(dbJobs);
		if (!jobTableUpdater.update())
			return CallResult.error("Database:job tables cannot be updated");

		// No updater follows, so the file is used with whatever schema it already has.
		definitions = new DatabaseSQLite("misc/definitions.dfb");
		r = definitions.connect();
		if (r.error)
			return r;

		dbSAP = new DatabaseSQLite("data/sap.db");
		r = dbSAP.connect();
		if (r.error)
			return r;
		if (!new SAPDatabaseCreator(dbSAP).update())
			return CallResult.error("Database:sap tables cannot be updated");
		
		dbSAPTableLocks = new DatabaseSQLite("data/saptablelocks.db");
		r = dbSAPTableLocks.connect();
		if (r.error)
			return r;
		if (!new SAPTableLockLogDatabaseCreator(dbSAPTableLocks).update())
			return CallResult.error("Database:saptablelocks tables cannot be updated");
		
		dbSAPAudit = new DatabaseSQLite("data/sapauditlogs.db");
		r = dbSAPAudit.connect();
		if (r.error)
			return r;
		if (!new SAPAuditLogsDatabaseCreator(dbSAPAudit).update())
			return CallResult.error("Database:sapauditlogs tables cannot be updated");
		
		dbRFCLog = new DatabaseSQLite("data/saprfclogs.db");
		r = dbRFCLog.connect();
		if (r.error)
			return r;
		if (!new SAPRFCLogsDatabaseCreator(dbRFCLog).update())
			return CallResult.error("Database:saprfclogs tables cannot be updated");
		
		dbSAPMailErrors = new DatabaseSQLite("data/sapmailerrors.db");
		r = dbSAPMailErrors.connect();
		if (r.error)
			return r;
		if (!new SAPMailErrorsTableUpdater(dbSAPMailErrors).update())
			return CallResult.error("Database:sapmailerrors tables cannot be updated");
		
		dbSAPRuntimeErrors = new DatabaseSQLite("data/sapruntimeerrors.db");
		r = dbSAPRuntimeErrors.connect();
		if (r.error)
			return r;
		if (!new SAPRuntimeErrorsTableUpdater(dbSAPRuntimeErrors).update())
			return CallResult.error("Database:sapruntimeerrors tables cannot be updated");
		
		dbSAPUpdateErrors = new DatabaseSQLite("data/sapupdateerrors.db");
		r = dbSAPUpdateErrors.connect();
		if (r.error)
			return r;
		if (!new SAPUpdateErrorsTableUpdater(dbSAPUpdateErrors).update())
			return CallResult.error("Database:sapupdateerrors tables cannot be updated");
		
		dbSAPWorkload = new DatabaseSQLite("data/sapworkload.db");
		r = dbSAPWorkload.connect();
		if (r.error)
			return r;
		if (!new SAPWorkloadTableUpdater(dbSAPWorkload).update())
			return CallResult.error("Database:sapworkload tables cannot be updated");
		
		dbSAPWP = new DatabaseSQLite("data/sapwp.db");
		r = dbSAPWP.connect();
		if (r.error)
			return r;
		if (!new SAPWorkprocessesDatabaseCreator(dbSAPWP).update())
			return CallResult.error("Database:sapwp tables cannot be updated");

		// Availability creates its own storage; a failure here is returned like a database error.
		availability = new SRAvailabity();
		
		r = availability.create();
		if (r.error)
			return r;

		// Migration runs only after every database and availability store is open, since it
		// receives the whole manager.
		new DatabaseMigration(this).check();
		
		return CallResult.success();
	}
	
	/**
	 * Parse arguments 
	 *   debug:true|false  -  debug mode
	 */
	private void parseArguments(String[] args) 
	{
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
					// Sets the debugger's flag and the shared Data flag together so both read the
					// same value.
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
		// Replaces the JVM-wide default handler; threads with their own handler are not affected.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
        {
            @Override
            public void uncaughtException(Thread t, Throwable e) 
            {
                System.err.println("Unhandled Exception:"+e.getMessage()+" Thread:"+t.toString());
                
                System.err.println(Utils.stackTraceToString(e));
                
                // Only records the OutOfMemoryError in OutOfMemoryHandler.oom; the handler does
                // not end the process.
                if (e instanceof OutOfMemoryError)OutOfMemoryHandler.oom=true;
            }
        });	
	}
	
	/**
	 * -- server information json
	 */
	public synchronized String info()
	{		
		// Refreshes the host measurements before the CPU values are read below.
		appHost.tick(true);
		
		SRJson json = new SRJson();
		// False when no connector exists, as in isRemoteConnected.
		boolean connected = remoteConnector != null && remoteConnector.isConnected();
		

		CPUMemory cpu = appHost.cpu();
		
		ZonedDateTime time = ZonedDateTime.now();
		// "HH" is the 24-hour clock, so 15:04:05 prints as 15:04:05.
		String timeText = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH:mm:ss").format(time);
		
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
		
		// License values are static on SRLicense and reflect the last init or check.
		json.add("license.valid", SRLicense.valid());
		json.add("license.expiration", SRLicense.expiration());
		json.add("license.remaining", SRLicense.remaining());
		json.add("license.demo", SRLicense.demo);
		json.add("license.error", SRLicense.error);

		// cpu warning levels of the server's host: 5 minutes (10), 1 minute (43), 1 hour (31)
		AlertSetting cpu5Min = AlertSettings.get(appHost, 10);
		AlertSetting cpu1Min = AlertSettings.get(appHost, 43);
		AlertSetting cpuHour1 = AlertSettings.get(appHost, 31);
		json.add("cpu.percentage", cpu.cpuLoad);
		json.add("cpu.warning", cpu5Min.warning);
		json.add("cpu.critical", cpu5Min.critical);
		json.add("cpu.fatal", cpu5Min.fatal);
		
		json.add("cpuone.percentage", cpu.average1Min());
		json.add("cpuone.warning", cpu1Min.warning);
		json.add("cpuone.critical", cpu1Min.critical);
		json.add("cpuone.fatal", cpu1Min.fatal);

		json.add("cpuH.percentage", cpu.average1Hour());
		json.add("cpuH.warning", cpuHour1.warning);
		json.add("cpuH.critical", cpuHour1.critical);
		json.add("cpuH.fatal", cpuHour1.fatal);

		return json.toString();
	}
	

	/**
	 * Disposes any existing connector first, so at most one is live; start calls this when an API
	 * key is stored.
	 */
	public void createRemoteConnector(String token)
	{
		if (remoteConnector!=null)remoteConnector.dispose();
		remoteConnector = new RemoteConnector(this,remoteHost,token);
	}
	
	public boolean isRemoteConnected()
	{
		// No connector means not connected, the same rule info applies.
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
