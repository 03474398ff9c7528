/*
 * Manages the task-scheduler task names watched on one host and relays the host's task error
 * events. get resolves the host from "id" and checks that the user's groups cover it before any op
 * runs. list, add and remove work on host.scheduledTasks, while events forwards a request to the
 * connected probe and returns nothing itself.
 */
package com.beldelia.server.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.user.UserRights;

/**
 * The task-scheduler task names watched on one host (ScheduledTasks) and the task error events
 * its probe reports.
 */
public class SAPIScheduledTasks {
	private RequestContainer api;

	public SAPIScheduledTasks(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "id"));
		// An unknown host, a forbidden host and a host without scheduledTasks all get the same
		// "Incorrect host" reply.
		if(host == null || host.scheduledTasks == null || !api.getUser().groupAllowed(host.gidlist()))
			return JsonUtils.error("Incorrect host");

		switch(Web.getParameterString(api.request, "op")) {
			case "list":
				return host.scheduledTasks.json();
			case "add":
				return add(host);
			case "remove":
				return remove(host);
			case "events":
				return events(host);
		}
		return JsonUtils.error("Incorrect operation");
	}

	private String add(Host host) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		// The name is trimmed, so " backup " and "backup" count as the same task; a blank name is
		// rejected with the field name.
		String name = Web.getParameterString(api.request, "name").trim();
		if(name.isEmpty()) return JsonUtils.error("Required field", "field", "name");
		// Duplicate names are refused instead of being added twice.
		if(host.scheduledTasks.contains(name)) return JsonUtils.error("Already defined");
		host.scheduledTasks.add(name);
		return JsonUtils.success();
	}

	private String remove(Host host) {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		// The name is not trimmed here, so it must match the stored, already trimmed name exactly.
		String name = Web.getParameterString(api.request, "name");
		if(!host.scheduledTasks.contains(name)) return JsonUtils.error("No such task");
		host.scheduledTasks.remove(name);
		return JsonUtils.success();
	}

	/**
	 * Relays the probe's task error events from record id "start" on; the reply goes to the
	 * browser as the probe sends it.
	 */
	private String events(Host host) {
		// Without a connected probe there is nobody to ask, so an error is returned at once.
		ProbeHandler probe = host.getProbeIfConnected();
		if(probe == null) return JsonUtils.error("Probe is not connected");

		SRJson json = new SRJson();
		json.add("start", Web.getParameterLong(api.request, "start"));
		json.add("op", "events");
		// The probe receives "scheduledtasks|" followed by the JSON, for example
		// {"start":120,"op":"events"}. The empty return string means the probe's reply, routed
		// through api, is what reaches the browser.
		probe.addRequest(new ProbeRequest("scheduledtasks|" + json.toString(), api));
		return "";
	}
}
