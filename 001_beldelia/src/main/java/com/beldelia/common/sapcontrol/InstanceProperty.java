/*
 * Holds one instance property as three strings: the property name, its type and its value. Because
 * everything is text, any numeric or typed reading of value must use propertytype and happen in
 * the caller.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InstanceProperty complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstanceProperty", propOrder = { "property", "propertytype", "value" })
public class InstanceProperty {

	protected String property;
	protected String propertytype;
	protected String value;

	/**
	 * Gets the value of the property property.
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * Gets the value of the propertytype property.
	 */
	public String getPropertytype() {
		return propertytype;
	}

	/**
	 * Gets the value of the value property.
	 */
	public String getValue() {
		return value;
	}

}
