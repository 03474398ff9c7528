/*
 * Carries one alert from a SAPControl reply: the object and attribute it concerns, a color value,
 * a description, a time and a tid. The XmlElement annotations bind the capitalized element names
 * onto the lower-case fields. The class offers getters only.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Alert complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Alert", propOrder = { "object", "attribute", "value", "description", "time", "tid" })
public class Alert {

	@XmlElement(name = "Object")
	protected String object;
	@XmlElement(name = "Attribute")
	protected String attribute;
	// The element text must equal one of the XmlEnumValue strings in STATECOLOR to become a
	// constant.
	@XmlElement(name = "Value")
	protected STATECOLOR value;
	@XmlElement(name = "Description")
	protected String description;
	// The time stays a raw string, and no date parsing happens here, so ordering alerts by time is
	// left to the caller.
	@XmlElement(name = "Time")
	protected String time;
	@XmlElement(name = "Tid")
	protected String tid;

	/**
	 * Gets the value of the object property.
	 */
	public String getObject() {
		return object;
	}

	/**
	 * Gets the value of the attribute property.
	 */
	public String getAttribute() {
		return attribute;
	}

	/**
	 * Gets the value of the value property.
	 */
	public STATECOLOR getValue() {
		return value;
	}

	/**
	 * Gets the value of the description property.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the value of the time property.
	 */
	public String getTime() {
		return time;
	}

	/**
	 * Gets the value of the tid property.
	 */
	public String getTid() {
		return tid;
	}

}
