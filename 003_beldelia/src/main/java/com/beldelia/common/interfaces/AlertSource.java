package com.beldelia.common.interfaces;

/**
 * An object alerts can be raised for (host, system, instance, database, the server itself).
 */
public interface AlertSource {
	/** Short text naming the source, shown next to its alerts and alert settings. */
	String description();
}
