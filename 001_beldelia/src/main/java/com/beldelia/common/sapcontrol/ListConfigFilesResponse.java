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
 *         &lt;element name="configfiles" type="{urn:SAPControl}ArrayOfString" minOccurs="0"/>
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
    "configfiles"
})
@XmlRootElement(name = "ListConfigFilesResponse", namespace = "urn:SAPControl")
public class ListConfigFilesResponse {

    // Null if the response has no configfiles element. The field name must match the XML element
    // and propOrder, because access is by field.
    protected ArrayOfString configfiles;

    /**
     * Gets the value of the configfiles property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfString }
     *     
     */
    public ArrayOfString getConfigfiles() {
        // Returns the held reference unchanged; check for null before reading the strings.
        return configfiles;
    }

    /**
     * Sets the value of the configfiles property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfString }
     *     
     */
    public void setConfigfiles(ArrayOfString value) {
        this.configfiles = value;
    }

}
