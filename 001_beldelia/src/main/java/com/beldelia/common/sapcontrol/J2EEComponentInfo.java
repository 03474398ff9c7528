/*
 * Describes one J2EE component: name, type, startup mode, current and expected status, details,
 * and a display state. All values are bound by field name and read through getters.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for J2EEComponentInfo complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "J2EEComponentInfo", propOrder = { "name", "type", "startupmode", "status", "expectedstatus", "details", "dispstatus" })
public class J2EEComponentInfo {

	protected String name;
	protected String type;
	protected String startupmode;
	// status and expectedstatus are both strings, so a caller checking whether a component is in
	// its expected state compares them as text.
	protected String status;
	protected String expectedstatus;
	protected String details;
	// This is the only typed status field; the other status fields stay free text.
	protected STATECOLOR dispstatus;

	/**
	 * Gets the value of the name property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the type property.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the value of the startupmode property.
	 */
	public String getStartupmode() {
		return startupmode;
	}

	/**
	 * Gets the value of the status property.
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Gets the value of the expectedstatus property.
	 */
	public String getExpectedstatus() {
		return expectedstatus;
	}

	/**
	 * Gets the value of the details property.
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * Gets the value of the dispstatus property.
	 */
	public STATECOLOR getDispstatus() {
		return dispstatus;
	}

}
