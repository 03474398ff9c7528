package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für anonymous complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="aInstances" type="{urn:SAPHostControl}ArrayOfSAPInstance"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "aInstances"
})
@XmlRootElement(name = "ListInstancesResponse", namespace = "urn:SAPHostControl")
public class ListInstancesResponse {

    // The element is named aInstances after this field. Renaming the field changes the XML name
    // and must be matched in propOrder. A null value is omitted when written.
    @XmlElement(required = true)
    protected ArrayOfSAPInstance aInstances;

    /**
     * Ruft den Wert der aInstances-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfSAPInstance }
     *     
     */
    public ArrayOfSAPInstance getAInstances() {
        // Null if the response lacked aInstances. Check before calling getItem.
        return aInstances;
    }

    /**
     * Legt den Wert der aInstances-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfSAPInstance }
     *     
     */
    public void setAInstances(ArrayOfSAPInstance value) {
        this.aInstances = value;
    }

}
