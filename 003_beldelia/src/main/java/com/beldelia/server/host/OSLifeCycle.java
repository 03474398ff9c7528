/*
 * Holds the name and the two support end times of one operating system release as final fields,
 * set once by the constructor.
 */
package com.beldelia.server.host;

/**
 * Support dates of one operating system release. Both times are epoch milliseconds: shortEnd is
 * the end of mainstream support, extended the end of extended support.
 */
public class OSLifeCycle
{
	public final String name;
	public final long shortEnd;
	public final long extended;

	public OSLifeCycle(String name, long shortEnd, long extended)
	{
		this.name = name;
		this.shortEnd = shortEnd;
		this.extended = extended;
	}
}
