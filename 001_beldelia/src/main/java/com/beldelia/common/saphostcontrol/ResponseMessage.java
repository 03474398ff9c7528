package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ResponseMessage complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ResponseMessage"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mMessageKey" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="mMessageValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseMessage", propOrder = {
    "mMessageKey",
    "mMessageValue"
})
public class ResponseMessage {

    // Both fields may be null independently, so a message can have a value without a key. A null
    // field is written as an xsi:nil element, not dropped.
    @XmlElement(nillable = true)
    protected String mMessageKey;
    @XmlElement(nillable = true)
    protected String mMessageValue;

    /**
     * Ruft den Wert der mMessageKey-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMMessageKey() {
        // Returns null when the element was missing or nil. Guard comparisons against null, for
        // example by calling equals on a constant rather than on this value.
        return mMessageKey;
    }

    /**
     * Legt den Wert der mMessageKey-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMMessageKey(String value) {
        this.mMessageKey = value;
    }

    /**
     * Ruft den Wert der mMessageValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMMessageValue() {
        // May be null even when the key is set. Nothing here ties the two values together.
        return mMessageValue;
    }

    /**
     * Legt den Wert der mMessageValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMMessageValue(String value) {
        this.mMessageValue = value;
    }

}
