package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.user.User;

/**
 * Availability history kept in data/availability.db. Item types are those the collectors record:
 * 2 host, 3 instance, 4 database connection, 6 database port, 7 host port.
 */
public class SAPIAvailability {
	private static final long DAY = 24L * 60 * 60 * 1000;

	private RequestContainer api;

	public SAPIAvailability(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		String op = Web.getParameterString(api.request, "op");
		if(!op.equals("graph") && !op.equals("changes")) return JsonUtils.error("Incorrect operation");

		byte type = Web.getParameterByte(api.request, "type");
		int id = Web.getParameterInteger(api.request, "id");
		if(!allowed(type, id)) return JsonUtils.error("Incorrect parameter");

		// Times are in ms. Without them the last 24 hours are read.
		long end = Web.getParameterLong(api.request, "end");
		if(end < 1) end = System.currentTimeMillis();
		long start = Web.getParameterLong(api.request, "start");
		if(start < 1) start = end - DAY;
		if(start > end) return JsonUtils.error("Incorrect period");

		if(op.equals("graph"))
			return api.manager.availability.getGraph(type, id, start, end);
		return api.manager.availability.getChange(type, id, start, end);
	}

	/**
	 * Hosts, instances and databases must exist and be in the user's groups. Ports are checked
	 * through the collectors only, so they are not restricted here.
	 */
	private boolean allowed(byte type, int id) {
		User user = api.getUser();
		switch(type) {
			case 2: {
				Host host = api.manager.hosts.get(id);
				return host != null && user.groupAllowed(host.gidlist());
			}
			case 3: {
				Instance instance = api.manager.instances.get(id);
				return instance != null && user.groupAllowed(instance.gid());
			}
			case 4:
			case 6: {
				SRDatabase database = api.manager.databases.get(id);
				return database != null && user.groupAllowed(database.gid);
			}
			case 7:
				return id > 0;
		}
		return false;
	}
}
