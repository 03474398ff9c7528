/*
 * Reads and writes per-item settings stored in api.manager.itemSettings, chosen by the "op"
 * parameter. A setting is keyed by type, item id, key and a host id. set needs UserRights.ADD and
 * a positive item id, while get has no rights check. Both answer with a JSON object that maps the
 * key to its value.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.ItemSetting;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.user.UserRights;

public class SAPIItemSettings {
	private RequestContainer api;
	
	public SAPIItemSettings(RequestContainer api) {
		this.api = api;
	}
	
	public String get() {
		String op = Web.getParameterString(api.request,"op");
		
		switch(op) {
		case "set": return set();
		case "get": return getValue();
		}
		
		return JsonUtils.error("Incorrect Operation");
	}
	
	private String set() {
		if(!api.opAllowed(UserRights.ADD))
			return JsonUtils.error("Insufficient user privileges");
		
		ItemSetting setting = new ItemSetting();
		setting.type = Web.getParameterByte(api.request,"type");
		setting.itemID = Web.getParameterInteger(api.request,"itemid");
		setting.key = Web.getParameterString(api.request,"key");
		setting.value = Web.getParameterString(api.request,"value");
		
		// The host id is resolved before the item id is checked, so an invalid id only gives host
		// 0 here and is rejected on the next lines.
		setting.hostID = findHost(setting);
		
		if(setting.itemID<1)
			return JsonUtils.error("Incorrect item id");
		api.manager.itemSettings.set(setting);
		SRJson json = new SRJson();
		json.add(setting.key,setting.value);
		return json.toString();
	}
	
	/**
	 * Only type 3 resolves a host, as the host of the instance with the item's id. Every other
	 * type, and an instance that is not found, gives 0.
	 */
	private int findHost(ItemSetting is) {
		switch(is.type) {
		case 3:
			Instance ins = api.manager.instances.get(is.itemID);
			if(ins!=null)
				return ins.hostID();
		}
		
		return 0;
	}
	
	private String getValue() {
		ItemSetting setting = new ItemSetting();
		setting.key = Web.getParameterString(api.request,"key");
		setting.type = Web.getParameterByte(api.request,"type");
		setting.itemID = Web.getParameterInteger(api.request,"itemid");
		// The host is resolved the same way as in set, so a lookup matches the key that set
		// stored.
		setting.hostID = findHost(setting);
		
		setting.value = api.manager.itemSettings.get(setting);
		
		SRJson json = new SRJson();
		json.add(setting.key,setting.value);
		
		return json.toString();
	}
	
}
