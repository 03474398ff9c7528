/*
 * Describes one operating-system process: name, description, display state with its text, start
 * and elapsed time, and pid. Fields bind by their own names through JAXB field access, and only
 * getters are offered.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OSProcess complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OSProcess", propOrder = { "name", "description", "dispstatus", "textstatus", "starttime", "elapsedtime", "pid" })
public class OSProcess {

	protected String name;
	protected String description;
	// dispstatus is typed as STATECOLOR, while textstatus next to it keeps the state as text.
	protected STATECOLOR dispstatus;
	protected String textstatus;
	protected String starttime;
	protected String elapsedtime;
	// pid is an int and reads 0 when the element is absent.
	protected int pid;

	/**
	 * Gets the value of the name property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the description property.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the value of the dispstatus property.
	 */
	public STATECOLOR getDispstatus() {
		return dispstatus;
	}

	/**
	 * Gets the value of the textstatus property.
	 */
	public String getTextstatus() {
		return textstatus;
	}

	/**
	 * Gets the value of the starttime property.
	 */
	public String getStarttime() {
		return starttime;
	}

	/**
	 * Gets the value of the elapsedtime property.
	 */
	public String getElapsedtime() {
		return elapsedtime;
	}

	/**
	 * Gets the value of the pid property.
	 */
	public int getPid() {
		return pid;
	}

}
