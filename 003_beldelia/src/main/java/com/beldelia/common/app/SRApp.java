/*
 * Holds the name, version and start time that helpers read: the instance checker uses name, and
 * the updater uses name and version. Subclasses supply all behaviour through the five abstract
 * methods.
 */
package com.beldelia.common.app;

/**
 * Base of an application run as a service or standalone. The constructor of a subclass only
 * prepares; init() hands over to MultiInstanceChecker, which calls start() once; tick() is driven
 * periodically; stop() closes everything.
 */
public abstract class SRApp {

	public String name = "";
	public String version = "";
	/** When the application object was built (ms since the epoch). */
	public long startTime = System.currentTimeMillis();

	public abstract void init();

	public abstract void start();

	public abstract void stop();

	/** Short status text, for example "Starting...". */
	public abstract String status();

	public abstract void tick();
}
