package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *         &lt;element name="result" type="{urn:SAPHostControl}ArrayOfDatabaseComponent"/&gt;
 *         &lt;element name="status" type="{urn:SAPHostControl}DatabaseStatus"/&gt;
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
    "result",
    "status"
})
@XmlRootElement(name = "GetDatabaseStatusResponse", namespace = "urn:SAPHostControl")
public class GetDatabaseStatusResponse {

    // propOrder writes result first, then status. Both are required only in the schema, and a null
    // field is omitted rather than rejected.
    @XmlElement(required = true)
    protected ArrayOfDatabaseComponent result;
    // Written as the status's wire string. A value outside DatabaseStatus cannot be set through
    // this type.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected DatabaseStatus status;

    /**
     * Ruft den Wert der result-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfDatabaseComponent }
     *     
     */
    public ArrayOfDatabaseComponent getResult() {
        return result;
    }

    /**
     * Legt den Wert der result-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfDatabaseComponent }
     *     
     */
    public void setResult(ArrayOfDatabaseComponent value) {
        this.result = value;
    }

    /**
     * Ruft den Wert der status-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link DatabaseStatus }
     *     
     */
    public DatabaseStatus getStatus() {
        // Null when the response had no status element, so compare with care; a switch on a null
        // enum throws NullPointerException.
        return status;
    }

    /**
     * Legt den Wert der status-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link DatabaseStatus }
     *     
     */
    public void setStatus(DatabaseStatus value) {
        this.status = value;
    }

}
