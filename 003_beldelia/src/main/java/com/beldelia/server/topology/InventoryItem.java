/*
 * Immutable value the inventory scan creates for each answering address, holding its IP, its
 * resolved name (empty when there is none) and its answer time.
 */
package com.beldelia.server.topology;

/**
 * An address found by the inventory scan that answered a ping. pingTime is the epoch
 * milliseconds of the last answer.
 */
public class InventoryItem
{
	public final String ip;
	public final String name;
	public final long pingTime;

	public InventoryItem(String ip, String name, long pingTime)
	{
		this.ip = ip;
		this.name = name;
		this.pingTime = pingTime;
	}
}
