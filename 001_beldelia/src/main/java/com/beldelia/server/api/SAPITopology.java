/*
 * Routes topology requests by the "op" parameter: "map" returns the topology as JSON, while "drag"
 * and "update" first require the SET user right. get must run before any private handler, because
 * it stores the request container and the manager's topology in the fields those handlers read.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Translate;
import com.beldelia.server.Web;
import com.beldelia.server.topology.Topology;
import com.beldelia.server.user.UserRights;

public class SAPITopology {
	private RequestContainer api;
	Topology topology;	
	
	// Public
	public String get(RequestContainer api) {
		this.api = api;
		this.topology = this.api.manager.topology;
		// getParameter returns null when "op" is absent, and a String switch on null throws
		// NullPointerException instead of reaching default.
		switch (this.api.request.getParameter("op")) {
			case "map"	: return this.map();
			case "drag"	: return this.drag();
			case "update"	: return this.update();
			default	: return JsonUtils.error("Incorrect operation");
		}
	}
	
	
	// Private
	private String map() {
		return this.topology.json();
	}
	
	
	private String drag() {
		if(!this.api.opAllowed(UserRights.SET)) return JsonUtils.error(Translate.t("Insufficient user privileges"));
		String id	= Web.getParameterString(this.api.request, "id");
		int x		= Web.getParameterInteger(this.api.request, "x");
		int y		= Web.getParameterInteger(this.api.request, "y");
		return this.topology.drag(id, x, y);
	}
	
	
	private String update() {
		if(!this.api.opAllowed(UserRights.SET)) return JsonUtils.error(Translate.t("Insufficient user privileges"));
		this.topology.update();
		return JsonUtils.success();
	}
	
	
}
