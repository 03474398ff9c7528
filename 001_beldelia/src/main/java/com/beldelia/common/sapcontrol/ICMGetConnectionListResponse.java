package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="connection" type="{urn:SAPControl}ArrayOfICMConnection" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "connection"
})
@XmlRootElement(name = "ICMGetConnectionListResponse", namespace = "urn:SAPControl")
public class ICMGetConnectionListResponse {

    // Null when the connection element is absent (minOccurs 0). Access is by field, so renaming
    // this field renames the XML element and breaks the "connection" entry in propOrder.
    protected ArrayOfICMConnection connection;

    /**
     * Gets the value of the connection property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfICMConnection }
     *     
     */
    public ArrayOfICMConnection getConnection() {
        // Hands back the stored reference, so callers must handle null, and any change they make
        // is visible through this response.
        return connection;
    }

    /**
     * Sets the value of the connection property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfICMConnection }
     *     
     */
    public void setConnection(ArrayOfICMConnection value) {
        this.connection = value;
    }

}
