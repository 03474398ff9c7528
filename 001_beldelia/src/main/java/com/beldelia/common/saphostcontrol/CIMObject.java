package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für CIMObject complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="CIMObject"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mProperties" type="{urn:SAPHostControl}ArrayOfCIMAttribute" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="mMembers" type="{urn:SAPHostControl}ArrayOfCIMObject" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CIMObject", propOrder = {
    "mProperties",
    "mMembers"
})
public class CIMObject {

    // Either field may be null. A null one is written as an xsi:nil element rather than left out.
    @XmlElement(nillable = true)
    protected ArrayOfCIMAttribute mProperties;
    // mMembers holds further CIMObject entries, so one object can form a tree. The type sets no
    // limit on its depth, and code walking it recursively must expect any depth as well as null
    // wrappers and null entries.
    @XmlElement(nillable = true)
    protected ArrayOfCIMObject mMembers;

    /**
     * Ruft den Wert der mProperties-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfCIMAttribute }
     *     
     */
    public ArrayOfCIMAttribute getMProperties() {
        return mProperties;
    }

    /**
     * Legt den Wert der mProperties-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfCIMAttribute }
     *     
     */
    public void setMProperties(ArrayOfCIMAttribute value) {
        this.mProperties = value;
    }

    /**
     * Ruft den Wert der mMembers-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfCIMObject }
     *     
     */
    public ArrayOfCIMObject getMMembers() {
        return mMembers;
    }

    /**
     * Legt den Wert der mMembers-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfCIMObject }
     *     
     */
    public void setMMembers(ArrayOfCIMObject value) {
        this.mMembers = value;
    }

}
