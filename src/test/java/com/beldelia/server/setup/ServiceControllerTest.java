/*
 * Drives ServiceController through not installed, stopped, running and stopped again, changing the
 * service with the sc and net programs from stubs/windows. It then points the controller at a
 * program that does not exist to reach the error state. Each step forces a check and then polls
 * the status field until it changes.
 */
package com.beldelia.server.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.app.WindowsCommandExecuter;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The setup's status line follows what the service manager (the stand-in in stubs/windows) reports. */
class ServiceControllerTest {

	static final String NAME = "BeldeLia Monitoring";
	/**
	 * An absolute path built from the working directory, with a trailing slash so program names
	 * can be appended directly.
	 */
	static final String BIN = Path.of("../../stubs/windows").toAbsolutePath().normalize() + "/";

	@Test
	void statusFollowsTheServiceManager() throws Exception {
		// Removes any service left from an earlier run, ignoring the result, so the first check
		// starts from not installed.
		WindowsCommandExecuter.executeWithResponse(BIN + "sc", "delete", NAME);
		System.setProperty("beldelia.serviceControl", BIN + "sc");
		ServiceController controller = new ServiceController();
		await(controller, ServiceStatus.NOT_INSTALLED, "Service is not installed.");

		assertTrue(!WindowsCommandExecuter.executeWithResponse(BIN + "sc", "create", NAME, "binPath=", "exec sleep 60").error);
		await(controller, ServiceStatus.STOPPED, "Service is installed but not running.");
		assertTrue(!WindowsCommandExecuter.executeWithResponse(BIN + "net", "start", NAME).error);
		await(controller, ServiceStatus.RUNNING, "Service is running");
		assertTrue(!WindowsCommandExecuter.executeWithResponse(BIN + "net", "stop", NAME).error);
		await(controller, ServiceStatus.STOPPED, "Service is installed but not running.");
		WindowsCommandExecuter.executeWithResponse(BIN + "sc", "delete", NAME);

		// a service manager that cannot be asked is an error, not a state of the service
		System.setProperty("beldelia.serviceControl", BIN + "missing");
		ServiceController broken = new ServiceController();
		await(broken, ServiceStatus.ERROR, null);
		assertTrue(broken.message.startsWith("Cannot check service - Cannot run"), broken.message);
		System.clearProperty("beldelia.serviceControl");
	}

	private static void await(ServiceController controller, byte status, String message) throws InterruptedException {
		// force asks for a check now. The loop then waits up to 50 × 100 ms = 5 s for the status,
		// and a null message skips the text check.
		controller.force();
		for (int i = 0; i < 50 && controller.status != status; i++)
			Thread.sleep(100);
		assertEquals(status, controller.status, controller.message);
		if (message != null) assertEquals(message, controller.message);
	}
}
