/*
 * Holds one access point entry from a SAPControl XML reply: address, port, protocol, process name
 * and an active flag. JAXB fills the fields directly because the access type is FIELD. The class
 * offers only getters, so an instance is read-only once unmarshalled.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AccessPoint complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessPoint", propOrder = { "address", "port", "protocol", "processname", "active" })
public class AccessPoint {

	protected String address;
	// This is a primitive, so a reply without a port element leaves 0 here rather than null.
	protected int port;
	protected String protocol;
	protected String processname;
	// The flag is kept as text and nothing here turns it into a boolean, so callers compare the
	// string themselves.
	protected String active;

	/**
	 * Gets the value of the address property.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Gets the value of the port property.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Gets the value of the protocol property.
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Gets the value of the processname property.
	 */
	public String getProcessname() {
		return processname;
	}

	/**
	 * Gets the value of the active property.
	 */
	public String getActive() {
		return active;
	}

}
