package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="process" type="{urn:SAPControl}ArrayOfJ2EEProcess2" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "process"
})
@XmlRootElement(name = "J2EEGetProcessList2Response", namespace = "urn:SAPControl")
public class J2EEGetProcessList2Response {

    // Null when the process element is missing (minOccurs 0). Because binding is by field, this
    // name is the XML element name and the propOrder entry.
    protected ArrayOfJ2EEProcess2 process;

    /**
     * Gets the value of the process property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfJ2EEProcess2 }
     *     
     */
    public ArrayOfJ2EEProcess2 getProcess() {
        // Returns the held reference directly; callers must allow for null before reading entries.
        return process;
    }

    /**
     * Sets the value of the process property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfJ2EEProcess2 }
     *     
     */
    public void setProcess(ArrayOfJ2EEProcess2 value) {
        this.process = value;
    }

}
