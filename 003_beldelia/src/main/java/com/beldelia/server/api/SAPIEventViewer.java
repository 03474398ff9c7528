package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;

/**
 * Windows event log entries of one host, read by its probe (the probe answers with an error on
 * other systems). The request is
 * eventviewer|{"op":"list","log":..,"start":..,"limit":..} and the probe's reply is relayed to the
 * browser as it is.
 */
public class SAPIEventViewer {
	private static final int MAX_LIMIT = 1000;

	private RequestContainer api;

	public SAPIEventViewer(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "id"));
		if(host == null || !api.getUser().groupAllowed(host.gidlist())) return JsonUtils.error("Incorrect host");

		ProbeHandler probe = host.getProbeIfConnected();
		if(probe == null) return JsonUtils.error("Probe is not connected");

		String log = Web.getParameterString(api.request, "log");
		if(log.isEmpty()) log = "System";
		int limit = Web.getParameterInteger(api.request, "limit", 100);
		if(limit < 1 || limit > MAX_LIMIT) limit = MAX_LIMIT;

		SRJson json = new SRJson();
		json.add("op", "list");
		json.add("log", log);
		// Record id to read from; 0 means the newest entries.
		json.add("start", Web.getParameterLong(api.request, "start"));
		json.add("limit", limit);
		probe.addRequest(new ProbeRequest("eventviewer|" + json.toString(), api));
		return "";
	}
}
