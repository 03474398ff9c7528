package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für OperationResult complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="OperationResult"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="mOperationID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="mOperationResults" type="{urn:SAPHostControl}ArrayOfResponseMessages"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationResult", propOrder = {
    "mOperationID",
    "mOperationResults"
})
public class OperationResult {

    // May be null. A null ID is written as an xsi:nil element, and reading a nil or missing
    // element gives null.
    @XmlElement(nillable = true)
    protected String mOperationID;
    // Required in the schema only. A null value is omitted when written, and a document without it
    // reads back as null, so check before calling getItem.
    @XmlElement(required = true)
    protected ArrayOfResponseMessages mOperationResults;

    /**
     * Ruft den Wert der mOperationID-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMOperationID() {
        // Nothing here guarantees a non-empty ID. Callers must handle null.
        return mOperationID;
    }

    /**
     * Legt den Wert der mOperationID-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMOperationID(String value) {
        this.mOperationID = value;
    }

    /**
     * Ruft den Wert der mOperationResults-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfResponseMessages }
     *     
     */
    public ArrayOfResponseMessages getMOperationResults() {
        // Each message in the returned wrapper may itself be null, since its list allows nil
        // items.
        return mOperationResults;
    }

    /**
     * Legt den Wert der mOperationResults-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfResponseMessages }
     *     
     */
    public void setMOperationResults(ArrayOfResponseMessages value) {
        this.mOperationResults = value;
    }

}
