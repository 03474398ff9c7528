/*
 * Sends a "hardwareinfo" ProbeRequest to the probe of the host in "id" and returns an empty
 * string, so the reply is not built here. With no connected probe it returns an "Unknown agent"
 * error.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;

public class SAPIUnitHardwareInfo {
	private RequestContainer api;
	
	// Public
	public SAPIUnitHardwareInfo(RequestContainer api) {
		this.api = api;
	}
	
	
	public String get() {
		Integer id		= Utils.toInt(api.request.getParameter("id"));
		ProbeHandler probe	= api.manager.hosts.getProbeIfConnected(id);
		if(probe != null) probe.addRequest(new ProbeRequest("hardwareinfo", api));
		else return JsonUtils.error("Unknown agent"); 
		return "";
	}
}
