package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetAlertsResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetAlertsResponse", propOrder = { "rootTidName", "alert" })
@XmlRootElement(name = "GetAlertsResponse", namespace = "urn:SAPControl")
public class GetAlertsResponse {

	// Maps the capitalised RootTidName element onto this field; propOrder names the Java field,
	// rootTidName, not the XML name.
	@XmlElement(name = "RootTidName")
	protected String rootTidName;
	// required affects the generated schema only; an unvalidated response without alert still
	// unmarshals and getAlert returns null.
	@XmlElement(required = true)
	protected ArrayOfAlert alert;

	/**
	 * Gets the value of the rootTidName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRootTidName() {
		return rootTidName;
	}

	/**
	 * Sets the value of the rootTidName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRootTidName(String value) {
		rootTidName = value;
	}

	/**
	 * Gets the value of the alert property.
	 * 
	 * @return possible object is {@link ArrayOfAlert }
	 * 
	 */
	public ArrayOfAlert getAlert() {
		return alert;
	}

	/**
	 * Sets the value of the alert property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfAlert }
	 * 
	 */
	public void setAlert(ArrayOfAlert value) {
		alert = value;
	}

}
