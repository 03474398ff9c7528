package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für Database complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="Database"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mStatus" type="{urn:SAPHostControl}DatabaseStatus"/&gt;
 *         &lt;element name="mDatabase" type="{urn:SAPHostControl}ArrayOfProperty"/&gt;
 *         &lt;element name="mComponents" type="{urn:SAPHostControl}ArrayOfDatabaseComponent"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Database", propOrder = {
    "mStatus",
    "mDatabase",
    "mComponents"
})
public class Database {

    // required only shapes the schema. Marshalling does not check it, so a null field here is
    // silently omitted instead of failing, and is not written as xsi:nil. The status is written as
    // its string form, for example SAP_HOST_CONTROL_DB_RUNNING as "SAPHostControl-DB-RUNNING".
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected DatabaseStatus mStatus;
    // May still be null after reading if the element was absent. Check before calling getItem on
    // it.
    @XmlElement(required = true)
    protected ArrayOfProperty mDatabase;
    // propOrder puts this element last, after mStatus and mDatabase. The same null rule applies as
    // for the fields above.
    @XmlElement(required = true)
    protected ArrayOfDatabaseComponent mComponents;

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

    /**
     * Ruft den Wert der mDatabase-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfProperty }
     *     
     */
    public ArrayOfProperty getMDatabase() {
        return mDatabase;
    }

    /**
     * Legt den Wert der mDatabase-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfProperty }
     *     
     */
    public void setMDatabase(ArrayOfProperty value) {
        this.mDatabase = value;
    }

    /**
     * Ruft den Wert der mComponents-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfDatabaseComponent }
     *     
     */
    public ArrayOfDatabaseComponent getMComponents() {
        return mComponents;
    }

    /**
     * Legt den Wert der mComponents-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfDatabaseComponent }
     *     
     */
    public void setMComponents(ArrayOfDatabaseComponent value) {
        this.mComponents = value;
    }

}
