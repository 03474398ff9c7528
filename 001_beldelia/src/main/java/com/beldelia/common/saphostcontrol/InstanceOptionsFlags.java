package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für InstanceOptionsFlags.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * <pre>
 * &lt;simpleType name="InstanceOptionsFlags"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="O-INSTANCE"/&gt;
 *     &lt;enumeration value="O-SERVICE"/&gt;
 *     &lt;enumeration value="O-PREHOOK"/&gt;
 *     &lt;enumeration value="O-POSTHOOK"/&gt;
 *     &lt;enumeration value="O-CLEANUP"/&gt;
 *     &lt;enumeration value="O-FORCE"/&gt;
 *     &lt;enumeration value="O-ERRORHOOK"/&gt;
 *     &lt;enumeration value="O-SERVICEONLY"/&gt;
 *     &lt;enumeration value="O-LASTOPTION"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "InstanceOptionsFlags")
@XmlEnum
public enum InstanceOptionsFlags {

    /**
     * Each XmlEnumValue must equal its constructor string. JAXB reads and writes the annotation,
     * while value() and fromValue use the string.
     */
    @XmlEnumValue("O-INSTANCE")
    O_INSTANCE("O-INSTANCE"),
    @XmlEnumValue("O-SERVICE")
    O_SERVICE("O-SERVICE"),
    @XmlEnumValue("O-PREHOOK")
    O_PREHOOK("O-PREHOOK"),
    @XmlEnumValue("O-POSTHOOK")
    O_POSTHOOK("O-POSTHOOK"),
    @XmlEnumValue("O-CLEANUP")
    O_CLEANUP("O-CLEANUP"),
    @XmlEnumValue("O-FORCE")
    O_FORCE("O-FORCE"),
    @XmlEnumValue("O-ERRORHOOK")
    O_ERRORHOOK("O-ERRORHOOK"),
    @XmlEnumValue("O-SERVICEONLY")
    O_SERVICEONLY("O-SERVICEONLY"),
    /**
     * LASTOPTION is a normal member. fromValue accepts it, and it is written like any other flag.
     */
    @XmlEnumValue("O-LASTOPTION")
    O_LASTOPTION("O-LASTOPTION");
    private final String value;

    InstanceOptionsFlags(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Performs an exact, case-sensitive match. For example, fromValue("O-FORCE") returns O_FORCE,
     * while "o-force", "FORCE" or null throws IllegalArgumentException.
     */
    public static InstanceOptionsFlags fromValue(String v) {
        for (InstanceOptionsFlags c: InstanceOptionsFlags.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
