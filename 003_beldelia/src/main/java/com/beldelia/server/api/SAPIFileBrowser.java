package com.beldelia.server.api;

import com.beldelia.common.host.SRFileStore;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;

/**
 * Browses the file system of one host. "roots" lists the file stores already collected from the
 * probe; "list" asks the probe for one directory (filebrowser|{"op":"list","path":..}) and relays
 * its reply. Administrators only, since it shows the host's files.
 */
public class SAPIFileBrowser {
	private RequestContainer api;

	public SAPIFileBrowser(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		if(!api.adminUser()) return JsonUtils.error("Insufficient user privileges");

		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "id"));
		if(host == null || !api.getUser().groupAllowed(host.gidlist())) return JsonUtils.error("Incorrect host");

		switch(Web.getParameterString(api.request, "op")) {
			case "roots":
				return roots(host);
			case "list":
				return list(host);
		}
		return JsonUtils.error("Incorrect operation");
	}

	private String roots(Host host) {
		SRJson json = new SRJson();
		SRJsonNode roots = json.addArray("roots");
		for(SRFileStore store : host.storesSorted()) {
			SRJsonNode node = new SRJsonNode();
			node.add("nm", store.name);
			node.add("mp", store.mountPoint);
			node.add("lb", store.label);
			node.add("fs", store.fileSystem);
			node.add("sz", store.size);
			node.add("fr", store.free);
			roots.addToArray(node);
		}
		return json.toString();
	}

	private String list(Host host) {
		String path = Web.getParameterString(api.request, "path");
		if(path.isEmpty()) return JsonUtils.error("Required field", "field", "path");

		ProbeHandler probe = host.getProbeIfConnected();
		if(probe == null) return JsonUtils.error("Probe is not connected");

		SRJson json = new SRJson();
		json.add("op", "list");
		json.add("path", path);
		probe.addRequest(new ProbeRequest("filebrowser|" + json.toString(), api));
		return "";
	}
}
