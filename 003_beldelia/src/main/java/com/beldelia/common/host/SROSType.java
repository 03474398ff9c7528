/*
 * Maps a type byte to its display name; any value other than 1 to 3 gives "Unknown".
 */
package com.beldelia.common.host;

/**
 * Names of the operating system types: 0 unknown, 1 Windows, 2 Linux, 3 Unix.
 */
public class SROSType {

	public static String get(byte type) {
		switch (type) {
			case 1: return "Windows";
			case 2: return "Linux";
			case 3: return "Unix";
			default: return "Unknown";
		}
	}
}
