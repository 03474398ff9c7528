package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetAccessPointListResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "accesspoint" })
@XmlRootElement(name = "GetAccessPointListResponse", namespace = "urn:SAPControl")
public class GetAccessPointListResponse {

	// With field access the XML element name comes from this field, accesspoint, which propOrder
	// must also list.
	protected ArrayOfAccessPoint accesspoint;

	/**
	 * Gets the value of the accesspoint property.
	 * 
	 * @return possible object is {@link ArrayOfAccessPoint }
	 * 
	 */
	public ArrayOfAccessPoint getAccesspoint() {
		// Returns null if the accesspoint element is missing; guard before reading its items.
		return accesspoint;
	}

	/**
	 * Sets the value of the accesspoint property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfAccessPoint }
	 * 
	 */
	public void setAccesspoint(ArrayOfAccessPoint value) {
		accesspoint = value;
	}

}
