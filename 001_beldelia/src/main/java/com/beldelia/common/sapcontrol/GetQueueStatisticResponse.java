package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetQueueStatisticResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queue" })
@XmlRootElement(name = "GetQueueStatisticResponse", namespace = "urn:SAPControl")
public class GetQueueStatisticResponse {

	// Bound by field to the queue element, which propOrder also names; a rename must update both.
	protected ArrayOfTaskHandlerQueue queue;

	/**
	 * Gets the value of the queue property.
	 * 
	 * @return possible object is {@link ArrayOfTaskHandlerQueue }
	 * 
	 */
	public ArrayOfTaskHandlerQueue getQueue() {
		// Null when the queue element is missing from the response.
		return queue;
	}

	/**
	 * Sets the value of the queue property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfTaskHandlerQueue }
	 * 
	 */
	public void setQueue(ArrayOfTaskHandlerQueue value) {
		queue = value;
	}

}
