/*
 * Provides JSON operations on the Inventory object taken from the manager: listing the inventory,
 * listing subnets, adding or removing a subnet, and starting a refresh. get() sends the "op"
 * parameter to one handler. The handlers pass their work to Inventory and turn its CallResult or
 * string into the JSON reply.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Translate;
import com.beldelia.server.Web;
import com.beldelia.server.topology.Inventory;
import com.beldelia.server.user.UserRights;

import java.util.Map;
import java.util.regex.Pattern;

public class SAPIInventory {
	private RequestContainer api;
	private Inventory inventory;
	
	public SAPIInventory(RequestContainer api) {
		this.api = api;
		// The Inventory reference is fetched once when the object is built and used by every
		// handler after that.
		this.inventory = this.api.manager.inventory();
	}
	
	public String get() {
		String op = Web.getParameterString(api.request, "op");
		switch(op) {
		case "list": return list();
		case "subnetlist":return subnetList();
		case "addsubnet":return addSubnet();
		case "removesubnet":return removeSubnet();
		case "refresh":return refresh();
		default:
			return JsonUtils.error("Incorrect parameter");
		}
	}
	
	/**
	 * Only the shape of the input is checked here: at least 5 characters and exactly three
	 * dot-separated parts, such as "10.1.2"; any further rules are left to Inventory.addSubnet.
	 */
	private String addSubnet() {
		if(!api.opAllowed(UserRights.ADD)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		String ip = Web.getParameterString(api.request, "ip");
		if(ip.length()<5) {return JsonUtils.error("Incorrect subnet. Subnet must be in format: ***.***.***"); }
		// Pattern.quote is needed because split takes a regular expression, and a bare "." would
		// match every character.
		String parts[] = ip.split(Pattern.quote("."));
		if(parts.length!=3) {return JsonUtils.error("Incorrect subnet Subnet must be in format: ***.***.***");}
		CallResult cr = inventory.addSubnet(ip);
		if(cr.error) {
			return JsonUtils.error(cr.message);
		}
		return JsonUtils.success();
	}
	
	private String removeSubnet() {
		if(!api.opAllowed(UserRights.REMOVE)) {return JsonUtils.error(Translate.t("Insufficient user privileges"));}
		
		String ip = Web.getParameterString(api.request, "ip");
		CallResult cr = inventory.removeSubnet(ip);
		if(cr.error) {return JsonUtils.error(cr.message);}
		return JsonUtils.success();
	}
	
	/**
	 * Each map key becomes "ip" and its value becomes "own" in one array entry.
	 */
	public String subnetList() {
		SRJson res = new SRJson();
		SRJsonNode list = res.addArray("subnets");
		
		for(Map.Entry<String,String> entry : inventory.subnets().entrySet()) {
			String ip = entry.getKey();
			SRJsonNode item = new SRJsonNode();
			item.add("ip", ip);
			item.add("own", entry.getValue());
			list.addToArray(item);
		}
		return res.toString();
	}
	
	/**
	 * Returns success as soon as inventory.refresh() returns, without reading any result from it.
	 */
	public String refresh() {
		inventory.refresh();
		return JsonUtils.success();
	}
	
	/**
	 * Inventory builds the JSON text itself, and it is returned as is.
	 */
	private String list() {
		return inventory.list();
	}
}
