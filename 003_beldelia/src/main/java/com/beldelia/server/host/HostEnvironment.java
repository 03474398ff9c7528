/*
 * Short code strings for host environment kinds; the private constructor blocks instances.
 */
package com.beldelia.server.host;

public final class HostEnvironment
{

    private HostEnvironment() {}

	public static final String UNKNOWN = "UNK";
	public static final String DEVELOPMENT = "DEV";
	public static final String PRODUCTION = "PRD";
	public static final String QA = "QAS";
}
