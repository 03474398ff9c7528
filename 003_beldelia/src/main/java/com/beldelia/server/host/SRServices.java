/*
 * Tracks the services reported by one host's probe, and which of them are flagged for alarms or
 * automatic restart. tick reloads the saved flags from the database on its first call and then
 * hourly. It resends the flagged list to the probe whenever a change is pending, and otherwise
 * every minute. sendRequest asks the probe for its current services, and read merges the reply
 * into the list. setAlarm and setAutoRestart change one flag, queue a database insert or update,
 * and mark the list for resending. The pending flag is cleared only after the probe accepts the
 * list.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.SRService;
import com.beldelia.common.host.SRServiceList;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.Time;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SRServices { 
	private SRServiceList list;
	private Host host;
	/**
	 * Starts true so the first tick loads the saved flags before anything else.
	 */
	private volatile boolean dbRead = true;
	private Time timeDB = new Time();
	private Time timeSendList = new Time();
	private volatile boolean sendAlarmList = true;
	
	public SRServices(Host host) {
		this.host = host;
		this.timeSendList.elapsed(0);
		this.list = new SRServiceList();		 
	}
	
	public void tick() {
		// 3600000 ms is one hour and 60000 ms is one minute. A pending change forces an immediate
		// send regardless of the timer.
		if(dbRead || this.timeDB.elapsed(3600000L)) readDB();
		if(sendAlarmList || this.timeSendList.elapsed(60000)) sendAlarmList();
	}
	
	/**
	 * Makes the next tick reload from the database and resend the alarm list.
	 */
	public void reset() {
		dbRead = true;
		sendAlarmList = true;
	}
	
	public ConcurrentHashMap<String,SRService> list() {
		return list.list();
	}
	
	public SRService get(String name) {
		return list.get(name);
	}
	
	public void sendRequest() {
		ProbeHandler handler = host.getProbeIfConnected();
		if(handler==null) return;
		// The listener always returns true, even when read rejects the reply.
		handler.addRequest(new ProbeRequest("services","UnitServices",new ProbeRequestListener() {
			public boolean completed(ProbeRequest request) {
				read(request);		
				return true;
			}
		}));
	}
	
	public boolean read(ProbeRequest request) {
		if(request.error || request.json == null) {
			return Debugger.error(request.errorText + " :" + host.name);
		}
		
		JsonNode services = request.json.get("services");
			
		if(services == null || !services.isArray())
			return Debugger.error("No service information from host probe:" + host.name);
		
		// One timestamp is stamped on every service in this reply, so a service missing from later
		// replies keeps an older updated value.
		long unitID = System.currentTimeMillis();
			
		Iterator<JsonNode> it = services.elements();
		
		// Captured before merging, so it is true only when no services were known before this
		// reply.
		boolean first = list.isEmpty();
		
		while(it.hasNext()) {
			JsonNode current = it.next();
			
			try {
				String name = current.get("nm").asText();
				SRService srvr = list.getOrCreate(name);
				srvr.updated = unitID;
				
				String status = current.get("st").asText();
								
				srvr.processID = current.get("pid").asInt();
				srvr.processName = Jackson.read(current,"pn");
				
				// A service counts as running when its status is either "Running" or "1".
				srvr.running = status.equals("Running") || status.equals("1");
			} catch(Exception err) {
				err.printStackTrace();
				return false;
			}
		}
		
		// The first service list received triggers sending the alarm settings to the probe
		if(first) {
			sendAlarmList = true;
		}
		
		return true;
	}
	
	public CallResult setAlarm(String name,boolean createAlarm) {
		SRService srvr = get(name);
		if(srvr == null) return CallResult.error("No such service");
		
		srvr.createAlarm = createAlarm;
		
		// Checked before addServiceToCheck, because this decides between insert and update. A
		// service not yet in checks gets a new row.
		boolean exists = this.list.checks().containsKey(name);
		this.list.addServiceToCheck(srvr);
		
		SRQuery query=null;
		
		if(exists) {
			// Both flags are written together so the row always matches the in-memory state,
			// whichever flag changed.
			query = new SRQuery("update services set alarm=?, autorestart=? where removed=0 and hostid=? and name=?",srvr.createAlarm ? 1 : 0, srvr.autoStart ? 1 : 0, host.id, srvr.name);
		}
		else {
			query = new SRQuery("insert into services (hostid,name,alarm,autorestart) values(?,?,?,?)",host.id,srvr.name,srvr.createAlarm ? 1 : 0,srvr.autoStart ? 1 : 0);
		}
		
		query.debug =true;
		host.getManager().database.queue(query);
		
		sendAlarmList=true;
		
		return CallResult.success();
	}
	
	/**
	 * Same flow as setAlarm, changing the restart flag instead.
	 */
	public CallResult setAutoRestart(String name,boolean autoStart) {
		SRService srvr = get(name);
		if(srvr == null) return CallResult.error("No such service");
		
		srvr.autoStart = autoStart; 
		
		boolean exists = this.list.checks().containsKey(name);
		this.list.addServiceToCheck(srvr);
				
		SRQuery query=null;
		
		if(exists) {
			query = new SRQuery("update services set alarm=?, autorestart=? where removed=0 and hostid=? and name=?",srvr.createAlarm ? 1 : 0, srvr.autoStart ? 1 : 0, host.id, srvr.name);
		}
		else {
			query = new SRQuery("insert into services (hostid,name,alarm,autorestart) values(?,?,?,?)",host.id,srvr.name,srvr.createAlarm ? 1 : 0,srvr.autoStart ? 1 : 0);
		}
		
		query.debug =true;
		host.getManager().database.queue(query);
		
		sendAlarmList = true;
		
		return CallResult.success();
	}
	
	private CallResult sendAlarmList() {
		ProbeHandler handler = host.getProbeIfConnected();
		// With no probe connected, the pending flag stays set, so the send is retried on the next
		// tick.
		if(handler==null) return CallResult.error(host.name + " SRServices.sendAlarmList:Probe is not connected");
		
		SRJson json = new SRJson();
		SRJsonNode array = json.addArray("services");
		json.add("op", "setalarm");
		
		for (Map.Entry<String,SRService> entry : list.checks().entrySet()) {
			SRService srvr = entry.getValue();
			
			SRJsonNode srvrJson = new SRJsonNode();
			srvrJson.add("nm", srvr.name);
			srvrJson.add("as", srvr.autoStart ? 1 : 0);
			srvrJson.add("ca", srvr.createAlarm ? 1 : 0);
			array.addToArray(srvrJson);
		}
		
		// The command is "services|" followed by the JSON, which has op "setalarm" and one
		// nm/as/ca entry per flagged service.
		ProbeRequest request = new ProbeRequest("services|" + json.toString(), "SRServicesSetAlarm", new ProbeRequestListener() {
			public boolean completed(ProbeRequest request) {
				
				if(request.error) {
					Debugger.error(host.name + " Cannot send alarm list:" + request.errorText);
					return false;
				}
				
				// Cleared only on success. A failed send leaves the flag set, so the next tick
				// retries.
				sendAlarmList = false;
				
				return true;
			}
		});
		
		handler.addRequest(request);
		
		return CallResult.success();
	}
	
	private void readDB() {
		GenericTable table = host.getManager().database.getData("select id,name,user,alarm,autorestart from services where removed=0 and hostid=? ",host.id);
		// A read error is only logged. dbRead is still cleared below, so no retry is forced on the
		// next tick.
		if(table.error) Debugger.error("Cannot read <services> table from database");
			
		while(table.next()) {
			String name = table.getString("name");
			boolean autoStart = table.getBoolean("autorestart");
			boolean create = table.getBoolean("alarm");
			
			// Each row becomes a new service object carrying only the saved flags, not probe
			// status.
			SRService srvr = new SRService(name);
			srvr.autoStart = autoStart;
			srvr.createAlarm = create;
				
			this.list.addServiceToCheck(srvr);
		}
		
		dbRead = false;
	}
	
	/**
	 * Reports every known service with its status and flags. st is 1 when running and 0 otherwise.
	 */
	public String json() {
		SRJson json = new SRJson();
		SRJsonNode array = json.addArray("services");
		
		for (Map.Entry<String,SRService> entry : list.list().entrySet()) {
			SRService srvr = entry.getValue();
			
			SRJsonNode srvrJson = new SRJsonNode();
			srvrJson.add("nm", srvr.name);
			srvrJson.add("u", srvr.updated);
			srvrJson.add("st", srvr.running ? 1 : 0);
			srvrJson.add("pid", srvr.processID);
			srvrJson.add("pn", srvr.processName);
			srvrJson.add("as", srvr.autoStart ? 1 : 0);
			srvrJson.add("ca", srvr.createAlarm ? 1 : 0);
			
			array.addToArray(srvrJson);
		}
		
		return json.toString();
	}
}
