/*
 * Holds one file system's sizes and state. The constructor guarantees a non-null name, which
 * contains() relies on. size, free, used and usage are separate public fields, and nothing in this
 * class keeps them consistent with each other.
 */
package com.beldelia.common.host;

/**
 * A file system of a host, from its probe ("stores" of the stores|disks reply) or from the
 * CCMS file system values read over RFC. Sizes are in bytes.
 */
public class SRFileStore {
	public String name;
	public String label = "";
	public String description = "";
	public String UUID = "";
	public String mountPoint = "";
	public String fileSystem = "";
	public String logicalVolume = "";
	public String volume = "";
	public long size = 0;
	public long free = 0;
	public long used = 0;
	/** Used space in percent. */
	public double usage = 0;
	public boolean writable = true;
	/** False when the store was made from RFC data. */
	public boolean fromProbe = false;
	/** Time of the data that last reported the store. */
	public long updated = 0;
	/** Start of the current not-writable period, 0 when none. */
	public long timeWriteError = 0;

	public SRFileStore(String name) {
		// Null becomes empty text because contains() calls name.contains without a null check.
		this.name = name == null ? "" : name;
	}

	/**
	 * True when the name, label or description contains the text.
	 */
	public boolean contains(String text) {
		// Case-sensitive, and label and description are checked only when not null; contains("")
		// is true for every store.
		return name.contains(text) || (label != null && label.contains(text))
				|| (description != null && description.contains(text));
	}
}
