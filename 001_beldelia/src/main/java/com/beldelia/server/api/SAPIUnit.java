/*
 * Answers per-host monitoring queries chosen by the "op" parameter. Each handler looks up the host
 * by its "id" parameter in the manager's host table and returns an error JSON when none is found.
 * Most handlers read the host's CPUMemory snapshot and write its fields into an SRJson object.
 * dashboard also attaches alert thresholds from Data, the host's stores and its alert counts.
 * cores instead hands the request to a connected probe and returns an empty string, and falls back
 * to cached CPU data when no probe is connected.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;

import java.util.ArrayList;
import java.util.Map;

// Unit OPs
public class SAPIUnit {
	// Public
	public SAPIUnit() {
	}
	
	
	/**
	 * Each case stores its handler's output in result. Only an unknown op returns early, after
	 * logging the op error and all servlet parameters.
	 */
	public String get(RequestContainer api) {
		String result	= "";
		String op	= Web.getParameterString(api.request, "op");
		switch (op) {
			case "ping"			: result = this.ping(api); break;
			case "cpumemory"		: result = this.CPUMemory(api); break;
			case "cpumemoryhistory"		: result = this.CPUMemoryHistory(api); break;
			case "cpumemoryshorthistory"	: result = this.CPUMemoryShortHistory(api); break;
			case "dashboard"		: result = this.dashboard(api); break;
			case "cores"			: result = this.cores(api); break;
			default	: {
				String p = Web.servletParameters(api.request);
				Debugger.error("SAPIUnit.Incorrect Operation");
				Debugger.error(p);
				return JsonUtils.error("Incorrect operation:" + op);
			}
		}
		return result;
	}
	
	
	// Private
	private String ping(RequestContainer api) {
		// The reply joins reachability, ping time and probe state with the CPU and memory figures
		// that CPUMemory also sends.
		int id		= Web.getParameterInteger(api.request, "id");
		Host host	= api.manager.hosts.get(id);
		if(host == null) return JsonUtils.error("Host is not reachable");
		CPUMemory cpu = host.getCPU();
		SRJson root	= new SRJson();
		root.add("id", host.id);
		root.add("reachable", host.reachable());
		root.add("ping", host.ping);
		root.add("cpu", cpu.cpuLoad);
		root.add("memory", cpu.memoryPercentage);
		root.add("memory.total", cpu.memoryTotal);
		root.add("memory.available", cpu.memoryFree);
		// Used memory is derived, not read: with memoryTotal 8000 and memoryFree 3000 the reply
		// carries 5000, in whatever unit the CPUMemory fields use.
		root.add("memory.used", cpu.memoryTotal - cpu.memoryFree);
		root.add("probeConnected", host.probeConnected());
		return root.toString();
	}
	
	
	/**
	 * Uses the same lookup as ping but returns only the CPU load and memory fields, without
	 * reachability, ping time or probe state.
	 */
	private String CPUMemory(RequestContainer api) {
		int id		= Web.getParameterInteger(api.request, "id");
		Host host	= api.manager.hosts.get(id);
		if(host == null) return JsonUtils.error("Host is not reachable");
		CPUMemory cpu = host.getCPU();
		SRJson root	= new SRJson();
		root.add("id", host.id);
		root.add("cpu", cpu.cpuLoad);
		root.add("memory", cpu.memoryPercentage);
		root.add("memory.total", cpu.memoryTotal);
		root.add("memory.available", cpu.memoryFree);
		root.add("memory.used", cpu.memoryTotal - cpu.memoryFree);
		return root.toString();
	}
	
	
	private String CPUMemoryHistory(RequestContainer api) {
		int id		= Web.getParameterInteger(api.request, "id");
		// start is passed to getHistoryJSON unchanged, so CPUMemory decides the form and range of
		// the history.
		long start	= Web.getParameterLong(api.request, "start");
		Host host	= api.manager.hosts.get(id);
		if(host == null) return JsonUtils.error("Host is not reachable");
		return host.getCPU().getHistoryJSON(start);
	}
	
	
	private String CPUMemoryShortHistory(RequestContainer api) {
		int id		= Web.getParameterInteger(api.request, "id");
		long start	= Web.getParameterLong(api.request, "start");
		// averages is forwarded with start to getShortHistory, which decides what the flag
		// selects.
		boolean averages= Web.getParameterBoolean(api.request, "averages");
		Host host	= api.manager.hosts.get(id);
		if(host == null) return JsonUtils.error("Host is not reachable");
		return host.getCPU().getShortHistory(start, averages);
	}
	
	
	private String dashboard(RequestContainer api) {
		int id		= Web.getParameterInteger(api.request, "id");
		Host host	= api.manager.hosts.get(id);
		
		// A missing host is logged here with both the parsed id and the raw "id" parameter, so a
		// parse problem shows up as a mismatch between the two.
		if(host == null) {
			Debugger.error("SAPIUnit.dashboard HostError ID:" + id + " RAW:" + api.request.getParameter("id"));
			Debugger.error(Web.servletParameters(api.request));
			return JsonUtils.error("Host is not reachable:" + id);
		}
		CPUMemory cpu	= host.getCPU();
		SRJson root	= new SRJson();
		root.add("id", host.id);
		root.add("name", host.name);
		root.add("alias", host.alias);
		root.add("ostype", host.OSType());
		root.add("machine", host.machine);
		root.add("uptime", host.upTime);
		root.add("ping", host.ping);
		// Each CPU figure is paired with the warning, critical and fatal levels of a Data setting:
		// the current load with AS_CPU5Min, the one-minute average with AS_CPU1Min and the hourly
		// average with AS_CPUHour1.
		root.add("cpu.percentage", cpu.cpuLoad);
		root.add("cpu.warning", Data.AS_CPU5Min.warning);
		root.add("cpu.critical", Data.AS_CPU5Min.critical);
		root.add("cpu.fatal", Data.AS_CPU5Min.fatal);
		root.add("cpuone.percentage", cpu.average1Min());
		root.add("cpuone.warning", Data.AS_CPU1Min.warning);
		root.add("cpuone.critical", Data.AS_CPU1Min.critical);
		root.add("cpuone.fatal", Data.AS_CPU1Min.fatal);
		root.add("cpuH.percentage", cpu.average1Hour());
		root.add("cpuH.warning", Data.AS_CPUHour1.warning);
		root.add("cpuH.critical", Data.AS_CPUHour1.critical);
		root.add("cpuH.fatal", Data.AS_CPUHour1.fatal);
		root.add("processcount", host.runingProcessCount);
		root.add("alerts.unknown", host.alertCounts.unknown);
		root.add("alerts.info", host.alertCounts.info);
		root.add("alerts.warning", host.alertCounts.warning);
		root.add("alerts.critical", host.alertCounts.critical);
		root.add("alerts.fatal", host.alertCounts.fatal);
		root.add("memory.percentage", cpu.memoryPercentage);
		root.add("memory.average", cpu.memoryAverage());
		root.add("memory.total", cpu.memoryTotal);
		root.add("memory.available", cpu.memoryFree);
		root.add("memory.used", cpu.memoryTotal - cpu.memoryFree);
		root.add("memory.warning", Data.AS_RAM.warning);
		root.add("memory.critical", Data.AS_RAM.critical);
		root.add("memory.fatal", Data.AS_RAM.fatal);
		root.add("swap.percentage", cpu.swapPercentage);
		root.add("swap.average", cpu.swapAverage());
		root.add("swap.total", cpu.swapTotal);
		root.add("swap.available", cpu.swapFree);
		root.add("swap.used", cpu.swapTotal - cpu.swapFree);
		root.add("swap.warning", Data.AS_Swap.warning);
		root.add("swap.critical", Data.AS_Swap.critical);
		root.add("swap.fatal", Data.AS_Swap.fatal);
		// Virtual memory takes its warning, critical and fatal levels from AS_RAM, the same
		// setting that physical memory uses.
		root.add("virtual.percentage", cpu.virtualPercentage);
		root.add("virtual.average", cpu.virtualAverage());
		root.add("virtual.total", cpu.virtualTotal);
		root.add("virtual.available", cpu.virtualFree);
		root.add("virtual.used", cpu.virtualTotal - cpu.virtualFree);
		root.add("virtual.warning", Data.AS_RAM.warning);
		root.add("virtual.critical", Data.AS_RAM.critical);
		root.add("virtual.fatal", Data.AS_RAM.fatal);
		root.add("disk.warning", Data.AS_Disk.warning);
		root.add("disk.critical", Data.AS_Disk.critical);
		root.add("disk.fatal", Data.AS_Disk.fatal);
		// Adds one node per entry of host.stores(). Used space is size minus free, so a store of
		// size 500 with 120 free reports 380.
		SRJsonNode disks = root.addArray("stores");
		for(Map.Entry<String, SRFileStore> entry : host.stores().entrySet()) {
			SRFileStore dsk	= entry.getValue();
			SRJsonNode disk	= new SRJsonNode();
			disk.add("name", dsk.name);
			disk.add("size", dsk.size);
			disk.add("used", dsk.size - dsk.free);
			disk.add("desc", dsk.description);
			disk.add("mp", dsk.mountPoint);
			disk.add("label", dsk.label);
			disk.add("v", dsk.volume);
			disk.add("lv", dsk.logicalVolume);
			disk.add("fs", dsk.fileSystem);
			disk.add("desc", dsk.description);
			disks.addToArray(disk);
		}
		// This array holds counts from the alert manager, while the alerts.* fields above come
		// from host.alertCounts.
		SRJsonNode alerts = root.addArray("alerts");
		this.hostAlerts(api, host, alerts);
		return root.toString();
	}
	
	
	private void hostAlerts(RequestContainer api, Host host, SRJsonNode alerts) {
		// Counts the alerts returned by the manager's filter by type: 1 info, 2 warning, 3
		// critical, 4 fatal. Any other type is skipped.
		ArrayList<SRAlert> processed	= api.manager.alerts.filter(0, host.id, 0, 0);
		int warnings	= 0;
		int infos	= 0;
		int criticals	= 0;
		int fatals	= 0;
		for(SRAlert a : processed) {
			switch(a.type) {
				case 1	: infos++; break;
				case 2	: warnings++; break;
				case 3	: criticals++; break;
				case 4	: fatals++; break;
				default	: break;
			}
		}
		// Each count becomes its own single-pair node, in the order warning, info, critical,
		// fatal, followed by the host's activeAlerts value.
		alerts.addToArray(new SRJsonNode("warning", warnings));
		alerts.addToArray(new SRJsonNode("info", infos));
		alerts.addToArray(new SRJsonNode("critical", criticals));
		alerts.addToArray(new SRJsonNode("fatal", fatals));
		alerts.addToArray(new SRJsonNode("active", host.activeAlerts));
	}
	
	
	private String cores(RequestContainer api) {
		int id			= Web.getParameterInteger(api.request, "id");
		// A connected probe gets a "cores" ProbeRequest carrying the request container, and the
		// empty string returned means the reply is not built here.
		ProbeHandler probe	= api.manager.hosts.getProbeIfConnected(id);
		if(probe != null) {
			probe.addRequest(new ProbeRequest("cores", api));
			return "";
		} else {
			Host host = api.manager.hosts.get(id);
			if(host == null) return JsonUtils.error("Incorrect host id:" + id);
			SRJson root	= new SRJson();
			// The fallback reply is tagged with source "sap" and lists each value of the cached
			// cpu.cores array.
			root.add("source", "sap");
			CPUMemory cpu	= host.getCPU();
			SRJsonNode cores= root.addArray("cores");
			try {
				for(int core : cpu.cores) {
					cores.addToArray(new SRJsonNode(core));
				}
			} catch (Exception ex) {
				Debugger.error("SAPIUnit.cores-" + ex.getMessage());
			}
			return root.toString();
		}
	}
}
