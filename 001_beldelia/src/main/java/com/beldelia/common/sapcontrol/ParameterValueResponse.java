/*
 * Binds the ParameterValueResponse element of the urn:SAPControl namespace directly as a root
 * element and exposes its single value string.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ParameterValueResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterValueResponse", propOrder = { "value" })
@XmlRootElement(name = "ParameterValueResponse", namespace = "urn:SAPControl")
public class ParameterValueResponse {

	// The value stays raw text and is null when the element is absent.
	protected String value;

	/**
	 * Gets the value of the value property.
	 */
	public String getValue() {
		return value;
	}

}
