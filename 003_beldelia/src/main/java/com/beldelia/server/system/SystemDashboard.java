/*
 * Builds the JSON snapshot one SAP system shows on its dashboard: the system's own status, one
 * node per host, one per instance, and the system's active alerts with the newest first. Each get
 * first calls check, which writes a line to the daily system_dashboard log at most once every five
 * minutes per dashboard. The short keys (aa, la, las, mat and the rest) are what readers of this
 * JSON rely on, so renaming one changes the output format.
 */
package com.beldelia.server.system;

import com.beldelia.common.host.SRAlert;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.server.Manager;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SystemDashboard {
	private SAPSystem system;
	private Manager manager;
	/**
	 * Zero means check has never run, so the first get always logs.
	 */
	private long lastCheckStarted = 0;
	
	public SystemDashboard(SAPSystem system) {
		this.system = system;
		manager = system.manager();
	}
	
	private void check() {

		long now = System.currentTimeMillis();
		// The window is 1000*60*5 = 300000 ms: a call 240000 ms after the last start returns
		// early, while one 300000 ms or more after it logs again and resets the start time.
		if (lastCheckStarted > now-1000*60*5) return;  //update every 5 minutes
		
		lastCheckStarted = now;
		
		log("Check started");
		
	}
	
	public String get() {
		
		check();
		
		// One timestamp is shared by every node, so all "las" values are measured from the same
		// instant.
		long now = System.currentTimeMillis();
		
		SRJson json = new SRJson();
		json.add("name", system.name);
		json.add("sap", system.isSAP());
		json.add("aa", system.activeAlerts);
		json.add("ok", system.healthy);		
				
		SRJsonNode hosts = json.addArray("hosts");
		
		for (Host host : system.getHosts().values()) {
			SRJsonNode node = new SRJsonNode();
			CPUMemory cpu = host.getCPU();
			// Whole seconds since the host's last activity, by integer division: 2500 ms gives 2.
			long lastActivityS = (now - host.lastActivity) / 1000L;
			
			// Clamped to at least 1, so a host seen within the last second, or one whose
			// lastActivity lies ahead of now, reports 1.
			if (lastActivityS < 1) lastActivityS = 1;
			
			node.add("name", host.name);
			node.add("alias", host.alias);
			node.add("ip", host.ip);
			node.add("id", host.id);
			node.add("aa", host.activeAlerts);
			node.add("env", host.environment);
			node.add("machine", host.machine);
			node.add("ma", host.maintenance);
			node.add("la", host.lastActivity);
			node.add("las", lastActivityS);
			node.add("mat", host.maxAlertType);
			node.add("os", host.os.type);
			node.add("osn", host.os.all);						
			node.add("ping", host.ping);
			node.add("pem", host.pingError.message);
			node.add("srm", host.statusReachable.message);
			node.add("up", host.upTime);
			node.add("pc", host.probeConnected());
			
			node.add("ok", host.healthy());
			node.add("re", host.reachable());
			node.add("cores", cpu.coreCount);
			node.add("cpuload", cpu.cpuLoad);
			node.add("memory", cpu.memoryTotal);
			node.add("memoryfree", cpu.memoryFree);
			node.add("cpuload1hour", cpu.average1Hour());
			
			hosts.addToArray(node);
		}
		
		ArrayList<Instance> instances = system.instances(true);
		SRJsonNode instancesJ = json.addArray("instances");			
		for (Instance instance : instances) {
			long lastActivityS = (now - instance.lastActivity) / 1000L;			
			if (lastActivityS < 1) lastActivityS = 1;
			
			SRJsonNode node = new SRJsonNode();
			node.add("name", instance.name);			
			node.add("abap", instance.abap);
			node.add("rfc", instance.rfcConnected());
			node.add("aa", instance.activeAlerts);
			node.add("id", instance.id);
			node.add("la", instance.lastActivity);
			node.add("las", lastActivityS);
			node.add("mat", instance.maxAlertType);
			node.add("nr", instance.nr);
			node.add("hn", instance.hostName());
			node.add("ok", instance.healthy());
			node.add("type", instance.type);
			node.add("wsc", instance.wscReachable);					
					
			instancesJ.addToArray(node);
		}
		
		//Alerts
		ArrayList<SRAlert> alerts = new ArrayList<SRAlert>();
		SRJsonNode alertsJ = json.addArray("alerts");
		// Scans every alert the manager holds and keeps only the active ones whose SID equals this
		// system's id.
		for(var ent : manager.alerts.alerts().entrySet()) 
		{
			SRAlert alert = ent.getValue();
			if (!alert.active()) continue;			
			if (alert.SID != system.id) continue;
			alerts.add(alert);
		}
			
		Collections.sort(alerts, new Comparator<SRAlert>() {
			@Override
			public int compare(SRAlert o1, SRAlert o2) {
				// The arguments are swapped so a larger lastActivity sorts first, which puts the
				// newest alerts at the top.
				return Long.compare(o2.lastActivity, o1.lastActivity);
			}});
		
		for (SRAlert alert : alerts)
		{
			SRJsonNode nd = new SRJsonNode();
			// replaceAll takes a regular expression, so the braces are escaped; a message "{disk}
			// full" is sent as "disk full".
			String message = alert.message.replaceAll("\\{", "");
			message = message.replaceAll("\\}", "");

			long lastActivityS = (now - alert.lastActivity) / 1000L;
			if (lastActivityS < 1) lastActivityS = 1;
			
			nd.add("m", message);
			nd.add("d", alert.details);
			nd.add("i", alert.info);
			nd.add("id", alert.id);
			nd.add("t", alert.type);
			nd.add("ct", alert.createTime);
			nd.add("et", alert.eventTime);
			nd.add("la", alert.lastActivity);
			nd.add("nr", alert.instanceNr);
			nd.add("hn", alert.hostName);
			nd.add("las", lastActivityS);
			nd.add("cd", alert.code);
			// The boolean permanent is sent as 1 or 0.
			nd.add("per", alert.permanent?1:0);

			alertsJ.addToArray(nd);
		}				
		
		return json.toString();
	}
	
	private boolean log(String message)
	{
		// Each line is prefixed with the system code in brackets, so entries from different
		// systems in the shared daily log can be told apart.
		SRFileLogger.logDaily("system_dashboard", "[" + system.getCode() + "] - " + message);
		return true;
	}
}
