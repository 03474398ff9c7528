/*
 * Serves the vCenter view of one host: connection state, login changes and the data the VCenter
 * object holds. get checks the host and group access, then requires host.vCenter() to be non-null,
 * so every op works on an existing VCenter. info and datastores are returned as VCenter produces
 * them, while status and hosts are built here.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.host.Host;
import com.beldelia.server.xapi.vmware.VCHost;
import com.beldelia.server.xapi.vmware.VCenter;

/**
 * vCenter of a host whose machine type is vCenter (4): connection state, login, and the data the
 * VCenter thread reads (about info, ESX hosts, datastores).
 */
public class SAPIVCenter {
	private RequestContainer api;

	public SAPIVCenter(RequestContainer api) {
		this.api = api;
	}

	public String get() {
		Host host = api.manager.hosts.get(Web.getParameterInteger(api.request, "id"));
		if(host == null || !api.getUser().groupAllowed(host.gidlist())) return JsonUtils.error("Incorrect host");
		// A host without a VCenter object gets an error before any op is read.
		VCenter vcenter = host.vCenter();
		if(vcenter == null) return JsonUtils.error("The host is not a vCenter");

		switch(Web.getParameterString(api.request, "op")) {
			case "status":
				return status(host, vcenter);
			case "setlogin":
				return setLogin(host);
			case "info":
				return vcenter.info();
			case "datastores":
				return vcenter.datastores();
			case "hosts":
				return hosts(vcenter);
		}
		return JsonUtils.error("Incorrect operation");
	}

	/**
	 * The reply carries the user name but never the password. "hostcount" is the size of the
	 * VCenter hosts map.
	 */
	private String status(Host host, VCenter vcenter) {
		SRJson json = new SRJson();
		json.add("connected", vcenter.connected());
		json.add("error", vcenter.error);
		json.add("status", vcenter.status);
		json.add("user", host.vcenterUser);
		json.add("hostcount", vcenter.hosts().size());
		return json.toString();
	}

	/**
	 * The VCenter thread reads the login on every tick, so the next tick connects with it. The
	 * login is stored with the host (units.osuser, ospassword encrypted with osuserupdated), where
	 * the hosts are loaded from at start.
	 */
	private String setLogin(Host host) {
		if(!api.adminUser()) return JsonUtils.error("Insufficient user privileges");
		String user = Web.getParameterString(api.request, "user");
		if(user.isEmpty()) return JsonUtils.error("Required field", "field", "user");
		String password = Web.getParameterString(api.request, "password");
		// One timestamp serves both the encryption of the password and the osuserupdated column,
		// so the stored time and the encrypted password always come from the same call.
		long now = System.currentTimeMillis();
		QueryResult saved = api.db.executeBlocked("update units set osuser=?,ospassword=?,osuserupdated=? where id=?", user,
				Crypto.encrypt(now + 147654, password), now, host.id);
		// Memory is updated only after the save succeeded, so memory never holds a login that the
		// database lacks.
		if(saved.error) return JsonUtils.error(saved.errorMessage);
		host.vcenterPassword = password;
		host.vcenterUser = user;
		return JsonUtils.success();
	}

	/**
	 * The keys are shortened for the client. "id" is the key of the VCenter hosts map, not a field
	 * of VCHost.
	 */
	private String hosts(VCenter vcenter) {
		SRJson json = new SRJson();
		SRJsonNode array = json.addArray("hosts");
		for(var entry : vcenter.hosts().entrySet()) {
			VCHost vh = entry.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id", entry.getKey());
			node.add("nm", vh.name);
			node.add("ut", vh.uptime);
			node.add("st", vh.status);
			node.add("mm", vh.maintenanceMode);
			node.add("cs", vh.connectionState);
			array.addToArray(node);
		}
		return json.toString();
	}
}
