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
 *         &lt;element name="connection" type="{urn:SAPControl}ArrayOfICMProxyConnection" minOccurs="0"/>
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
@XmlRootElement(name = "ICMGetProxyConnectionListResponse", namespace = "urn:SAPControl")
public class ICMGetProxyConnectionListResponse {

    // Null when the response carries no connection element (minOccurs 0). The field name doubles
    // as the XML element name and as the propOrder entry, so all three must change together.
    protected ArrayOfICMProxyConnection connection;

    /**
     * Gets the value of the connection property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfICMProxyConnection }
     *     
     */
    public ArrayOfICMProxyConnection getConnection() {
        // Returns the same reference that was set or unmarshalled; callers must test for null
        // before walking the entries.
        return connection;
    }

    /**
     * Sets the value of the connection property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfICMProxyConnection }
     *     
     */
    public void setConnection(ArrayOfICMProxyConnection value) {
        this.connection = value;
    }

}
