package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GWClient complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GWClient", propOrder = { "index", "luname", "tpname", "type", "address",
		"lastrequest", "state" })
public class GWClient {

	// JAXB reads and writes these fields directly, and propOrder fixes the element order index,
	// luname, tpname, type, address, lastrequest, state; renaming a field without updating
	// propOrder breaks JAXB context creation.
	protected int index;
	// The String fields are null when their element is absent from the response.
	protected String luname;
	protected String tpname;
	protected String type;
	protected String address;
	protected String lastrequest;
	protected String state;

	/**
	 * Gets the value of the index property.
	 * 
	 */
	public int getIndex() {
		// index is a primitive, so a missing index element reads as 0, indistinguishable from a
		// client at index 0.
		return index;
	}

	/**
	 * Sets the value of the index property.
	 * 
	 */
	public void setIndex(int value) {
		// When marshalled, index is always written, since a primitive int is never omitted.
		index = value;
	}

	/**
	 * Gets the value of the luname property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLuname() {
		return luname;
	}

	/**
	 * Sets the value of the luname property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLuname(String value) {
		luname = value;
	}

	/**
	 * Gets the value of the tpname property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTpname() {
		return tpname;
	}

	/**
	 * Sets the value of the tpname property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTpname(String value) {
		tpname = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		type = value;
	}

	/**
	 * Gets the value of the address property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Sets the value of the address property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAddress(String value) {
		address = value;
	}

	/**
	 * Gets the value of the lastrequest property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLastrequest() {
		return lastrequest;
	}

	/**
	 * Sets the value of the lastrequest property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLastrequest(String value) {
		lastrequest = value;
	}

	/**
	 * Gets the value of the state property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getState() {
		return state;
	}

	/**
	 * Sets the value of the state property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setState(String value) {
		state = value;
	}

}
