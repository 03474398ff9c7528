/*
 * Describes one J2EE process: name, pid, type, restart setting, exit code, a color state with its
 * text, and start and elapsed times. It also holds restart and error counts, cpu, a debug value, a
 * cluster id and a telnet port. Fields bind by their own names under JAXB field access and are
 * read only through getters.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for J2EEProcess2 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "J2EEProcess2", propOrder = { "name", "pid", "type", "restart", "exitCode", "state", "statetext", "startTime", "elapsedTime", "restartCount", "errorCount", "cpu", "debug", "clusterId", "telnetPort" })
public class J2EEProcess2 {

	protected String name;
	// An absent numeric element such as pid leaves 0, which cannot be told apart from a reported
	// 0.
	protected int pid;
	protected String type;
	protected String restart;
	// The exit code is a string rather than an int, so it is kept exactly as sent.
	protected String exitCode;
	// The state is typed as STATECOLOR, while statetext beside it is free text.
	protected STATECOLOR state;
	protected String statetext;
	// Start and elapsed times stay as unparsed strings.
	protected String startTime;
	protected String elapsedTime;
	protected int restartCount;
	protected int errorCount;
	protected int cpu;
	// debug is a string, not a boolean.
	protected String debug;
	protected int clusterId;
	protected int telnetPort;

	/**
	 * Gets the value of the name property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the pid property.
	 */
	public int getPid() {
		return pid;
	}

	/**
	 * Gets the value of the type property.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the value of the restart property.
	 */
	public String getRestart() {
		return restart;
	}

	/**
	 * Gets the value of the exitCode property.
	 */
	public String getExitCode() {
		return exitCode;
	}

	/**
	 * Gets the value of the state property.
	 */
	public STATECOLOR getState() {
		return state;
	}

	/**
	 * Gets the value of the statetext property.
	 */
	public String getStatetext() {
		return statetext;
	}

	/**
	 * Gets the value of the startTime property.
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * Gets the value of the elapsedTime property.
	 */
	public String getElapsedTime() {
		return elapsedTime;
	}

	/**
	 * Gets the value of the restartCount property.
	 */
	public int getRestartCount() {
		return restartCount;
	}

	/**
	 * Gets the value of the errorCount property.
	 */
	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * Gets the value of the cpu property.
	 */
	public int getCpu() {
		return cpu;
	}

	/**
	 * Gets the value of the debug property.
	 */
	public String getDebug() {
		return debug;
	}

	/**
	 * Gets the value of the clusterId property.
	 */
	public int getClusterId() {
		return clusterId;
	}

	/**
	 * Gets the value of the telnetPort property.
	 */
	public int getTelnetPort() {
		return telnetPort;
	}

}
