/*
 * Describes one node of a flattened alert tree; a caller rebuilds the tree by following each
 * node's parent index into the same list. Capitalized elements are bound through XmlElement and
 * the others by their field names. Values are read through getters only.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AlertNode complex type.
 * <p>
 * Node of the alert tree; parent is the list index of the parent node (-1 for the root).
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlertNode", propOrder = { "name", "parent", "actualValue", "time", "alDescription", "alTime", "tid" })
public class AlertNode {

	protected String name;
	// This is a primitive int, so a missing parent element gives 0. That points at the first entry
	// of the list, not at the root's -1.
	protected int parent;
	@XmlElement(name = "ActualValue")
	protected STATECOLOR actualValue;
	@XmlElement(name = "Time")
	protected String time;
	@XmlElement(name = "AlDescription")
	protected String alDescription;
	@XmlElement(name = "AlTime")
	protected String alTime;
	@XmlElement(name = "Tid")
	protected String tid;

	/**
	 * Gets the value of the name property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the parent property.
	 */
	public int getParent() {
		return parent;
	}

	/**
	 * Gets the value of the actualValue property.
	 */
	public STATECOLOR getActualValue() {
		return actualValue;
	}

	/**
	 * Gets the value of the time property.
	 */
	public String getTime() {
		return time;
	}

	/**
	 * Gets the value of the alDescription property.
	 */
	public String getAlDescription() {
		return alDescription;
	}

	/**
	 * Gets the value of the alTime property.
	 */
	public String getAlTime() {
		return alTime;
	}

	/**
	 * Gets the value of the tid property.
	 */
	public String getTid() {
		return tid;
	}

}
