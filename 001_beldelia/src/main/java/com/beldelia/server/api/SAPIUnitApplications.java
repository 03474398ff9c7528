/*
 * Lists the names of the programs known for the host given by the "id" parameter, as an "apps"
 * array built from the keys of the host's programs map. An unknown host or an empty map returns an
 * error JSON instead, and the empty case asks for the probe to be running.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.host.Host;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPIUnitApplications {
	private RequestContainer api;
	
	// Public
	public SAPIUnitApplications(RequestContainer api) {
		this.api = api;
	}
	
	
	public String get() {
		Integer unitId	= Utils.toInt(this.api.request.getParameter("id"));
		Host unit	= this.api.manager.hosts.get(unitId);
		if(unit == null) return JsonUtils.error("Unknown host");
		SRJson root		= new SRJson();
		SRJsonNode apps	= root.addArray("apps");
		ConcurrentHashMap programs	= unit.programs();
		if(programs.size() < 1) return JsonUtils.error("Nothing to list. Please make sure the probe is running.");
		Iterator it		= programs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry	= (Map.Entry) it.next();
			Object key	= entry.getKey();
			// Only the keys go into the reply, and the map values are never read.
			apps.addToArray(new SRJsonNode(key));
		}
		return root.toString();
	}
}
