/*
 * Describes one ICM connection: its id, protocol, role, request type, peer and local endpoints,
 * two timeouts, the connection time and nihdl. Hyphenated elements are mapped through XmlElement
 * and the rest bind by field name. Instances are filled by JAXB field access and read through
 * getters.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ICMConnection complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ICMConnection", propOrder = { "conid", "protocol", "role", "requesttype", "peerAddress", "peerPort", "localAddress", "localPort", "procTimeout", "keepaliveTimeout", "connectionTime", "nihdl" })
public class ICMConnection {

	// conid is a string, so identifiers are compared as text, not as numbers.
	protected String conid;
	protected String protocol;
	protected String role;
	protected String requesttype;
	@XmlElement(name = "peer-address")
	protected String peerAddress;
	@XmlElement(name = "peer-port")
	protected int peerPort;
	@XmlElement(name = "local-address")
	protected String localAddress;
	@XmlElement(name = "local-port")
	protected int localPort;
	// Both timeouts are ints with no unit stated here, and an absent element gives 0.
	@XmlElement(name = "proc-timeout")
	protected int procTimeout;
	@XmlElement(name = "keepalive-timeout")
	protected int keepaliveTimeout;
	// The connection time is kept as unparsed text.
	@XmlElement(name = "connection-time")
	protected String connectionTime;
	// nihdl binds to an element of the same name and defaults to 0 when that element is absent.
	protected int nihdl;

	/**
	 * Gets the value of the conid property.
	 */
	public String getConid() {
		return conid;
	}

	/**
	 * Gets the value of the protocol property.
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Gets the value of the role property.
	 */
	public String getRole() {
		return role;
	}

	/**
	 * Gets the value of the requesttype property.
	 */
	public String getRequesttype() {
		return requesttype;
	}

	/**
	 * Gets the value of the peerAddress property.
	 */
	public String getPeerAddress() {
		return peerAddress;
	}

	/**
	 * Gets the value of the peerPort property.
	 */
	public int getPeerPort() {
		return peerPort;
	}

	/**
	 * Gets the value of the localAddress property.
	 */
	public String getLocalAddress() {
		return localAddress;
	}

	/**
	 * Gets the value of the localPort property.
	 */
	public int getLocalPort() {
		return localPort;
	}

	/**
	 * Gets the value of the procTimeout property.
	 */
	public int getProcTimeout() {
		return procTimeout;
	}

	/**
	 * Gets the value of the keepaliveTimeout property.
	 */
	public int getKeepaliveTimeout() {
		return keepaliveTimeout;
	}

	/**
	 * Gets the value of the connectionTime property.
	 */
	public String getConnectionTime() {
		return connectionTime;
	}

	/**
	 * Gets the value of the nihdl property.
	 */
	public int getNihdl() {
		return nihdl;
	}

}
