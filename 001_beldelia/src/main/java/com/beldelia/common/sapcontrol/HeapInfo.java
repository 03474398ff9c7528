/*
 * Describes one heap of a process: process name, type, current, committed, initial, maximum and
 * peak sizes, and a display state. JAXB fills the fields directly from elements named like the
 * fields. Callers read them through getters only.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for HeapInfo complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeapInfo", propOrder = { "processname", "type", "size", "commitSize", "initialSize", "maxSize", "maxUsedSize", "dispstatus" })
public class HeapInfo {

	protected String processname;
	protected String type;
	// The sizes are long, so values above Integer.MAX_VALUE (2147483647) stay intact; an absent
	// element leaves 0.
	protected long size;
	protected long commitSize;
	protected long initialSize;
	protected long maxSize;
	protected long maxUsedSize;
	// The element name is the same as the field name, dispstatus, so no XmlElement annotation is
	// needed here.
	protected STATECOLOR dispstatus;

	/**
	 * Gets the value of the processname property.
	 */
	public String getProcessname() {
		return processname;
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
	 * Gets the value of the commitSize property.
	 */
	public long getCommitSize() {
		return commitSize;
	}

	/**
	 * Gets the value of the initialSize property.
	 */
	public long getInitialSize() {
		return initialSize;
	}

	/**
	 * Gets the value of the maxSize property.
	 */
	public long getMaxSize() {
		return maxSize;
	}

	/**
	 * Gets the value of the maxUsedSize property.
	 */
	public long getMaxUsedSize() {
		return maxUsedSize;
	}

	/**
	 * Gets the value of the dispstatus property.
	 */
	public STATECOLOR getDispstatus() {
		return dispstatus;
	}

}
