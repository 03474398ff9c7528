package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GWGetClientListResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "client" })
@XmlRootElement(name = "GWGetClientListResponse", namespace = "urn:SAPControl")
public class GWGetClientListResponse {

	// Bound by field under the anonymous type; the element is named client, matching propOrder.
	protected ArrayOfGWClient client;

	/**
	 * Gets the value of the client property.
	 * 
	 * @return possible object is {@link ArrayOfGWClient }
	 * 
	 */
	public ArrayOfGWClient getClient() {
		// Null when the response has no client element, so check before calling getItem.
		return client;
	}

	/**
	 * Sets the value of the client property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfGWClient }
	 * 
	 */
	public void setClient(ArrayOfGWClient value) {
		client = value;
	}

}
