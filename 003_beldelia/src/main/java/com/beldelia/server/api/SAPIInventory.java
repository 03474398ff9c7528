/*
 * Serves the subnet inventory through the "op" parameter. Every call goes to the Inventory that
 * api.manager supplies when the object is built. Adding and removing subnets need UserRights.ADD.
 * Listing, refreshing and the subnet list have no rights check here. Results from Inventory that
 * carry an error flag become JSON errors, and the rest become success or the data itself.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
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
		// Fetched once per request object and shared by every handler below.
		this.inventory = this.api.manager.inventory();
	}
	
	public String get() {
		String op = Web.getParameterString(api.request,"op");
		
		switch(op) {
		case "list": return list();
		case "subnetlist": return subnetList();
		case "addsubnet": return addSubnet();
		case "removesubnet": return removeSubnet();
		case "refresh": return refresh();
		}
		
		return JsonUtils.error("Incorrect parameter");
	}
	
	
	private String addSubnet() {
		if(!api.opAllowed(UserRights.ADD))
			return JsonUtils.error("Insufficient user privileges");
		
		String subnet = Web.getParameterString(api.request,"ip");
		// Any string shorter than five characters is rejected before the split.
		if(subnet.length()<5)
			return JsonUtils.error("Incorrect subnet. Subnet must be in format: ***.***.***");
		String[] parts = subnet.split(Pattern.quote("."));
		if(parts.length!=3)
			return JsonUtils.error("Incorrect subnet Subnet must be in format: ***.***.***");
		
		// Inventory decides whether the subnet can be added, for example a duplicate, and reports
		// it through CallResult.
		CallResult result = inventory.addSubnet(subnet);
		if(result.error)
			return JsonUtils.error(result.message);
		
		return JsonUtils.success();
	}
	
	private String removeSubnet() {
		if(!api.opAllowed(UserRights.ADD))
			return JsonUtils.error("Insufficient user privileges");
		
		// The subnet is passed on unchecked, so any format checking is left to Inventory.
		String subnet = Web.getParameterString(api.request,"ip");
		
		CallResult result = inventory.removeSubnet(subnet);
		if(result.error)
			return JsonUtils.error(result.message);
		
		return JsonUtils.success();
	}
	
	public String subnetList() {
		SRJson json = new SRJson();
		SRJsonNode array = json.addArray("subnets");
		// Each subnet is written with its key as "ip" and its Boolean value as "own".
		for(Map.Entry<String, Boolean> mset : inventory.subnets().entrySet()) {
			String net = mset.getKey();
			SRJsonNode node = new SRJsonNode();
			node.add("ip",net);
			node.add("own",mset.getValue());
			array.addToArray(node);
		}
		return json.toString();
	}
	
	public String refresh() {
		inventory.refresh();
		return JsonUtils.success();
	}

	private String list() {
		// Inventory produces the JSON itself. This method returns it unchanged.
		return inventory.list();
	}
}
