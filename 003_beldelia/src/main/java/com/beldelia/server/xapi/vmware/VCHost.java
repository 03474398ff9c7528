/*
 * Holds the last state read for one ESX host. tick() fetches five properties of its managed object
 * in one call and copies them into volatile fields, which other threads read without locking.
 */
package com.beldelia.server.xapi.vmware;

import com.beldelia.common.utils.Debugger;
import com.vmware.vim25.ManagedObjectReference;

/**
 * An ESX host (HostSystem) managed by a vCenter. Discovery fills the fields for every host;
 * tick() reads them again for this host alone.
 */
public class VCHost {

	private final VCenter vcenter;
	/**
	 * Reference to the host's managed object; it stays fixed for the life of this object.
	 */
	private final ManagedObjectReference mor;

	public volatile String name = "";
	/** Seconds since the host booted (summary.quickStats.uptime). */
	public volatile long uptime;
	/** Overall status: gray, green, yellow or red. */
	public volatile String status = "";
	/** "true" while the host is in maintenance mode. */
	public volatile String maintenanceMode = "";
	/** connected, disconnected or notResponding. */
	public volatile String connectionState = "";

	public VCHost(VCenter vcenter, ManagedObjectReference mor) {
		this.vcenter = vcenter;
		this.mor = mor;
	}

	/**
	 * Refreshes the host's values. Does nothing while the vCenter is not connected; a host that no
	 * longer exists keeps its last values.
	 */
	public void tick() {
		VMwareConnection connection = vcenter.connection();
		if (connection == null || !vcenter.connected()) return;
		try {
			VCPropertyMap values = connection.properties(mor, "name", "overallStatus", "runtime.inMaintenanceMode",
					"runtime.connectionState", "summary.quickStats.uptime");
			// A null property map leaves every field unchanged.
			if (values == null) return;
			name = values.get("name");
			// Fields are copied one by one, so an exception part way through leaves earlier fields
			// updated and later ones at their old values.
			uptime = values.getLong("summary.quickStats.uptime");
			status = values.get("overallStatus");
			maintenanceMode = values.get("runtime.inMaintenanceMode");
			connectionState = values.get("runtime.connectionState");
		} catch (Exception ex) {
			// The message uses the current name field, which may come from this read or an earlier
			// one, and is empty before the first.
			Debugger.error("vCenter host " + name + " cannot be read: " + ex.getMessage());
		}
	}
}
