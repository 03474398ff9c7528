/*
 * Immutable rule: all three fields are final and set once by the constructor, and PROCESS is the
 * only filter type defined here.
 */
package com.beldelia.common.host;

/**
 * Recognises an application on a host: a process whose name equals keys means the application
 * named name runs there.
 */
public class SRProgramFilter {

	/** Filter type: match a process name. */
	public static final byte PROCESS = 1;

	public final String name;
	public final byte type;
	public final String keys;

	public SRProgramFilter(String name, byte type, String keys) {
		this.name = name;
		this.type = type;
		this.keys = keys;
	}
}
