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
 *         &lt;element name="component" type="{urn:SAPControl}ArrayOfJ2EEComponentInfo" minOccurs="0"/>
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
    "component"
})
@XmlRootElement(name = "J2EEGetComponentListResponse", namespace = "urn:SAPControl")
public class J2EEGetComponentListResponse {

    // Absent component element leaves this null, since the schema permits zero occurrences.
    // Renaming the field changes the bound element name and must be matched in propOrder.
    protected ArrayOfJ2EEComponentInfo component;

    /**
     * Gets the value of the component property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfJ2EEComponentInfo }
     *     
     */
    public ArrayOfJ2EEComponentInfo getComponent() {
        // Gives back the same object held here, or null when the response had no component list.
        return component;
    }

    /**
     * Sets the value of the component property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfJ2EEComponentInfo }
     *     
     */
    public void setComponent(ArrayOfJ2EEComponentInfo value) {
        this.component = value;
    }

}
