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
 *         &lt;element name="result" type="{urn:SAPHostControl}ArrayOfDatabase"/&gt;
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
    "result"
})
@XmlRootElement(name = "ListDatabasesResponse", namespace = "urn:SAPHostControl")
public class ListDatabasesResponse {

    // The root element's name and namespace must match the response for unmarshalling to select
    // this class. A null result is omitted when written, not rejected.
    @XmlElement(required = true)
    protected ArrayOfDatabase result;

    /**
     * Ruft den Wert der result-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfDatabase }
     *     
     */
    public ArrayOfDatabase getResult() {
        // Null if the result element was absent. The wrapped list may be empty, and its entries
        // may be null.
        return result;
    }

    /**
     * Legt den Wert der result-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfDatabase }
     *     
     */
    public void setResult(ArrayOfDatabase value) {
        this.result = value;
    }

}
