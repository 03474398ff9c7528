/*
 * update() runs update.bat without any version test of its own, so the only version check is in
 * check().
 */
package com.beldelia.common.app;

import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

/**
 * Checks the update host for a newer server version and launches the external updater
 * (update.bat in the install folder), which stops the service, replaces the files and starts it
 * again.
 */
public class SRUpdater {

	private static final String UPDATER = "update.bat";

	private final SRApp app;
	private final String updateHost;

	public SRUpdater(SRApp app, String updateHost) {
		this.app = app;
		this.updateHost = updateHost;
	}

	/**
	 * Success (with the latest version as value) only when the update host publishes a server
	 * version that differs from the running one; an error when it cannot be read or is the same.
	 */
	public CallResult check() {
		// Fetches the versions document from the update host over HTTPS and takes its "server"
		// field; a blank value means it could not be read.
		JsonNode json = Jackson.create(Utils.textFromURL("https://" + updateHost + "/ops.php?op=versions"));
		String latest = Jackson.read(json, "server");
		if (latest.isBlank()) return CallResult.error("Cannot check new version of " + app.name);
		// Any difference counts as new, so a host that publishes a version older than the running
		// one still yields success.
		if (latest.equals(app.version)) return CallResult.error(app.name + " is up to date (" + app.version + ")");
		// The updater is looked up relative to the working directory, the same folder update()
		// runs it from.
		if (!new File(UPDATER).isFile()) return CallResult.error("Updater not found: " + new File(UPDATER).getAbsolutePath());
		return CallResult.success(latest);
	}

	/** Launches the updater in its own window and returns at once. */
	public CallResult update() {
		return WindowsCommandExecuter.executeRuntime("cmd", "/c", "start", UPDATER);
	}
}
