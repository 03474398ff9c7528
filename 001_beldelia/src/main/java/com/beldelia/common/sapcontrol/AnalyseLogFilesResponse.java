package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AnalyseLogFilesResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AnalyseLogFilesResponse", propOrder = { "format", "fields" })
@XmlRootElement(name = "AnalyseLogFilesResponse", namespace = "urn:SAPControl")
public class AnalyseLogFilesResponse {

	// Field access binds these fields directly; each name must stay listed in propOrder, and
	// format must precede fields in the XML.
	protected String format;
	// required only shapes the schema; without schema validation a missing fields element still
	// unmarshals, leaving getFields null.
	@XmlElement(required = true)
	protected ArrayOfString fields;

	/**
	 * Gets the value of the format property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Sets the value of the format property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFormat(String value) {
		format = value;
	}

	/**
	 * Gets the value of the fields property.
	 * 
	 * @return possible object is {@link ArrayOfString }
	 * 
	 */
	public ArrayOfString getFields() {
		return fields;
	}

	/**
	 * Sets the value of the fields property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfString }
	 * 
	 */
	public void setFields(ArrayOfString value) {
		fields = value;
	}

}
