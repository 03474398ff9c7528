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
 *         &lt;element name="cache" type="{urn:SAPControl}ArrayOfJ2EECache2" minOccurs="0"/>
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
    "cache"
})
@XmlRootElement(name = "J2EEGetCacheStatistic2Response", namespace = "urn:SAPControl")
public class J2EEGetCacheStatistic2Response {

    // Null when no cache element was sent (minOccurs 0). The field name is the XML element name
    // under FIELD access and must stay equal to the "cache" entry in propOrder.
    protected ArrayOfJ2EECache2 cache;

    /**
     * Gets the value of the cache property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfJ2EECache2 }
     *     
     */
    public ArrayOfJ2EECache2 getCache() {
        // Returns the stored reference, not a copy; null is possible.
        return cache;
    }

    /**
     * Sets the value of the cache property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfJ2EECache2 }
     *     
     */
    public void setCache(ArrayOfJ2EECache2 value) {
        this.cache = value;
    }

}
