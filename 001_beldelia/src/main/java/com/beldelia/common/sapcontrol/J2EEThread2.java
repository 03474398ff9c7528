/*
 * Describes one J2EE thread: owning process name, start time, update times for its task and
 * subtask, and the task texts. It also holds the thread name, class name, user, pool, index, state
 * text and display state. JAXB fills the fields by field name and the class offers getters only.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for J2EEThread2 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "J2EEThread2", propOrder = { "processname", "startTime", "taskupdateTime", "subtaskupdateTime", "task", "subtask", "name", "classname", "user", "pool", "index", "state", "dispstatus" })
public class J2EEThread2 {

	protected String processname;
	protected String startTime;
	// The task and subtask update times are separate strings, and no ordering between them is
	// checked here.
	protected String taskupdateTime;
	protected String subtaskupdateTime;
	protected String task;
	protected String subtask;
	protected String name;
	protected String classname;
	protected String user;
	protected String pool;
	// index is the only numeric field and defaults to 0 when the element is missing.
	protected int index;
	// The state is free text, next to the typed dispstatus.
	protected String state;
	protected STATECOLOR dispstatus;

	/**
	 * Gets the value of the processname property.
	 */
	public String getProcessname() {
		return processname;
	}

	/**
	 * Gets the value of the startTime property.
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * Gets the value of the taskupdateTime property.
	 */
	public String getTaskupdateTime() {
		return taskupdateTime;
	}

	/**
	 * Gets the value of the subtaskupdateTime property.
	 */
	public String getSubtaskupdateTime() {
		return subtaskupdateTime;
	}

	/**
	 * Gets the value of the task property.
	 */
	public String getTask() {
		return task;
	}

	/**
	 * Gets the value of the subtask property.
	 */
	public String getSubtask() {
		return subtask;
	}

	/**
	 * Gets the value of the name property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the classname property.
	 */
	public String getClassname() {
		return classname;
	}

	/**
	 * Gets the value of the user property.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Gets the value of the pool property.
	 */
	public String getPool() {
		return pool;
	}

	/**
	 * Gets the value of the index property.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Gets the value of the state property.
	 */
	public String getState() {
		return state;
	}

	/**
	 * Gets the value of the dispstatus property.
	 */
	public STATECOLOR getDispstatus() {
		return dispstatus;
	}

}
