package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für OperationOptions complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="OperationOptions"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mTimeout" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="mOptions" type="{urn:SAPHostControl}ArrayOfInstanceOptionsFlags"/&gt;
 *         &lt;element name="mSoftTimeout" type="{http://www.w3.org/2001/XMLSchema}long" default="0"/&gt;
 *         &lt;element name="mProperties" type="{urn:SAPHostControl}ArrayOfProperty" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationOptions", propOrder = {
    "mTimeout",
    "mOptions",
    "mSoftTimeout",
    "mProperties"
})
public class OperationOptions {

    // This field is primitive and unannotated, so it is always written, as 0 unless set. An absent
    // element on reading also leaves 0, which cannot be told apart from an explicit 0.
    protected long mTimeout;
    // Required only in the schema, so a null mOptions is omitted when marshalled. A non-null
    // wrapper with an empty list writes an empty mOptions element instead.
    @XmlElement(required = true)
    protected ArrayOfInstanceOptionsFlags mOptions;
    // The field starts at 0 like any long, so output is the same whether or not it was set to 0.
    // The defaultValue matters only to JAXB when reading.
    @XmlElement(defaultValue = "0")
    protected long mSoftTimeout;
    // A null value is written as an xsi:nil element. It is the only field here that can be
    // explicitly nil.
    @XmlElement(nillable = true)
    protected ArrayOfProperty mProperties;

    /**
     * Ruft den Wert der mTimeout-Eigenschaft ab.
     * 
     */
    public long getMTimeout() {
        // Written as an xs:long. Negative values are not rejected by this type.
        return mTimeout;
    }

    /**
     * Legt den Wert der mTimeout-Eigenschaft fest.
     * 
     */
    public void setMTimeout(long value) {
        this.mTimeout = value;
    }

    /**
     * Ruft den Wert der mOptions-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfInstanceOptionsFlags }
     *     
     */
    public ArrayOfInstanceOptionsFlags getMOptions() {
        return mOptions;
    }

    /**
     * Legt den Wert der mOptions-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfInstanceOptionsFlags }
     *     
     */
    public void setMOptions(ArrayOfInstanceOptionsFlags value) {
        this.mOptions = value;
    }

    /**
     * Ruft den Wert der mSoftTimeout-Eigenschaft ab.
     * 
     */
    public long getMSoftTimeout() {
        return mSoftTimeout;
    }

    /**
     * Legt den Wert der mSoftTimeout-Eigenschaft fest.
     * 
     */
    public void setMSoftTimeout(long value) {
        this.mSoftTimeout = value;
    }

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

}
