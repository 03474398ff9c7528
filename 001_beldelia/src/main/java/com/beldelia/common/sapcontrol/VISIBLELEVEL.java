package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VISIBLE-LEVEL.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="VISIBLE-LEVEL">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="SAPControl-UNKNOWN"/>
 *     &lt;enumeration value="SAPControl-OPERATOR"/>
 *     &lt;enumeration value="SAPControl-EXPERT"/>
 *     &lt;enumeration value="SAPControl-DEVELOPER"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "VISIBLE-LEVEL")
@XmlEnum
public enum VISIBLELEVEL {

    /**
     * Wire strings differ from the constant names, so JAXB maps them through these annotations.
     * The constructor string must match, because fromValue compares against it.
     */
    @XmlEnumValue("SAPControl-UNKNOWN")
    SAP_CONTROL_UNKNOWN("SAPControl-UNKNOWN"),
    @XmlEnumValue("SAPControl-OPERATOR")
    SAP_CONTROL_OPERATOR("SAPControl-OPERATOR"),
    @XmlEnumValue("SAPControl-EXPERT")
    SAP_CONTROL_EXPERT("SAPControl-EXPERT"),
    @XmlEnumValue("SAPControl-DEVELOPER")
    SAP_CONTROL_DEVELOPER("SAPControl-DEVELOPER");
    private final String value;

    VISIBLELEVEL(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match; null or an unknown string throws IllegalArgumentException.
     * valueOf would expect constant names such as SAP_CONTROL_EXPERT instead.
     */
    public static VISIBLELEVEL fromValue(String v) {
        for (VISIBLELEVEL c: VISIBLELEVEL.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
