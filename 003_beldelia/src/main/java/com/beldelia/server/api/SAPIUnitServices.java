/*
 * Lists a host's operating system services and sets their alarm and auto-restart flags through
 * host.services(). get resolves the host from "id" and checks group access before it dispatches on
 * "op". The two setters need the ADD right and return the JSON of the result that services gives
 * back.
 */
package com.beldelia.server.api;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.user.UserRights;

/**
 * Operating system services of one host as reported by its probe, with the per-service alarm and
 * auto-restart flags kept by SRServices.
 */
public class SAPIUnitServices {
	private RequestContainer api;

	public SAPIUnitServices(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "id"));
		if(host == null || !api.getUser().groupAllowed(host.gidlist())) return JsonUtils.error("Incorrect host");

		switch(Web.getParameterString(api.request, "op")) {
			case "list":
				return list(host);
			case "setalarm":
				return setAlarm(host);
			case "setautorestart":
				return setAutoRestart(host);
		}
		return JsonUtils.error("Incorrect operation");
	}

	/**
	 * Returns the list held in memory and asks the probe for a fresh one, which the next call
	 * shows. Without a probe only the last known list is returned.
	 */
	private String list(Host host) {
		// The refresh is requested before json is built, so this reply still holds the list known
		// before the new one arrives.
		host.services().sendRequest();
		return host.services().json();
	}

	/**
	 * The name is not checked here; an unknown name is left to the result returned by setAlarm.
	 */
	private String setAlarm(Host host) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		String name = Web.getParameterString(api.request, "name");
		return host.services().setAlarm(name, Web.getParameterBoolean(api.request, "value")).json();
	}

	/**
	 * Works like setAlarm, but for the auto-restart flag.
	 */
	private String setAutoRestart(Host host) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		String name = Web.getParameterString(api.request, "name");
		return host.services().setAutoRestart(name, Web.getParameterBoolean(api.request, "value")).json();
	}
}
