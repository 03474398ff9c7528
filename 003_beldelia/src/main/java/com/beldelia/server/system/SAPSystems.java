/*
 * Keeps an in-memory registry of SAP systems keyed by id, loaded from the systems and systemhosts
 * tables, and runs as its own thread that polls every ten seconds. Each pass runs the health check
 * over all systems and hosts. It reloads from the database on every hundredth pass or after
 * refresh() was called. On their own timers it raises maintenance and RFC-setup alerts and checks
 * the monthly reports. Other threads read and add systems through the shared concurrent map while
 * the loop runs.
 */
package com.beldelia.server.system;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.Settings;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.report.SAPReportSender;
import com.beldelia.server.sap.report.SAPSystemReport;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPSystems extends Thread
{
	/**
	 * Keyed by system id; because add() uses putIfAbsent, a system object stays in place once
	 * loaded and later reads only add hosts to it.
	 */
	private ConcurrentHashMap<Integer, SAPSystem> systems;
	/**
	 * Starts true so the first loop pass reloads; refresh() sets it, and readFromDB clears it
	 * before querying.
	 */
	private volatile boolean readDB = true;
	/**
	 * Counts ten-second loop passes, so every 100th pass (roughly 1000 seconds plus work time)
	 * forces a reload.
	 */
	private long tick = 0;
	private Manager manager = null;	
	private Time timeCheckReports = new Time();
	/**
	 * Thread start time in milliseconds, set at the top of run(); elapsed() measures warm-up
	 * delays from it.
	 */
	private long started = 0;
	/**
	 * Latched true in healthy() once any system reports an RFC connection; nothing in this class
	 * sets it back to false.
	 */
	private boolean rfcConnected= false;
	/**
	 * Set while a report check runs so the loop does not start another one; checkReports is also
	 * synchronized.
	 */
	private volatile boolean checkingReports=false;
	private volatile boolean exit = false;

	public SAPSystems(Manager manager)
	{
		this.manager = manager;
		super.setName("BeldeLia-SAPSystems");

		systems = new ConcurrentHashMap<Integer, SAPSystem>();
	}

	/**
	 * Loads the systems once on the calling thread before the polling thread starts, so the
	 * registry is filled when init returns unless the query fails.
	 */
	public void init()
	{
		readFromDB();
		this.start();
	}

	@Override
	public void run()
	{
		started = System.currentTimeMillis();
		Time timeCheckMaintenance = new Time();
		Time timeCheckRFC = new Time();

		while (!exit)
		{
			healthy();
			Utils.sleep(10000);
			tick++;

			// For example, reloads happen on ticks 100, 200 and so on; a refresh() between passes
			// is picked up on the next pass, up to ten seconds later.
			if (tick % 100 == 0 || readDB)
				readFromDB();

			// Runs only after an RFC connection has been seen and one hour (3,600,000 ms) has
			// passed since start, when no check is running and the report period timer has
			// elapsed.
			if (rfcConnected && elapsed(1000 * 60 * 60) && !checkingReports && timeCheckReports.elapsed(Periods.CHECK_SAP_SYSTEM_REPORTS))
				this.checkReports();

			if (timeCheckMaintenance.elapsed(Periods.MAINTENANCE))
				checkMaintenance();

			// RFC setup alerts wait ten minutes (600,000 ms) after start so systems have time to
			// connect first.
			if (elapsed(1000 * 60 * 10) && timeCheckRFC.elapsed(Periods.CHECK_SAP_RFC_SETUP))
				checkRFC();
		}
	}

	public void dispose()
	{

	}

	/**
	 * Synchronized so manual and loop calls cannot overlap. It always returns JSON: any exception
	 * becomes a JSON error, and the busy flag is cleared on both paths.
	 */
	synchronized public String checkReports()
	{
		checkingReports=true;

		try
		{
			String result =_checkReports();
			checkingReports=false;
			return result;
		}catch (Exception exception)
		{
			checkingReports=false;
			return JsonUtils.error("SAPSystems.checkReports:"+exception.getMessage());
		}
	}

	/**
	 * First sends the stored PDFs of the previous month that are completed but not yet sent. Then
	 * it starts report creation for each SAP system that has a connected RFC and no completed
	 * report file. The result JSON holds a mails array with the send results and a pdfs array with
	 * one notice per SAP system.
	 */
	private String _checkReports()
	{
		// Blocked on the 1st and 2nd day of the month unless debugging; from the 3rd day on the
		// check proceeds.
		if (LocalDate.now().getDayOfMonth() < 3 && !Debugger.debug)
			return JsonUtils.error("SAP Monthly report can only be created after 2nd day of month.");

		if (Settings.get("sap_report_receivers").isBlank())
			return JsonUtils.error("There is no receiver specified. Please specify report receiver mail addresses");
		
		// Holds the date one month back, so period is the previous month's year-month string,
		// matched as a prefix by the LIKE below.
		SAPTime yesterday = new SAPTime().minusMonth(1);
		String period=yesterday.yearMonth();

		String sql="select id,sid,scode,sname,period,status,sent,filename from sap_reports where period  like '"+period+"%'";

		SRFileLogger.logDaily("sap_report_check","SQL:"+sql);

		GenericTable table =manager.database.getData(sql) ;

		if (table.error)
		{
			String msg="SAPSystem.checkReports - Cannot read from database";
			SRFileLogger.logDaily("sap_report_check","ERROR:"+msg);
			return JsonUtils.error(msg);
		}

		SRJson  json = new SRJson();
		SRJsonNode mails=json.addArray("mails");
		SRJsonNode pdfs=json.addArray("pdfs");

		ArrayList<SAPSystemReport> sendReports= new ArrayList<>();
		// Marks sids that have a completed report whose file exists, sent or not, so the second
		// loop does not create those reports again.
		HashMap<Long,Boolean> createdMap=new HashMap<>();

		while (table.next())
		{
			String status=table.getString("status");
			long sid=table.getLong("sid");
			String scode=table.getString("scode");
			
			long sent=table.getLong("sent");

			SRFileLogger.logDaily("sap_report_check"," SID:"+scode+" Status:"+status);

			// A row counts as created only if its status is completed, its filename is not blank
			// and the file is present in the report directory.
			if (!status.equals("completed"))
				continue;

			String fileName=table.getString("filename");

			if (fileName.isBlank())
				continue;

			if (!Utils.fileExist(Data.SAPReportDir+"/"+fileName))
				continue;

			createdMap.put(sid,true);

			// Reports already sent still count as created but are not mailed again.
			if (sent>0)
				continue;

			SAPSystemReport report= new SAPSystemReport();
			report.id=table.getLong("id");
			report.sid=table.getLong("sid");
			report.period(table.getString("period"));
			report.scode=scode;
			report.sname=table.getString("sname");
			report.fileName(fileName);
			sendReports.add(report);
		}

		SAPReportSender sap_report= new SAPReportSender(manager);

		for (SAPSystemReport report :sendReports)
		{
			// Reports whose sid is no longer in the registry are skipped and get no entry in
			// mails.
			SAPSystem system= get((int)report.sid);

			if (system==null)
				continue;

			CallResult r = sap_report.send(report);

			String message ="SID:"+system.getCode()+" Period:"+report.period();

			// On success the message names the configured receivers; on failure it is replaced by
			// the sender's error message.
			String status="SUCCESS:"+message+" "+Settings.get("sap_report_receivers");

			SRJsonNode node=new SRJsonNode();

			if (r.error)
				status="ERROR:"+message+" "+r.message;

			node.add("message",status);
			node.add("success",!r.error);
			mails.addToArray(node);
			SRFileLogger.logDaily("sap_report_check",message+" MAIL SEND:"+status);
		}
		
		for (SAPSystem system :systems.values())
		{
			// Non-SAP systems get no entry in pdfs.
			if (!system.isSAP())
				continue;

			SRFileLogger.logDaily("sap_report_check","SID:"+system.getCode()+" RFC:"+system.rfcConnected());
			
			if (!system.rfcConnected())
			{
				SRJsonNode notice=  pdfs.addToArray(new SRJsonNode());
				notice.add("message",system.getCode()+" RFC is not connected");
				notice.add("success",false);
				continue;		
			}
			
			if (createdMap.containsKey((long)system.id))
			{
				SRJsonNode notice=  pdfs.addToArray(new SRJsonNode());
				notice.add("message",system.getCode()+" Report already created");
				notice.add("success",true);
				continue;
			}

			// Appends -01 to the year-month period to name the first day of that month.
			String rPeriod=period+"-01";
			// The return value is not checked; the notice below only reports that creation was
			// requested.
			system.report.create(rPeriod,true);

			String status="Creating PDF for "+system.getCode()+" "+rPeriod;
			
			SRJsonNode notice=  pdfs.addToArray(new SRJsonNode());
			notice.add("message",status);
			notice.add("success",true);

			SRFileLogger.logDaily("sap_report_check","SID:"+system.getCode()+" Report creating started");
		}


		return json.toString();
	}

	private boolean elapsed(long millis)
	{
		return System.currentTimeMillis() - millis > started;
	}

	/**
	 * Runs each system's health and probe checks with one shared timestamp. It then removes from
	 * every host's group map each entry whose value is not exactly that timestamp, so an entry
	 * survives a pass only if it was stamped with this now during the system loop.
	 */
	public void healthy()
	{
		long now = System.currentTimeMillis();

		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : systems.entrySet())
		{
			SAPSystem system = (SAPSystem) entry.getValue();

			system.healthy(now);
			system.checkProbes();

			if (!rfcConnected && system.rfcConnected())
				rfcConnected=true;
		}

		// drop host group entries whose timestamp is not the current pass
		for (Map.Entry<Integer, Host> entry : manager.hosts.all().entrySet())
		{
			Host host = entry.getValue();

			@SuppressWarnings("rawtypes")
			Iterator iterator = host.groups.entrySet().iterator();

			while (iterator.hasNext())
			{
				@SuppressWarnings("rawtypes")
				Map.Entry item = (Map.Entry) iterator.next();

				if ((Long) item.getValue() != now)
					iterator.remove();
			}
		}
	}

	/**
	 * Codes can repeat across systems, so a list is returned; the match is case-sensitive, and the
	 * list is empty when nothing matches.
	 */
	public ArrayList<SAPSystem> getByCode(String code)
	{
		ArrayList<SAPSystem> list = new ArrayList<>();

		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : systems.entrySet())
		{
			SAPSystem sapSystem = (SAPSystem) entry.getValue();

			if (sapSystem.getCode().equals(code))
				list.add(sapSystem);
		}

		return list;
	}

	public void refresh()
	{
		readDB = true;
	}

	public SAPSystem get(int id)
	{
		return systems.get(id);
	}

	/**
	 * Returns an empty string for an unknown id; name() does the same.
	 */
	public String code(int id)
	{
		SAPSystem systems = get(id);

		return systems == null ? "" : systems.getCode();
	}

	public String name(Integer id)
	{
		SAPSystem systems = get(id);

		return systems == null ? "" : systems.name;
	}

	/**
	 * An existing entry wins: adding a system whose id is already registered leaves the registered
	 * object in place.
	 */
	public void add(SAPSystem system)
	{
		this.systems.putIfAbsent(system.id, system);
	}

	/**
	 * Disposes the system before dropping it from the map; the group that holds it is not changed
	 * here.
	 */
	public void remove(SAPSystem system)
	{
		system.dispose();
		this.systems.remove(system.id);
	}

	synchronized public void removeHost(int hostID)
	{
		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : systems.entrySet())
		{
			SAPSystem system = (SAPSystem) entry.getValue();
			system.removeHost(hostID);
		}
	}

	/**
	 * Returns the live map rather than a copy, so callers see, and can change, the registry.
	 */
	public ConcurrentHashMap<Integer, SAPSystem> getSystems()
	{
		return systems;
	}

	/**
	 * Builds a map from sid to (host id → Host) out of the non-removed links, skipping host ids
	 * that the host manager does not know. If an exception occurs while reading, it returns the
	 * part built so far.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<Integer, HashMap<Integer, Host>> getHosts()
	{
		String sql = "select id,sid,scode,hostid from systemhosts where removed=0";

		HashMap<Integer, HashMap<Integer, Host>> map = new HashMap<>();

		GenericTable table = manager.database.getData(sql);

		try
		{
			while (table.next())
			{
				int sid = table.getInt("sid");
				int hostid = table.getInt("hostid");

				Host host = manager.hosts.get(hostid);

				if (host == null)
					continue;

				HashMap<Integer, Host> entry = map.get(sid);

				if (entry == null)
				{
					entry = new HashMap<>();
					map.put(sid, entry);
				}

				entry.put(host.id, host);
			}

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return map;
	}

	public ArrayList<SAPSystem> hostSystems(Host host)
	{
		ArrayList<SAPSystem> list = new ArrayList<>();

		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : systems.entrySet())
		{
			SAPSystem system = (SAPSystem) entry.getValue();

			if (system.hostExist(host))
				list.add(system);
		}

		return list;
	}

	/**
	 * Returns the hosts attached to no system; each host is checked against every system, so the
	 * cost grows with hosts times systems.
	 */
	public ArrayList<Host> defaultSystemHosts()
	{
		ArrayList<Host> array = new ArrayList<>();

		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : manager.hosts.all().entrySet())
		{
			Host host = ((Host) entry.getValue());

			boolean found = false;

			for (@SuppressWarnings("rawtypes")
			Map.Entry item : systems.entrySet())
				if (((SAPSystem) item.getValue()).hostExist(host))
					found = true;

			if (!found)
				array.add(host);
		}

		return array;
	}

	public ArrayList<Integer> defaultSystemHostIDs()
	{
		ArrayList<Host> array = defaultSystemHosts();
		ArrayList<Integer> list = new ArrayList<>();

		for (Host host : array)
			list.add(host.id);

		return list;
	}

	/**
	 * Sorted ascending by displayOrder; list.sort is stable, so ties keep the map's iteration
	 * order.
	 */
	public ArrayList<SAPSystem> sorted()
	{
		ArrayList<SAPSystem> list = new ArrayList<>();

		for (@SuppressWarnings("rawtypes")
		Map.Entry entry : systems.entrySet())
			list.add((SAPSystem) entry.getValue());

		list.sort(new Comparator<SAPSystem>()
		{
			public int compare(SAPSystem o1, SAPSystem o2)
			{
				return o1.displayOrder - o2.displayOrder;
			}
		});

		return list;
	}

	/**
	 * For each system in maintenance, computes the minutes since maintenance began and asks alert
	 * setting 201 for an alert type; a type of 1 or more queues an alert.
	 */
	private void checkMaintenance()
	{
		long now = System.currentTimeMillis();

		SRFileLogger.logDaily("maintenance","System Check Started");
		for (Map.Entry<Integer, SAPSystem> entry : systems.entrySet())
		{
			SAPSystem system = entry.getValue();
			AlertSetting alertSetting = AlertSettings.get(system, 201);

			// The value is used as a millisecond timestamp; below 1 means the system is not in
			// maintenance.
			if (system.maintenance < 1)
				continue;

			// Despite its name this holds minutes; for example, maintenance started 5,400,000 ms
			// ago gives 90.
			long differentSec = (now - system.maintenance) / 60000;
			byte type = alertSetting.getType(differentSec);

			SRFileLogger.logDaily("maintenance"," SYSTEM M:"+system.maintenance+" D:"+differentSec+" AT:"+type);

			if (type < 1)
				continue;

			SRAlert srAlert = manager.alerts.creator.create(system, type, 201, alertSetting.name, "Maintenance Mode Active", differentSec + " minutes");
			// The activation key is unique per system: "systemmaintenance_" plus its id.
			srAlert.activate("systemmaintenance_" + system.id);
			manager.alerts.queue(srAlert);

			SRFileLogger.logDaily("maintenance","SYSTEM Alert queued - "+system.name);
		}
	}

	/**
	 * Queues alert 239 for ABAP systems that are not in maintenance and have no RFC setup. getType
	 * is called with a fixed 1, so the setting alone decides whether the alert is enabled.
	 */
	private void checkRFC()
	{
		for (Map.Entry<Integer, SAPSystem> entry : systems.entrySet())
		{
			SAPSystem system = entry.getValue();

			AlertSetting setting = AlertSettings.get(system, 239);
			byte type = setting.getType(1);

			if (type < 1)
				continue;

			if (system.maintenance > 0 || !system.abap())
				continue;

			if (system.rfcSetup())
				continue;

			manager.alerts.creator.queue(system,type,setting.code,setting.name,"","You need to configure RFC connection to monitor this system.");

		}
	}

	/**
	 * Creates systems that are not yet registered from their table rows and links each new one to
	 * its group. It then adds the hosts from systemhosts to every listed system, new or existing.
	 * Registered systems keep their old attributes, and rows no longer in the table are not
	 * dropped from the registry. Returns false if an exception occurs while reading the rows.
	 */
	public boolean readFromDB()
	{
		// Cleared before the query, so a refresh() that arrives during the read triggers another
		// reload on the next pass.
		readDB = false;

		String sql = "select environment,id,type,code,name,icon,created,displayorder,gid,maintenancemode,timediff,(select count(id) from systemhosts sh where sh.sid=s.id) AS hostCount from systems s where removed=0 order by displayorder,id";

		GenericTable table = manager.database.getData(sql);

		if (table.error)
			return Debugger.error(table.errorMessage);

		HashMap<Integer, HashMap<Integer, Host>> map = getHosts();

		try
		{
			while (table.next())
			{
				int id = table.getInt("id");

				SAPSystem system = get(id);

				if (system == null)
				{
					system = new SAPSystem(manager, id, table.getString("code"));
					system.gid = table.getInt("gid");
					system.setIcon(table.getInt("icon"));
					system.name = table.getString("name");
					system.environment=EnvironmentCode.normalize(table.getString("environment"));
					system.displayOrder = table.getInt("displayorder");
					system.maintenance = table.getLong("maintenancemode");
					system.timeDiffSec = table.getLong("timediff");

					// A system is linked to its group only when it is first created; addSystem
					// also sets gid to the group's id.
					SRGroup group = manager.groups.get(system.gid);

					if (group!=null)
						group.addSystem(system);

					add(system);
				}

				HashMap<Integer, Host> entry = map.get(id);

				if (entry == null)
					continue;

				for (Host host : entry.values())
				{
					system.addHost(host);
				}
			}

			return true;

		} catch (Exception e)
		{
			e.printStackTrace();

			return false;
		}
	}
}
