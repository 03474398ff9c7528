/*
 * Holds topology type codes as byte constants; the private constructor prevents instances.
 */
package com.beldelia.server.topology;

/**
 * Kinds of topology units, stored in sr_topology.type.
 */
public final class TopologyUnitType
{
	public static final byte HOST = 1;

	private TopologyUnitType()
	{
	}
}
