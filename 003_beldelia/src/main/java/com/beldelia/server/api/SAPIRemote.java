/*
 * Reports and controls the relay connection to the monitoring center through the manager's
 * RemoteConnector. get dispatches on "op". status combines the stored settings with the connector
 * state, enable saves the on/off setting and passes it to an existing connector, and reconnect
 * builds a new connector from the stored key. The setting is saved before the connector is
 * switched, so a failed save leaves the connector unchanged.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Settings;
import com.beldelia.server.Web;
import com.beldelia.server.api.remote.RemoteConnector;

/**
 * State of the relay connection (RemoteConnector) to the monitoring center. The connector exists
 * once an API key is set; setting remote_monitoring_connection switches it on and off.
 */
public class SAPIRemote {
	private RequestContainer api;

	public SAPIRemote(RequestContainer api) {
		this.api = api;
	}

	/**
	 * Any other op, or a missing one, ends in "Incorrect operation".
	 */
	public String get() {
		switch(Web.getParameterString(api.request, "op")) {
			case "status":
				return status();
			case "enable":
				return enable();
			case "reconnect":
				return reconnect();
		}
		return JsonUtils.error("Incorrect operation");
	}

	/**
	 * Needs no administrator rights. With no connector, "created" is false and "target" is an
	 * empty string.
	 */
	private String status() {
		RemoteConnector connector = api.manager.remoteConnector();
		SRJson json = new SRJson();
		// The key itself is a secret and is never returned.
		json.add("apikeyset", !Settings.get("apiKey").isEmpty());
		json.add("enabled", Settings.getBoolean("remote_monitoring_connection"));
		json.add("created", connector != null);
		json.add("connected", api.manager.isRemoteConnected());
		json.add("target", connector == null ? "" : connector.target());
		return json.toString();
	}

	/**
	 * Administrators only. When no connector exists, only the stored setting changes.
	 */
	private String enable() {
		if(!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
		boolean enable = Web.getParameterBoolean(api.request, "enabled");
		// A failed save returns the CallResult's own JSON, and the connector is not touched.
		CallResult result = Settings.save("remote_monitoring_connection", enable ? "true" : "false");
		if(result.error) return result.json();
		RemoteConnector connector = api.manager.remoteConnector();
		if(connector != null) connector.enable(enable);
		return JsonUtils.success();
	}

	/**
	 * Builds the connector again from the stored API key, replacing the current one.
	 */
	private String reconnect() {
		if(!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
		String key = Settings.get("apiKey");
		// An empty key is refused, so createRemoteConnector is never called with one.
		if(key.isEmpty()) return JsonUtils.error("API Key is not set");
		api.manager.createRemoteConnector(key);
		return JsonUtils.success();
	}
}
