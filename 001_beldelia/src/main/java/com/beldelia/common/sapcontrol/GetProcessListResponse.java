package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetProcessListResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "process" })
@XmlRootElement(name = "GetProcessListResponse", namespace = "urn:SAPControl")
public class GetProcessListResponse {

	// JAXB binds this field to the process element; propOrder must keep naming it process.
	protected ArrayOfOSProcess process;

	/**
	 * Gets the value of the process property.
	 * 
	 * @return possible object is {@link ArrayOfOSProcess }
	 * 
	 */
	public ArrayOfOSProcess getProcess() {
		// Null if the response lacks a process element, so check before calling getItem.
		return process;
	}

	/**
	 * Sets the value of the process property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfOSProcess }
	 * 
	 */
	public void setProcess(ArrayOfOSProcess value) {
		process = value;
	}

}
