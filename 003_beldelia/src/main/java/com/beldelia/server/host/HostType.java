/*
 * Byte codes for a host's machine type; the collector sets PHYSICAL or VIRTUAL only while the type
 * is UNKNOWN.
 */
package com.beldelia.server.host;

public class HostType {
    public static final byte UNKNOWN = 0;
	public static final byte PHYSICAL = 1;
    public static final byte VIRTUAL = 2;
    public static final byte DEVICE = 3;
    public static final byte VCENTER = 4;
    public static final byte URL = 5;
    public static final byte SAPROUTER = 6;
}
