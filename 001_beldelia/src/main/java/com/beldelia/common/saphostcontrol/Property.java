/*
 * A key and value pair that JAXB fills through its fields. With no setters, both strings come only
 * from unmarshalling and stay null when their element is missing.
 */
package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Property complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Property", propOrder = { "mKey", "mValue" })
public class Property {

	protected String mKey;
	protected String mValue;

	/**
	 * Gets the value of the mKey property.
	 */
	public String getMKey() {
		return mKey;
	}

	/**
	 * Gets the value of the mValue property.
	 */
	public String getMValue() {
		return mValue;
	}

}
