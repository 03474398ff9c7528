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
 *         &lt;element name="thread" type="{urn:SAPControl}ArrayOfJ2EEThread2" minOccurs="0"/>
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
    "thread"
})
@XmlRootElement(name = "J2EEGetThreadList2Response", namespace = "urn:SAPControl")
public class J2EEGetThreadList2Response {

    // Stays null when the thread element is not present. FIELD access ties the field name to the
    // element name and to propOrder.
    protected ArrayOfJ2EEThread2 thread;

    /**
     * Gets the value of the thread property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfJ2EEThread2 }
     *     
     */
    public ArrayOfJ2EEThread2 getThread() {
        // Returns the stored reference itself, which is null when the response had no thread
        // element.
        return thread;
    }

    /**
     * Sets the value of the thread property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfJ2EEThread2 }
     *     
     */
    public void setThread(ArrayOfJ2EEThread2 value) {
        this.thread = value;
    }

}
