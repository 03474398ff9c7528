/*
 * Maps each database status to the exact string that appears in the SOAP XML, in both directions.
 * JAXB reads and writes the constants through their XmlEnumValue annotations, while value() and
 * fromValue use the string passed to each constant's constructor. The enum keeps no other state,
 * and both paths depend on those two strings staying identical.
 */
package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für DatabaseStatus.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <pre>
 * &lt;simpleType name="DatabaseStatus"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="SAPHostControl-DB-UNKNOWN"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-STOPPED"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-STOPPING"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-RUNNING"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-STARTING"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-WARNING"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-INSERVICE"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-ERROR"/&gt;
 *     &lt;enumeration value="SAPHostControl-DB-LAST"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "DatabaseStatus")
@XmlEnum
public enum DatabaseStatus {

    /**
     * The annotation text and the constructor argument must change together; otherwise JAXB and
     * fromValue would disagree on the same constant.
     */
    @XmlEnumValue("SAPHostControl-DB-UNKNOWN")
    SAP_HOST_CONTROL_DB_UNKNOWN("SAPHostControl-DB-UNKNOWN"),
    @XmlEnumValue("SAPHostControl-DB-STOPPED")
    SAP_HOST_CONTROL_DB_STOPPED("SAPHostControl-DB-STOPPED"),
    @XmlEnumValue("SAPHostControl-DB-STOPPING")
    SAP_HOST_CONTROL_DB_STOPPING("SAPHostControl-DB-STOPPING"),
    @XmlEnumValue("SAPHostControl-DB-RUNNING")
    SAP_HOST_CONTROL_DB_RUNNING("SAPHostControl-DB-RUNNING"),
    @XmlEnumValue("SAPHostControl-DB-STARTING")
    SAP_HOST_CONTROL_DB_STARTING("SAPHostControl-DB-STARTING"),
    @XmlEnumValue("SAPHostControl-DB-WARNING")
    SAP_HOST_CONTROL_DB_WARNING("SAPHostControl-DB-WARNING"),
    @XmlEnumValue("SAPHostControl-DB-INSERVICE")
    SAP_HOST_CONTROL_DB_INSERVICE("SAPHostControl-DB-INSERVICE"),
    @XmlEnumValue("SAPHostControl-DB-ERROR")
    SAP_HOST_CONTROL_DB_ERROR("SAPHostControl-DB-ERROR"),
    @XmlEnumValue("SAPHostControl-DB-LAST")
    SAP_HOST_CONTROL_DB_LAST("SAPHostControl-DB-LAST");
    /**
     * Holds the wire text, fixed at construction and never reassigned.
     */
    private final String value;

    DatabaseStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order with a case-sensitive match, so
     * "SAPHostControl-DB-RUNNING" returns SAP_HOST_CONTROL_DB_RUNNING, but
     * "saphostcontrol-db-running" matches nothing.
     */
    public static DatabaseStatus fromValue(String v) {
        for (DatabaseStatus c: DatabaseStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any unmatched text; null also lands here, since String.equals(null) is false
        // for every constant.
        throw new IllegalArgumentException(v);
    }

}
