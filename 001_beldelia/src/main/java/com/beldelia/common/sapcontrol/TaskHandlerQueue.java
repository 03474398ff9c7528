/*
 * Holds one XML record of six values that JAXB binds straight onto the fields, since the access
 * type is FIELD. There are no setters, so values arrive only by unmarshalling, and propOrder fixes
 * the element order as typ, now, high, max, writes, reads.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TaskHandlerQueue complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TaskHandlerQueue", propOrder = { "typ", "now", "high", "max", "writes", "reads" })
public class TaskHandlerQueue {

	// Stays null, and the ints stay 0, when the matching element is absent from the XML.
	protected String typ;
	protected int now;
	protected int high;
	protected int max;
	protected int writes;
	protected int reads;

	/**
	 * Gets the value of the typ property.
	 */
	public String getTyp() {
		return typ;
	}

	/**
	 * Gets the value of the now property.
	 */
	public int getNow() {
		return now;
	}

	/**
	 * Gets the value of the high property.
	 */
	public int getHigh() {
		return high;
	}

	/**
	 * Gets the value of the max property.
	 */
	public int getMax() {
		return max;
	}

	/**
	 * Gets the value of the writes property.
	 */
	public int getWrites() {
		return writes;
	}

	/**
	 * Gets the value of the reads property.
	 */
	public int getReads() {
		return reads;
	}

}
