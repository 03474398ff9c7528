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
 *         &lt;element name="entry" type="{urn:SAPControl}ArrayOfICMCacheEntry" minOccurs="0"/>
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
    "entry"
})
@XmlRootElement(name = "ICMGetCacheEntriesResponse", namespace = "urn:SAPControl")
public class ICMGetCacheEntriesResponse {

    // Stays null when the response omits this element, since the schema gives it minOccurs 0.
    // FIELD access binds this field directly, so its name is the XML element name and must match
    // the propOrder entry.
    protected ArrayOfICMCacheEntry entry;

    /**
     * Gets the value of the entry property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfICMCacheEntry }
     *     
     */
    public ArrayOfICMCacheEntry getEntry() {
        // Returns the stored object itself, not a copy; callers must check for null first.
        return entry;
    }

    /**
     * Sets the value of the entry property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfICMCacheEntry }
     *     
     */
    public void setEntry(ArrayOfICMCacheEntry value) {
        this.entry = value;
    }

}
