/*
 * Keeps the list of RFC destinations for one SAP instance and checks whether each one can be
 * reached (ping) and logged on to. The list is loaded from the database when the object is built,
 * then refreshed from a remote function whenever the update period has passed. Each `execute` call
 * first refreshes the list when due, then runs one scheduled check from `autoQueue`, then one
 * user-requested check from `queue`. Both queues share `SAPRFCDestination` objects with the
 * `destinations` map, and the flags on those objects decide which checks run and whether an alert
 * is queued.
 */
package com.beldelia.server.sap;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCDestination;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.controller.RFCCaller;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RFCDestinationChecker extends RFCCaller
{
	/**
	 * `timeUpdate` controls when the destination list is refreshed; `timeCheck` controls when a
	 * new round of scheduled checks may start.
	 */
	private Time timeUpdate = new Time();
	private Time timeCheck = new Time();
	public ConcurrentHashMap<String, SAPRFCDestination> destinations = new ConcurrentHashMap<String, SAPRFCDestination>();
	
	
	/**
	 * Holds the requests made through `ping(String)`, `logon(String)` and `startCheckingAll`;
	 * `consume` takes one entry per `execute` call.
	 */
	private ConcurrentLinkedQueue<SAPRFCDestination> queue = new ConcurrentLinkedQueue<SAPRFCDestination>();
	/**
	 * Holds the current round of scheduled checks; it is refilled only after it is empty.
	 */
	private ConcurrentLinkedQueue<SAPRFCDestination> autoQueue = new ConcurrentLinkedQueue<SAPRFCDestination>();
	
	public RFCDestinationChecker(SAPRFCController instance)
	{
		super("RFCDestinationChecker", instance);
		
		this.defineCheck("sap.rfc-destinations", "RFC destination discovery", () -> Periods.SAP_RFC_DESTINATION_CHECKER_UPDATE.time);
		
		// Loading saved destinations first means the first `update` only refreshes their
		// timestamps and keeps their stored flags.
		readFromDB();
	}
	
	
	@Override
	public boolean execute()
	{
		if(timeUpdate.elapsed(Periods.SAP_RFC_DESTINATION_CHECKER_UPDATE))
			this.collectCheck("sap.rfc-destinations", "RFC destination inventory refreshed.", this::update);
		
		// `autoCheck` and `consume` each have their own try block, so an exception in one does not
		// stop the other from running.
		try
		{
			autoCheck();
		}
		catch(Exception e)
		{
			error("AutoCheck - " + Utils.exception(e));
		}
		
		try
		{
			consume();
		}
		catch(Exception e)
		{
			error("Consume - " + Utils.exception(e));
		}
		
		
		return true;
	}
	
	
	private boolean update()
	{
		// `read` has to succeed before parameters or `execute` can be used; each failure is
		// reported through `checkFailure`, and the list is left unchanged.
		SAPRFCFunction function = connector.function(SAPRFCFunctions.SDF_GET_RFC_DEST_AIM_ALL);
		function.read();
		if(function.error)
			return checkFailure(function.errorText);
		function.execute();
		if(function.error)
			return checkFailure(function.errorText);
		
		// `system` is read again here because the hashes and the insert below depend on it.
		system = instance.system();
		long ts = System.currentTimeMillis();
		
		JCoTable table = function.exportTable("EXTRACTOR_DATA");

		if(table == null)
			return checkFailure("RFC did not return EXTRACTOR_DATA.");
		measure("rfc_destinations", "returned destinations", table.getNumRows());
		
		for(int i=0;i<table.getNumRows();i++)
		{
			table.setRow(i);
			String name = table.getString("FIELD1");
			String type = table.getString("FIELD2");
			
			// For example, system id 5, instance id 7, type "3" and name "DEST" give the hash
			// "5_7_3_DEST". A destination that is already known only gets the new timestamp, so
			// its description is not refreshed.
			String hash = system.id + "_" + this.instance.id + "_" + type + "_" + name;
			SAPRFCDestination dest = destinations.get(hash);
			if(dest != null)
			{
				dest.updated = ts;
				continue;
			}
			
			dest = new SAPRFCDestination(type, name);
			dest.hash = hash;
			dest.description = table.getString("FIELD3");
			
			dest.updated = ts;
			
			// Settings are read before the destination is registered, so a destination that was
			// removed and later returns gets back its earlier check and alert flags.
			readSavedSettings(dest);
			
			destinations.put(dest.hash, dest);
			
			registerChecks(dest);
			
			// If the hash already exists, the insert only clears `removed` and sets `updated`; the
			// other stored columns keep their values.
			insert(dest,ts);
		}
		
		
		// Destinations not returned by this run are marked as removed
		for(SAPRFCDestination dest : destinations.values())
		{
			// Every destination whose timestamp was not set to `ts` in this run is dropped,
			// including destinations loaded from the database that the remote function no longer
			// returns. Removing entries from a ConcurrentHashMap while looping over its values is
			// allowed.
			if(dest.updated != ts)
			{
				destinations.remove(dest.hash);
				this.autoQueue.remove(dest);
				this.queue.remove(dest);
				this.removeCheck(checkId(dest, "ping"));
				this.removeCheck(checkId(dest, "logon"));
				// The row gets a non-zero `removed`, so `readFromDB` will skip it after a restart.
				this.manager.database.queue(new SRQuery("update sap_rfc_destinations set removed=? where hash=?",ts,dest.hash));
			}
		}
		
		return true;
	}
	
	public boolean autoCheck()
	{
		if(destinations.isEmpty())
			return false;
		
		// A new round starts only when the previous round is finished and the check period has
		// passed. Destinations with both checks turned off are left out. Each call then checks at
		// most one destination.
		if(this.autoQueue.isEmpty() && timeCheck.elapsed(Periods.SAP_RFC_DESTINATION_CHECKER_CHECK))//Fill only if all checked
		{
			for(SAPRFCDestination dest : destinations.values())
			{
				if(!dest.checkPing && !dest.checkLogon)
					continue;
				
				this.autoQueue.add(dest);
			}
			log("AutoCheck started - Count:" + this.autoQueue.size());
		}
		
		SAPRFCDestination dest = this.autoQueue.poll();
		if(dest == null)
			return false;
		
		if(dest.checkPing)
		{
			// The check is defined again before it is collected, in case the check list was
			// changed since the last round.
			registerChecks(dest);
			this.collectCheck(checkId(dest, "ping"), "RFC destination ping checked: " + dest.name + ".", () -> {
				ping(dest);
				// Passing `true` lets a scheduled check queue an alert, which the user-requested
				// path does not do.
				checkPingAlert(dest, true);
				checkSummary(dest.name + ": " + dest.pingStatus);
				return true;
			});
		}
		if(dest.checkLogon)
		{
			registerChecks(dest);
			this.collectCheck(checkId(dest, "logon"), "RFC destination logon checked: " + dest.name + ".", () -> {
				logon(dest);
				checkLogonAlert(dest, true);
				checkSummary(dest.name + ": " + dest.logonStatus);
				return true;
			});
		}
		
		
		return true;
	}
	
	private boolean consume()
	{
		SAPRFCDestination dest = this.queue.poll();
		if(dest == null)
			return false;
		
		if(dest.immediatePing)
		{
			ping(dest);
			checkPingAlert(dest, false); // Quick user-scheduled check does not create an immediate notification.
			
			// When the ping fails, the logon is not tried. The logon status is set to the ping
			// error, and the logon alert state is worked out from that failure.
			if(!dest.pingSuccess)
			{
				dest.immediateLogon = false;
				dest.logonSuccess = false;
				dest.logonStatus = dest.pingStatus;
				checkLogonAlert(dest, false);
			}
		}
		if(dest.immediateLogon)
		{
			logon(dest);
			checkLogonAlert(dest, false); // Quick user-scheduled check does not create an immediate notification.
		}
		
		// The flags are cleared so that a later poll of the same object only runs checks that were
		// requested again.
		dest.immediatePing = false;
		dest.immediateLogon = false;
		
		return true;
	}
	
	public void startCheckingAll()
	{
		// The queue is cleared first so that no destination is queued twice by earlier requests.
		this.queue.clear();
		
		for(SAPRFCDestination dest : this.destinations.values())
		{
			dest.immediateLogon = true;
			dest.immediatePing = true;
			dest.logonStatus = "Scheduled";
			dest.pingStatus = "Scheduled";
			dest.pingLatency = 0;
			dest.logonLatency = 0;
			this.queue.add(dest);
		}
	}
	
	
	
	//DB - CRUD
	private void readSavedSettings(SAPRFCDestination dest)
	{
		// If there is no row, the flags keep the defaults set by the `SAPRFCDestination`
		// constructor.
		GenericTable data = this.manager.database.getData("select checkping,checklogon,create_alert,is_sap from sap_rfc_destinations where hash=?",dest.hash);
		if(data.next())
		{
			dest.checkPing = data.getBoolean("checkping");
			dest.checkLogon = data.getBoolean("checklogon");
			dest.createAlert = data.getBoolean("create_alert");
			dest.isSAP = data.getBoolean("is_sap");
		}
	}
	private void insert(SAPRFCDestination dest, long created)
	{
		// `created` is written straight into the conflict clause; the other values are passed as
		// parameters.
		String query = "insert into sap_rfc_destinations (hash,sid,scode,iid,hid,inr,sname,type,name,description,created,create_alert,is_sap) values(?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(hash) DO UPDATE set removed=0,updated="+created+";";
		SRQuery q = new SRQuery(query, dest.hash, this.system.id, this.system.getCode(), instance.id, instance.hostID(), instance.nr
				, this.system.name, dest.type, dest.name, dest.description, created, dest.createAlert  ? 1 : 0, dest.isSAP  ? 1 : 0);
		this.system.manager().database.queue(q);
	}

	
	
	/**
	 * These public methods only mark the destination and queue it; the check itself runs later in
	 * `consume`. They return null when the hash is unknown.
	 */
	public synchronized SAPRFCDestination ping(String hash)
	{
		SAPRFCDestination dest = this.destinations.get(hash);
		if(dest == null)
			return null;
		
		dest.pingStatus = "Checking...";
		dest.immediatePing = true;
		this.queue.add(dest);
		
		return dest;
	}
	public synchronized SAPRFCDestination logon(String hash)
	{
		SAPRFCDestination dest = this.destinations.get(hash);
		if(dest == null)
			return null;
		
		dest.logonStatus = "Checking...";
		dest.immediateLogon = true;
		
		this.queue.add(dest);
		
		return dest;
	}
	
	
	
	/**
	 * Types "G" and "H" use the HTTP check function; every other type uses the RFC check. Every
	 * failure path goes through `pingError` with the message. `rfc_ping_ok` records 1 or 0, and
	 * latency is recorded only for a success with a latency that is not negative.
	 */
	private SAPRFCDestination ping(SAPRFCDestination dest)
	{
		try
		{
			dest.pingStatus = "Checking...";
			SAPRFCFunction function = connector.function(("G".equals(dest.type) || "H".equals(dest.type)) ? SAPRFCFunctions.SDF_HTTP_CHECK : SAPRFCFunctions.SDF_RFC_CHECK);
			function.read();
			if(function.error)
			{
				checkFailure(function.errorText);
				return dest.pingError(function.errorText);
			}
			function.param("IV_DESTINATION", dest.name);
			function.param("IV_PING", "X");
			function.param("IV_LATENCY", "X");
			function.execute();
			if(function.error)
			{
				checkFailure(function.errorText);
				return dest.pingError(function.errorText);
			}
			String msg = function.get("EV_PING_MESSAGE");
			int status = function.getInt("EV_PING_STATUS");
			
			long latency = function.getLong("EV_LATENCY_IN_MS");
			measure("rfc_ping_ok", dest.name, status == 1 ? 1.0D : 0.0D);
			if(status == 1 && latency >= 0L)
				measure("rfc_latency_ms", "ping / " + dest.name, latency);
			// Status 1 counts as success; any other status returns the message that came back from
			// the function.
			if(status != 1)
				return dest.pingError(msg);
			
			dest.pingLatency = latency;
			dest.lastPing = System.currentTimeMillis();
			dest.pingSuccess = true;
			dest.pingStatus = "Success";
			return dest;
		}
		catch(Exception e)
		{
			checkFailure(e.getMessage());
			return dest.pingError(Utils.exception(e));
		}
	}
	/**
	 * Works the same way as the ping check, but with the logon parameters and outputs; on success
	 * it sets `lastLogon`.
	 */
	private SAPRFCDestination logon(SAPRFCDestination dest)
	{
		try
		{
			dest.logonStatus = "Checking...";
			SAPRFCFunction function = connector.function(("G".equals(dest.type) || "H".equals(dest.type)) ? SAPRFCFunctions.SDF_HTTP_CHECK : SAPRFCFunctions.SDF_RFC_CHECK);
			function.read();
			if(function.error)
			{
				checkFailure(function.errorText);
				return dest.logonError(function.errorText);
			}
			function.param("IV_DESTINATION", dest.name);
			function.param("IV_LOGON", "X");
			function.param("IV_LATENCY", "X");
			function.execute();
			if(function.error)
			{
				checkFailure(function.errorText);
				return dest.logonError(function.errorText);
			}
			String msg = function.get("EV_LOGON_MESSAGE");
			int status = function.getInt("EV_LOGON_STATUS");
			
			long latency = function.getLong("EV_LATENCY_IN_MS");
			measure("rfc_logon_ok", dest.name, status == 1 ? 1.0D : 0.0D);
			if(status == 1 && latency >= 0L)
				measure("rfc_latency_ms", "logon / " + dest.name, latency);
			if(status != 1)
				return dest.logonError(msg);
			
			dest.logonSuccess = true;
			dest.logonLatency = latency;
			dest.logonStatus = "Success";
			dest.lastLogon = System.currentTimeMillis();
			
			return dest;
		}
		catch(Exception e)
		{
			checkFailure(e.getMessage());
			return dest.logonError(Utils.exception(e));
		}
	}
	
	
	
	/**
	 * The alert level grows with how long the logon has been failing, using alert setting 221. The
	 * first failure sets the start time to now, so the duration is 0; a failure that started ten
	 * minutes ago passes 600000. The level is stored on every failure, but an alert is queued only
	 * when the level is at least 1 and both `createAlert` flags are true. A success resets the
	 * level and the start time.
	 */
	private synchronized void checkLogonAlert(SAPRFCDestination dest, boolean createAlert)
	{
		if(dest.logonSuccess)
		{
			dest.logoAlertType = 0;
			dest.lastLogonErrorTime = 0;
		}
		else
		{
			long now = System.currentTimeMillis();
			AlertSetting setting = AlertSettings.get(system, 221);
			
			if(dest.lastLogonErrorTime < 1)
				dest.lastLogonErrorTime = now;
			
			byte al = setting.getType(now - dest.lastLogonErrorTime);
			dest.logoAlertType = al;
			
			if(al < 1)
				return;
			else if(createAlert && dest.createAlert)//Create Alert
				this.manager.alerts.creator.queue(this.instance, al, 221, setting.name, dest.name, dest.logonStatus);
		}
	}
	/**
	 * Same logic as the logon alert, using alert setting 220 and the ping status.
	 */
	private synchronized void checkPingAlert(SAPRFCDestination dest, boolean createAlert)
	{
		if(dest.pingSuccess)
		{
			dest.pingAlertType = 0;
			dest.lastPingErrorTime = 0;
		}
		else
		{
			long now = System.currentTimeMillis();
			if(dest.lastPingErrorTime < 1)
				dest.lastPingErrorTime = now;
			AlertSetting setting = AlertSettings.get(system, 220);
			
			byte al = setting.getType(now - dest.lastPingErrorTime);
			dest.pingAlertType = al;
			
			if(al < 1)
				return;
			else if(createAlert && dest.createAlert)
				this.manager.alerts.creator.queue(this.instance, al, 220, setting.name, dest.name, dest.pingStatus);
		}
	}
	
	

	//API Calls
	public synchronized CallResult enablePing(String hash, boolean enable)
	{
		// Turning the check off also clears its alert state, so turning it back on starts the
		// error duration from zero. `registerChecks` marks an existing check as unavailable when
		// it is turned off.
		SAPRFCDestination dest = this.destinations.get(hash);
		if(dest == null)
			return CallResult.error("No such destination");
		
		dest.checkPing = enable;
		if(!enable)
		{
			dest.pingAlertType = 0;
			dest.lastPingErrorTime = 0;
		}
		registerChecks(dest);
		
		SRQuery q = new SRQuery("update sap_rfc_destinations set checkping=? where hash=?",enable ? 1 : 0,hash);
		this.manager.database.queue(q);
		
		return CallResult.success();
	}
	public synchronized CallResult enableLogon(String hash, boolean enable)
	{
		SAPRFCDestination dest = this.destinations.get(hash);
		if(dest == null)
			return CallResult.error("No such destination");
		
		dest.checkLogon = enable;
		if(!enable)
		{
			dest.logoAlertType = 0;
			dest.lastLogonErrorTime = 0;
		}
		registerChecks(dest);
		
		SRQuery q = new SRQuery("update sap_rfc_destinations set checklogon=? where hash=?",enable ? 1 : 0,hash);
		this.manager.database.queue(q);
		
		return CallResult.success();
	}
	public synchronized CallResult enableAlerts(String hash, boolean enable)
	{
		SAPRFCDestination dest = this.destinations.get(hash);
		if(dest == null)
			return CallResult.error("No such destination");
		
		// Only the flag in memory and the database row change; the registered checks stay as they
		// are.
		dest.createAlert = enable;
		
		SRQuery q = new SRQuery("update sap_rfc_destinations set create_alert=? where hash=?",enable ? 1 : 0,hash);
		this.manager.database.queue(q);
		
		return CallResult.success();
	}
	public synchronized CallResult setSAP(String hash, boolean sap)
	{
		SAPRFCDestination dest = this.destinations.get(hash);
		if(dest == null)
			return CallResult.error("No such destination");
		
		dest.isSAP = sap;
		
		SRQuery q = new SRQuery("update sap_rfc_destinations set is_sap=? where hash=?",sap ? 1 : 0,hash);
		this.manager.database.queue(q);
		
		return CallResult.success();
	}
	
	
	private void readFromDB()
	{
		// Only rows that are not removed and belong to this system, instance and host are loaded.
		// `lastLogon` and `lastPing` are restored from the stored test times.
		GenericTable data = this.manager.database.getData("select hash,sid,scode,iid,hid,inr,sname,type,name,description,created,pingtest,logontest,pingsuccess,logonsuccess,checkping,checklogon,create_alert,is_sap  from sap_rfc_destinations " + 
				" where removed=0 and sid=? and iid=? and hid=?", this.system.id, this.instance.id, this.instance.hostID());
		SAPRFCDestination dest;
		while(data.next())
		{
			String type = data.getString("type");
			String name = data.getString("name");
			dest = new SAPRFCDestination(type, name);
			
			dest.hash = data.getString("hash");
			dest.description = data.getString("description");
			dest.checkLogon = data.getBoolean("checklogon");
			dest.checkPing = data.getBoolean("checkping");
			dest.createAlert = data.getBoolean("create_alert");
			dest.isSAP = data.getBoolean("is_sap");
			
			dest.lastLogon = data.getLong("logontest");
			dest.lastPing = data.getLong("pingtest");
			
			destinations.put(dest.hash, dest);
			
			registerChecks(dest);
		}
	}
	
	private void log(String text)
	{
		SRFileLogger.logDaily("sap_rfc_destination_checker", system.getCode() + " - " + text);
	}
	private String checkId(SAPRFCDestination dest, String suffix)
	{
		// The id is a name-based UUID built from the hash, so the same destination always gets the
		// same id, and `removeCheck` and `checkUnavailable` can match it.
		return "sap.rfc-destination." + suffix + "." + java.util.UUID.nameUUIDFromBytes(dest.hash.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
	private void registerChecks(SAPRFCDestination dest)
	{
		// A check that is turned on is defined with the check period. A check that is turned off
		// is marked unavailable only if it was defined before.
		if(dest.checkPing)
			defineCheck(checkId(dest, "ping"), "RFC ping: " + dest.name, () -> Periods.SAP_RFC_DESTINATION_CHECKER_CHECK.time);
		else if(this.checks().stream().anyMatch(c -> c.id.equals(checkId(dest, "ping"))))
			this.checkUnavailable(checkId(dest, "ping"), "disabled", "Automatic destination ping is disabled.");
		if(dest.checkLogon)
			defineCheck(checkId(dest, "logon"), "RFC logon: " + dest.name, () -> Periods.SAP_RFC_DESTINATION_CHECKER_CHECK.time);
		else if(this.checks().stream().anyMatch(c -> c.id.equals(checkId(dest, "logon"))))
			this.checkUnavailable(checkId(dest, "logon"), "disabled", "Automatic destination logon is disabled.");
	}
	private String error(String text)
	{
		SRFileLogger.logDaily("sap_rfc_destination_checker", system.getCode() + " - ERROR - " + text);
		// Returns the text it was given, after writing it to the same daily log with an ERROR
		// marker.
		return text;
	}

}
