/*
 * Maps the four SAPControl color strings onto enum constants, so JAXB can convert them in both
 * directions.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for STATE-COLOR: the display state of a process, alert or statistic.
 * 
 * <pre>
 * &lt;simpleType name="STATE-COLOR">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SAPControl-GRAY"/>
 *     &lt;enumeration value="SAPControl-GREEN"/>
 *     &lt;enumeration value="SAPControl-YELLOW"/>
 *     &lt;enumeration value="SAPControl-RED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "STATE-COLOR")
@XmlEnum
public enum STATECOLOR {

	/**
	 * The XmlEnumValue string, not the constant name, is what appears in XML; SAP_CONTROL_GRAY is
	 * written and read as SAPControl-GRAY.
	 */
	@XmlEnumValue("SAPControl-GRAY")
	SAP_CONTROL_GRAY("SAPControl-GRAY"),
	@XmlEnumValue("SAPControl-GREEN")
	SAP_CONTROL_GREEN("SAPControl-GREEN"),
	@XmlEnumValue("SAPControl-YELLOW")
	SAP_CONTROL_YELLOW("SAPControl-YELLOW"),
	@XmlEnumValue("SAPControl-RED")
	SAP_CONTROL_RED("SAPControl-RED");
	/**
	 * This repeats the XmlEnumValue text so value() can return the XML string directly. When a
	 * constant is edited, both strings must stay equal.
	 */
	private final String value;

	STATECOLOR(String v) {
		value = v;
	}

	/**
	 * Returns the XML form rather than the constant name; for example, SAP_CONTROL_RED.value()
	 * gives SAPControl-RED, while name() gives SAP_CONTROL_RED.
	 */
	public String value() {
		return value;
	}

}
