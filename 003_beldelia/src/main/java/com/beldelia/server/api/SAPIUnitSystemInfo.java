/*
 * Returns operating system and hardware facts for one host. After the host and group check, a
 * connected probe is asked for "hardwareinfo" and answers later. Without a probe, the server
 * builds the same keys from host.os(), stored host properties and the CPU record.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.SROS;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;

/**
 * Operating system and hardware facts of one host. With a connected probe the "hardwareinfo"
 * reply is relayed as it is; otherwise the facts last collected from the probe are returned under
 * the same keys.
 */
public class SAPIUnitSystemInfo {
	private RequestContainer api;

	public SAPIUnitSystemInfo(RequestContainer api) {
		this.api = api;
	}

	/**
	 * No "op" parameter is read; every call follows the same path.
	 */
	public String get() {
		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "id"));
		if(host == null || !api.getUser().groupAllowed(host.gidlist())) return JsonUtils.error("Incorrect host");

		// A probe is asked even when stored facts exist, so a connected host always gets current
		// data.
		ProbeHandler probe = host.getProbeIfConnected();
		if(probe != null) {
			// The reply goes to the browser asynchronously, so nothing is returned here.
			probe.addRequest(new ProbeRequest("hardwareinfo", api));
			return "";
		}

		SROS os = host.os();
		SRJson json = new SRJson();
		// "source" set to "server" and "probeConnected" set to false let the client recognise the
		// fallback reply.
		json.add("source", "server");
		json.add("id", host.id);
		json.add("name", host.name);
		json.add("probeConnected", false);
		json.add("probeversion", host.probeVersion());
		json.add("os.all", os.all);
		json.add("os.family", os.family);
		json.add("os.manufacturer", os.manufacturer);
		json.add("os.bitness", os.bitness);
		json.add("os.version", os.version);
		json.add("os.version.build", os.build);
		json.add("os.version.codename", os.codeName);
		json.add("os.version.version", os.version2);
		json.add("os.elevated", os.elevated);
		// These values come from stored properties with the same names as the keys, so they show
		// what was last collected, including uptime and boot time.
		json.add("cpu.identifier.name", host.getProperty("cpu.identifier.name"));
		json.add("cpu.physical.processor.count", host.getProperty("cpu.physical.processor.count"));
		// The logical processor count comes from the CPU record rather than from a stored
		// property.
		json.add("cpu.logical.processor.count", host.getCPU().coreCount);
		json.add("hardware.type", host.getProperty("hardware.type"));
		json.add("os.system.boot.time", host.getProperty("os.system.boot.time"));
		json.add("os.system.uptime", host.getProperty("os.system.uptime"));
		json.add("machine", host.machine);
		return json.toString();
	}
}
