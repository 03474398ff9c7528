package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ABAPGetWPTableResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workprocess" })
@XmlRootElement(name = "ABAPGetWPTableResponse", namespace = "urn:SAPControl")
public class ABAPGetWPTableResponse {

	// With field access JAXB binds this field, not the getter, so its name is the XML element name
	// and must match the entry in propOrder.
	protected ArrayOfWorkProcess workprocess;

	/**
	 * Gets the value of the workprocess property.
	 * 
	 * @return possible object is {@link ArrayOfWorkProcess }
	 * 
	 */
	public ArrayOfWorkProcess getWorkprocess() {
		// Returns null when the response carries no workprocess element.
		return workprocess;
	}

	/**
	 * Sets the value of the workprocess property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfWorkProcess }
	 * 
	 */
	public void setWorkprocess(ArrayOfWorkProcess value) {
		workprocess = value;
	}

}
