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
 *         &lt;element name="thread" type="{urn:SAPControl}ArrayOfICMThread" minOccurs="0"/>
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
@XmlRootElement(name = "ICMGetThreadListResponse", namespace = "urn:SAPControl")
public class ICMGetThreadListResponse {

    // Left null when the thread element is absent, because the schema allows zero occurrences.
    // With FIELD access the field name is the element name and must stay in step with propOrder.
    protected ArrayOfICMThread thread;

    /**
     * Gets the value of the thread property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfICMThread }
     *     
     */
    public ArrayOfICMThread getThread() {
        // Returns the stored reference unchanged; may be null.
        return thread;
    }

    /**
     * Sets the value of the thread property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfICMThread }
     *     
     */
    public void setThread(ArrayOfICMThread value) {
        this.thread = value;
    }

}
