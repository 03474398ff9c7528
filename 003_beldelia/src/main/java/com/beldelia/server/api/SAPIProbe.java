package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;

/**
 * Probe (agent) connections of the hosts: their state and version, and closing a connection so
 * the probe connects again.
 */
public class SAPIProbe {
	private RequestContainer api;

	public SAPIProbe(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		switch(Web.getParameterString(api.request, "op")) {
			case "list":
				return list();
			case "get":
				return getProbe();
			case "disconnect":
				return disconnect();
		}
		return JsonUtils.error("Incorrect operation");
	}

	private String list() {
		SRJson json = new SRJson();
		json.add("latestprobeversion", api.manager.latestProbeVersion);
		json.add("activeprobes", api.manager.hosts.activeConnections());
		SRJsonNode probes = json.addArray("probes");
		for(Host host : api.manager.hosts.list(true)) {
			if(!api.getUser().groupAllowed(host.gidlist())) continue;
			// Hosts that never had a probe are left out.
			if(host.lastProbeActivity < 1 && !host.probeConnected()) continue;
			SRJsonNode node = new SRJsonNode();
			add(node, host);
			probes.addToArray(node);
		}
		return json.toString();
	}

	private String getProbe() {
		Host host = host();
		if(host == null) return JsonUtils.error("Incorrect host");
		// Same shape as "list", with the one host.
		SRJson json = new SRJson();
		SRJsonNode node = new SRJsonNode();
		add(node, host);
		json.addArray("probes").addToArray(node);
		return json.toString();
	}

	private String disconnect() {
		if(!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
		Host host = host();
		if(host == null) return JsonUtils.error("Incorrect host");
		ProbeHandler probe = host.getProbeIfConnected();
		if(probe == null) return JsonUtils.error("Probe is not connected");
		probe.close("Closed by " + api.userName());
		return JsonUtils.success();
	}

	private Host host() {
		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "id"));
		if(host == null || !api.getUser().groupAllowed(host.gidlist())) return null;
		return host;
	}

	private void add(SRJsonNode node, Host host) {
		ProbeHandler probe = host.getProbeIfConnected();
		node.add("id", host.id);
		node.add("name", host.name);
		node.add("alias", host.alias);
		node.add("ip", host.ip);
		node.add("connected", probe != null);
		node.add("status", host.probeConnectionStatus());
		node.add("version", host.probeVersion());
		node.add("lastactivity", host.lastProbeActivity);
		node.add("address", probe == null ? "" : probe.address);
		node.add("connectiontime", probe == null ? 0 : probe.connectionTime);
		node.add("requests", probe == null ? 0 : probe.requestCountInQueue());
	}
}
