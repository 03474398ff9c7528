/*
 * Holds a host's OS texts. setType() derives the numeric type named by SROSType and the fullName
 * from those texts, and isWindows() reads that type.
 */
package com.beldelia.common.host;

/**
 * Operating system of a host, filled from the probe's hardwareinfo reply.
 */
public class SROS {
	/** os.all: the whole OS text. */
	public String all = "";
	public String family = "";
	public String manufacturer = "";
	public String bitness = "";
	public String version = "";
	/** os.version.build */
	public String build = "";
	/** os.version.codename */
	public String codeName = "";
	/** os.version.version */
	public String version2 = "";
	public String elevated = "";
	/** Display name, e.g. manufacturer, family and version. */
	public String name = "";
	public String fullName = "";
	/** SROSType: 0 unknown, 1 Windows, 2 Linux, 3 Unix. */
	public byte type = 0;

	public boolean isWindows() {
		return type == 1;
	}

	/**
	 * Sets type from the family and OS text, and fullName from the OS text. Leaves a known type
	 * as it is when the texts name no OS.
	 */
	public void setType() {
		// Family and OS text are joined and lowercased, so a keyword in either counts, e.g. family
		// "Windows" or an OS text "SUSE Linux Enterprise".
		String s = ((family == null ? "" : family) + " " + (all == null ? "" : all)).toLowerCase();
		// Windows is tested first, then Linux names, then Unix names, so a text that contains both
		// "windows" and "linux" gives Windows.
		if (s.contains("windows")) type = 1;
		else if (s.contains("linux") || s.contains("ubuntu") || s.contains("sles") || s.contains("suse")
				|| s.contains("red hat") || s.contains("centos") || s.contains("debian")) type = 2;
		else if (s.contains("aix") || s.contains("hp-ux") || s.contains("sunos") || s.contains("solaris")
				|| s.contains("unix")) type = 3;
		// A blank OS text leaves the previous fullName in place.
		if (all != null && !all.isBlank()) fullName = all;
	}
}
