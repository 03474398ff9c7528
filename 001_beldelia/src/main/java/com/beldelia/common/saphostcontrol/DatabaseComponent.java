package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für DatabaseComponent complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="DatabaseComponent"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mProperties" type="{urn:SAPHostControl}ArrayOfProperty"/&gt;
 *         &lt;element name="mStatus" type="{urn:SAPHostControl}DatabaseStatus"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatabaseComponent", propOrder = {
    "mProperties",
    "mStatus"
})
public class DatabaseComponent {

    // Required in the schema only. A null value is left out when marshalled, and reading a
    // document without this element leaves it null.
    @XmlElement(required = true)
    protected ArrayOfProperty mProperties;
    // Written as the status's wire string, for example "SAPHostControl-DB-ERROR". propOrder places
    // it after mProperties, which is the reverse of Database's order.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected DatabaseStatus mStatus;

    /**
     * Ruft den Wert der mProperties-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfProperty }
     *     
     */
    public ArrayOfProperty getMProperties() {
        return mProperties;
    }

    /**
     * Legt den Wert der mProperties-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfProperty }
     *     
     */
    public void setMProperties(ArrayOfProperty value) {
        this.mProperties = value;
    }

    /**
     * Ruft den Wert der mStatus-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link DatabaseStatus }
     *     
     */
    public DatabaseStatus getMStatus() {
        return mStatus;
    }

    /**
     * Legt den Wert der mStatus-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link DatabaseStatus }
     *     
     */
    public void setMStatus(DatabaseStatus value) {
        this.mStatus = value;
    }

}
