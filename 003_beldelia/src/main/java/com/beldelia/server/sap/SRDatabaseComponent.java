/*
 * Holds four text fields of one database component, all volatile, so values set by one thread are
 * seen by readers on others.
 */
package com.beldelia.server.sap;

/**
 * A component of a monitored database with its status, as reported by the host agent.
 */
public class SRDatabaseComponent
{
	public volatile String name = "";
	public volatile String description = "";
	public volatile String statusText = "";
	public volatile String statusDescription = "";
}
