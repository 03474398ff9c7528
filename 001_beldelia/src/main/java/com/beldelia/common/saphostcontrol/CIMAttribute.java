package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für CIMAttribute complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="CIMAttribute"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="mType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="mValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CIMAttribute", propOrder = {
    "mName",
    "mType",
    "mValue"
})
public class CIMAttribute {

    // With field access, element names come from these field names, not from the getters. Renaming
    // a field changes the XML element name and must be matched in propOrder, which also fixes the
    // output order: mName, mType, mValue.
    @XmlElement(nillable = true)
    protected String mName;
    // A null value is written as an xsi:nil element instead of being omitted.
    @XmlElement(nillable = true)
    protected String mType;
    @XmlElement(nillable = true)
    protected String mValue;

    /**
     * Ruft den Wert der mName-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMName() {
        return mName;
    }

    /**
     * Legt den Wert der mName-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMName(String value) {
        // Any string, null included, is accepted. Nothing here checks that mType and mValue agree.
        this.mName = value;
    }

    /**
     * Ruft den Wert der mType-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMType() {
        return mType;
    }

    /**
     * Legt den Wert der mType-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMType(String value) {
        this.mType = value;
    }

    /**
     * Ruft den Wert der mValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMValue() {
        return mValue;
    }

    /**
     * Legt den Wert der mValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMValue(String value) {
        this.mValue = value;
    }

}
