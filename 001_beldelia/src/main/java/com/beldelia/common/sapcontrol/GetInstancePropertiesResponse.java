package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetInstancePropertiesResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "properties" })
@XmlRootElement(name = "GetInstancePropertiesResponse", namespace = "urn:SAPControl")
public class GetInstancePropertiesResponse {

	// Field access binds properties directly as the element of that name; propOrder must list the
	// same field name.
	protected ArrayOfInstanceProperties properties;

	/**
	 * Gets the value of the properties property.
	 * 
	 * @return possible object is {@link ArrayOfInstanceProperties }
	 * 
	 */
	public ArrayOfInstanceProperties getProperties() {
		// Null when the properties element is absent.
		return properties;
	}

	/**
	 * Sets the value of the properties property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfInstanceProperties }
	 * 
	 */
	public void setProperties(ArrayOfInstanceProperties value) {
		properties = value;
	}

}
