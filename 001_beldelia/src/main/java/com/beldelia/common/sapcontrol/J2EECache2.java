/*
 * Describes one cache of a J2EE process. It holds identity fields (process name, description,
 * owner, type), byte sizes as long, object and operation counters as int, an update time and a
 * display state. No XmlElement is used, so JAXB binds every element by field name. propOrder fixes
 * the order of all nineteen elements, and getters are the only access.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for J2EECache2 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "J2EECache2", propOrder = { "processname", "description", "owner", "type", "size", "attrSize", "keysSize", "cachedObjects", "usedObjects", "puts", "gets", "hits", "changes", "removes", "evictions", "instanceInvalidations", "clusterInvalidations", "updateTime", "dispstatus" })
public class J2EECache2 {

	protected String processname;
	protected String description;
	protected String owner;
	protected String type;
	// The three sizes are long while the counters below are int; absent elements read as 0 in both
	// cases.
	protected long size;
	protected long attrSize;
	protected long keysSize;
	protected int cachedObjects;
	protected int usedObjects;
	protected int puts;
	// A hit ratio is left to the caller, for example 750 hits out of 1000 gets is 75 percent. With
	// 0 gets the caller must guard against division by zero.
	protected int gets;
	protected int hits;
	protected int changes;
	protected int removes;
	// Invalidations are counted in two separate ints, one for the instance and one for the
	// cluster.
	protected int evictions;
	protected int instanceInvalidations;
	protected int clusterInvalidations;
	// The update time is kept as text with no date parsing.
	protected String updateTime;
	// This is null if the reply omits the element.
	protected STATECOLOR dispstatus;

	/**
	 * Gets the value of the processname property.
	 */
	public String getProcessname() {
		return processname;
	}

	/**
	 * Gets the value of the description property.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the value of the owner property.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Gets the value of the type property.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the value of the size property.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Gets the value of the attrSize property.
	 */
	public long getAttrSize() {
		return attrSize;
	}

	/**
	 * Gets the value of the keysSize property.
	 */
	public long getKeysSize() {
		return keysSize;
	}

	/**
	 * Gets the value of the cachedObjects property.
	 */
	public int getCachedObjects() {
		return cachedObjects;
	}

	/**
	 * Gets the value of the usedObjects property.
	 */
	public int getUsedObjects() {
		return usedObjects;
	}

	/**
	 * Gets the value of the puts property.
	 */
	public int getPuts() {
		return puts;
	}

	/**
	 * Gets the value of the gets property.
	 */
	public int getGets() {
		return gets;
	}

	/**
	 * Gets the value of the hits property.
	 */
	public int getHits() {
		return hits;
	}

	/**
	 * Gets the value of the changes property.
	 */
	public int getChanges() {
		return changes;
	}

	/**
	 * Gets the value of the removes property.
	 */
	public int getRemoves() {
		return removes;
	}

	/**
	 * Gets the value of the evictions property.
	 */
	public int getEvictions() {
		return evictions;
	}

	/**
	 * Gets the value of the instanceInvalidations property.
	 */
	public int getInstanceInvalidations() {
		return instanceInvalidations;
	}

	/**
	 * Gets the value of the clusterInvalidations property.
	 */
	public int getClusterInvalidations() {
		return clusterInvalidations;
	}

	/**
	 * Gets the value of the updateTime property.
	 */
	public String getUpdateTime() {
		return updateTime;
	}

	/**
	 * Gets the value of the dispstatus property.
	 */
	public STATECOLOR getDispstatus() {
		return dispstatus;
	}

}
