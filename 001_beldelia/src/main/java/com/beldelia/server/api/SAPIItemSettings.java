/*
 * Reads and writes per-item key/value settings kept in api.manager.itemSettings. Both operations
 * build an ItemSetting from the type, itemid and key parameters and fill in hostID with findHost
 * before the store is called. "set" also needs the SET right and a positive item id, and both
 * operations reply with one JSON field named after the setting key.
 */
package com.beldelia.server.api;

import com.beldelia.common.host.ItemSetting;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Translate;
import com.beldelia.server.Web;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.user.UserRights;

public class SAPIItemSettings {
	private RequestContainer api;
	
	public SAPIItemSettings(RequestContainer api) {
		this.api = api;
	}
	
	public String get() {
		String op = Web.getParameterString(api.request, "op");
		switch(op) {
		case "set": return set();
		case "get": return getValue();
		default:
			return JsonUtils.error("Incorrect Operation");
		}
	}
	
	/**
	 * findHost runs before the item id is checked, so the instance lookup also happens for item
	 * ids that are then rejected.
	 */
	private String set() {
		if(!api.opAllowed(UserRights.SET)) { return JsonUtils.error(Translate.t("Insufficient user privileges")); }
		ItemSetting is = new ItemSetting();
		is.type = Web.getParameterByte(api.request, "type");
		is.itemID = Web.getParameterInteger(api.request, "itemid");
		is.key = Web.getParameterString(api.request, "key");
		is.value = Web.getParameterString(api.request, "value");
		is.hostID = findHost(is);
		
		if(is.itemID<1L) {return JsonUtils.error("Incorrect item id");}
		
		api.manager.itemSettings.set(is);
		
		SRJson res = new SRJson();
		// The key given in the request becomes the JSON field name, so the reply repeats exactly
		// what was stored.
		res.add(is.key,is.value);
		return res.toString();
	}
	
	/**
	 * Only type 3 is resolved, through the instance registry to that instance's host id; other
	 * types, and instances that are not found, give 0.
	 */
	private int findHost(ItemSetting is) {
		switch(is.type) {
		case 3: Instance i = api.manager.instances.get(is.itemID); if(i!=null) {return i.hostID();}break;
		}
		return 0;
	}
	
	/**
	 * The lookup uses the same fields as set(), so a value is found only when type, item id, key
	 * and the host derived from them all match what was stored.
	 */
	private String getValue() {
		ItemSetting is = new ItemSetting();
		is.key = Web.getParameterString(api.request, "key");
		is.type = Web.getParameterByte(api.request, "type");
		is.itemID = Web.getParameterInteger(api.request, "itemid");
		is.hostID = findHost(is);
		
		is.value = api.manager.itemSettings.get(is);
		SRJson res = new SRJson();
		res.add(is.key,is.value);
		return res.toString();
	}
}
