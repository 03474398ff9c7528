package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetVersionInfoResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "version" })
@XmlRootElement(name = "GetVersionInfoResponse", namespace = "urn:SAPControl")
public class GetVersionInfoResponse {

	// Field access maps this field to the version element; propOrder must keep the same name.
	protected ArrayOfInstanceVersionInfo version;

	/**
	 * Gets the value of the version property.
	 * 
	 * @return possible object is {@link ArrayOfInstanceVersionInfo }
	 * 
	 */
	public ArrayOfInstanceVersionInfo getVersion() {
		// Returns null when the response carries no version element; guard before reading its
		// items.
		return version;
	}

	/**
	 * Sets the value of the version property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfInstanceVersionInfo }
	 * 
	 */
	public void setVersion(ArrayOfInstanceVersionInfo value) {
		version = value;
	}

}
