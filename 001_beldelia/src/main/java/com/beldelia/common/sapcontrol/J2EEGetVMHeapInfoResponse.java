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
 *         &lt;element name="heap" type="{urn:SAPControl}ArrayOfHeapInfo" minOccurs="0"/>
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
    "heap"
})
@XmlRootElement(name = "J2EEGetVMHeapInfoResponse", namespace = "urn:SAPControl")
public class J2EEGetVMHeapInfoResponse {

    // Null when the heap element is absent (minOccurs 0). The field name is both the bound element
    // name and the propOrder entry.
    protected ArrayOfHeapInfo heap;

    /**
     * Gets the value of the heap property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfHeapInfo }
     *     
     */
    public ArrayOfHeapInfo getHeap() {
        // Returns the stored object, not a copy; may be null.
        return heap;
    }

    /**
     * Sets the value of the heap property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfHeapInfo }
     *     
     */
    public void setHeap(ArrayOfHeapInfo value) {
        this.heap = value;
    }

}
