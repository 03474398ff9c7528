/*
 * Serves the settings API: get dispatches on op to handlers that save a named value, optionally
 * typed and checked, for the global scope or for one probe, and to handlers that read values back.
 * Every save goes through set(probeid,name,value), which stores the value with Settings.save and
 * then applies the side effects for apiKey and maintenance. Every read path hides the value of the
 * API key.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Settings;
import com.beldelia.server.Web;
import com.beldelia.server.user.UserRights;

public class SAPISettings {
	private RequestContainer api;
	public SAPISettings(RequestContainer api) {
		this.api=api;
	}
	public String get() {
		String op=Web.getParameterString(api.request, "op");
		switch(op) {
		case "set":return set();
		case "getall":return getAll();
		case "isApiKeySet":return isAPIKeySet();
		case "get":return getValue();
		case "startswith":return startsWith();
		}
		return JsonUtils.error("Incorrect Operation");
	}
	private CallResult set(int probeid,String name,String value) {
		CallResult v=Settings.save(probeid, name, value);
		if(v.error) return v;
		// The side effects run only after a successful save: a new apiKey recreates the remote
		// connector, and maintenance switches the global flag.
		if(name.equals("apiKey")) setAPIKey(value);
		if(name.equals("maintenance")) setMaintenance(value);
		// the API key is a secret and is not written to the log
		Debugger.info("Settings - "+name+" : "+(name.equals("apiKey")?"***":value));
		return CallResult.success();
	}
	private String set() {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		String name=Web.getParameterString(api.request, "name");
		int probeid=Web.getParameterInteger(api.request, "probeid");
		String value=Web.getParameterString(api.request, "value");
		String type=Web.getParameterString(api.request, "type");
		// When a type is given, check may reject the value; for example type long with min 1 and
		// max 60 turns value 90 into the error Value must be between 1 and 60. Values without a
		// type are saved as given.
		if(!type.isEmpty()) {
			CallResult check=check(type,value);
			if(check.error) return check.json();
			value=check.value.toString();
		}
		CallResult v=set(probeid,name,value);
		// Only a successful save for a specific probe (probeid above 0) is pushed to that probe.
		if(!v.error && probeid>0) Settings.informProbe(probeid, name, value);
		v.value=value;
		return v.json();
	}
	private CallResult check(String type,String value) {
		CallResult ret=new CallResult();
		ret.value=value;
		if(type.equals("long")) {
			long v=Utils.toLong(ret.value.toString());
			long min=Web.getParameterLong(api.request, "min");
			long max=Web.getParameterLong(api.request, "max");
			if(v<min || v>max) return CallResult.error("Value must be between "+min+" and "+max);
			ret.value=value;
		}
		else if(type.equals("email")) {
			return checkMail(ret, value);
		}
		return ret;
	}
	private CallResult checkMail(CallResult ret,String value) {
		// A blank list is accepted; otherwise each comma-separated part must be a valid address,
		// and the first bad one is named in the error.
		if(value.isBlank()) return ret;
		String[] m=value.split(",");
		for(String a:m) {
			if(!Web.validateEmail(a)) return ret.setError("Incorrect mail:"+a);
		}
		return ret;
	}
	private String getAll() {
		return api.db.selectAsJSON("select name as key,value,probeid from settings where name<>'apiKey'");
	}
	private String startsWith() {
		String key=Web.getParameterString(api.request, "key");
		// Only global settings (probeid 0) are searched; the key is used as a LIKE prefix, so a %
		// or _ in it acts as a wildcard.
		return api.db.selectAsJSON("select name as key,value from settings where probeid=0 and name like ? and name<>'apiKey' order by key",key+"%");
	}
	private String getValue() {
		String key=Web.getParameterString(api.request, "key");
		String value=key.equals("apiKey")?"":Settings.get(key);
		SRJson data=new SRJson();
		data.add("key", key);
		data.add("value", value);
		return data.toString();
	}
	private void setAPIKey(String value) {
		api.manager.createRemoteConnector(value);
	}
	private void setMaintenance(String value) {
		// Only the exact string true turns maintenance on; any other value turns it off.
		boolean status=value.equals("true");
		Data.maintenance=status;
	}
	private String isAPIKeySet() {
		String key=api.db.getFirstString("select value from settings where name='apiKey'; ");
		if(key.isEmpty()) return JsonUtils.error("API Key is not set");
		// Only the first ten characters are returned, so the client can recognise the key without
		// receiving all of it.
		String c=key.substring(0,10);
		boolean connected=api.manager.isRemoteConnected();
		return JsonUtils.success("apiKey",c,"connected",connected);
	}

}
