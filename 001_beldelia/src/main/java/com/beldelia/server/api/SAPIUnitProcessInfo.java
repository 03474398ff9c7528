/*
 * Serves process queries for a host by the "op" parameter. "list" ticks the host's process lister,
 * then writes up to 1002 processes from the host's process map, looking up each parent's name in
 * the same map. "details" forwards a "processdetails" request to the host's connected probe and
 * returns an empty string.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.SRProcess;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPIUnitProcessInfo {
	private RequestContainer api;
	
	public SAPIUnitProcessInfo(RequestContainer api) {
		this.api = api;
	}
	
	
	// Public
	public String get() {
		String op = Web.getParameterString(this.api.request, "op");
		switch(op) {
			case "list"	: return this.list();
			case "details"	: return this.details();
			default		: return JsonUtils.error("Incorrect operation");
		}
	}
	
	
	public String list() {
		Integer unitId	= Utils.toInt(this.api.request.getParameter("id"));
		Host unit	= this.api.manager.hosts.get(unitId);
		if(unit == null) return JsonUtils.error("Invalid host");
		// The lister is ticked before processes() is read, and the collector decides what
		// tick(true) updates.
		unit.collector().processLister().tick(true); 
		SRJson root	= new SRJson();
		SRJsonNode procn= root.addArray("processes");
		long count	= 0L;
		ConcurrentHashMap<Integer, SRProcess> processes	= unit.processes();
		Iterator it	= processes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry	= (Map.Entry)it.next();
			SRProcess proc	= (SRProcess)entry.getValue();
			SRJsonNode pi	= new SRJsonNode();
			// Parent Name
			SRProcess parent= processes.get(proc.parentID);
			String pn	= (parent == null) ? "" : parent.name;  
			pi.add("id", proc.id);
			pi.add("n", proc.name);
			pi.add("ppid", proc.parentID);
			pi.add("pn", pn);
			pi.add("cpu", proc.cpu);
			pi.add("m", proc.memory);
			pi.add("v", proc.swap);
			pi.add("s", proc.status);
			pi.add("u", proc.user);
			pi.add("tc", proc.threads);
			pi.add("ut", proc.uptime);
			procn.addToArray(pi);
			// The check runs after the node is added, and count is post-incremented, so the loop
			// stops after the 1002nd process, when count is 1001 before the increment.
			if(count++ > 1000) break;
		}
		return root.toString();
	}
	
	
	// Private
	private String details() {
		// Unlike list, this reads "hostid" and "processid". The pid is appended after "|" to form
		// the probe command, and the empty string returned means the reply is not built here.
		Integer unitId	= Utils.toInt(this.api.request.getParameter("hostid"));
		Integer pid	= Utils.toInt(this.api.request.getParameter("processid"));
		Host unit	= this.api.manager.hosts.get(unitId);
		if(unit == null) return JsonUtils.error("Invalid host");
		ProbeHandler probe = unit.getProbeIfConnected();
		if(probe == null) return JsonUtils.error("Probe is not connected");
		probe.addRequest(new ProbeRequest("processdetails|" + pid, this.api));
		return "";
	}
}
