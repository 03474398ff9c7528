/*
 * Answers "item" requests with short key/value descriptions of a host, a database or an instance
 * taken from the in-memory manager. The numeric "type" parameter chooses the lookup, and the "id"
 * parameter is looked up in the matching registry. Each reply is built by JsonUtils.success from
 * alternating label and value arguments.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;

public class SAPIInfo {
	private RequestContainer api;
	
	public SAPIInfo(RequestContainer api) {
		this.api = api;
	}
	
	public String get() {
		String op = Web.getParameterString(api.request, "op");
		switch(op) {
		case "item":return item();
		default:
			return JsonUtils.error("Incorrect operation");
		}
	}
	
	/**
	 * Type 3 selects an instance and type 2 a host; types 4, 5 and 6 all go to the database
	 * registry, and any other type gets an error.
	 */
	private String item() {
		byte type = Web.getParameterByte(api.request, "type");
		int id = Web.getParameterInteger(api.request, "id");
		switch(type) {
		case 3:return getInstanceInfo(id);
		case 2:return getHostInfo(id);
		case 4:
		case 5:
		case 6:return getDatabaseInfo(id);
		default:return JsonUtils.error("Incorrect item type");
		}
	}
	
	private String getHostInfo(int id) {
		Host h = api.manager.hosts.get(id);
		if(h==null) {return JsonUtils.error("Incorrect host");}
		return JsonUtils.success("Hostname",h.name,"Description",h.alias,"IP",h.ip);
	}
	
	private String getDatabaseInfo(int id) {
		SRDatabase d = api.manager.databases.get(id);
		if(d==null) {return JsonUtils.error("Incorrect host");}
		Host host = d.host();
		// The name and the host name are each shown with their alias in square brackets.
		return JsonUtils.success("Name",d.name + " [" + d.alias + " ]","Port",d.port,
				"Hostname",host.name + " [" + host.alias + "]");
	}
	
	private String getInstanceInfo(int id) {
		Instance i = api.manager.instances.get(id);
		if(i==null) {return JsonUtils.error("Incorrect instance id");}
		Host host = i.host();
		// The instance's SID field is used as a system id, and "Unknown" is shown when no system
		// matches it.
		SAPSystem sys = api.manager.systems.get(i.SID);
		String sid = "Unknown";
		if(sys!=null) {sid=sys.getCode();}
		return JsonUtils.success("NR",i.nr + " ["+i.name+" ]","Port",i.port,
				"Hostname",host.name+ " [" + host.alias+"]","System",sid);
	}
}
