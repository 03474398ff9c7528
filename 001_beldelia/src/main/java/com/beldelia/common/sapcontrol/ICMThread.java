/*
 * Describes one ICM worker thread: numeric id, name, request count, current request type and
 * status. Fields are bound by their field names and read through getters.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ICMThread complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ICMThread", propOrder = { "id", "name", "requests", "requesttype", "status" })
public class ICMThread {

	protected int id;
	protected String name;
	// requests defaults to 0 when missing, so a thread with no requests and an absent count look
	// alike.
	protected int requests;
	protected String requesttype;
	// The status stays free text rather than a STATECOLOR.
	protected String status;

	/**
	 * Gets the value of the id property.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the value of the name property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the requests property.
	 */
	public int getRequests() {
		return requests;
	}

	/**
	 * Gets the value of the requesttype property.
	 */
	public String getRequesttype() {
		return requesttype;
	}

	/**
	 * Gets the value of the status property.
	 */
	public String getStatus() {
		return status;
	}

}
