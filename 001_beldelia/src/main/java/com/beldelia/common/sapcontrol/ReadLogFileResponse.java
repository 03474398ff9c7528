package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReadLogFileResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReadLogFileResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="format" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="startcookie" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="endcookie" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="fields" type="{urn:SAPControl}ArrayOfString"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReadLogFileResponse", propOrder = {
    "format",
    "startcookie",
    "endcookie",
    "fields"
})
@XmlRootElement(name = "ReadLogFileResponse", namespace = "urn:SAPControl")
public class ReadLogFileResponse {

    // format, startcookie and endcookie are optional and stay null when their elements are absent.
    protected String format;
    protected String startcookie;
    protected String endcookie;
    // Required in the schema, yet without schema validation on the unmarshaller a missing fields
    // element still leaves this null.
    @XmlElement(required = true)
    protected ArrayOfString fields;

    /**
     * Gets the value of the format property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the value of the format property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFormat(String value) {
        this.format = value;
    }

    /**
     * Gets the value of the startcookie property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStartcookie() {
        // Returned exactly as received; this class does not interpret it.
        return startcookie;
    }

    /**
     * Sets the value of the startcookie property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStartcookie(String value) {
        this.startcookie = value;
    }

    /**
     * Gets the value of the endcookie property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEndcookie() {
        // Returned as received, with no parsing; null when the element is absent.
        return endcookie;
    }

    /**
     * Sets the value of the endcookie property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEndcookie(String value) {
        this.endcookie = value;
    }

    /**
     * Gets the value of the fields property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfString }
     *     
     */
    public ArrayOfString getFields() {
        // Returns the stored reference; it may be null even though the element is marked required.
        return fields;
    }

    /**
     * Sets the value of the fields property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfString }
     *     
     */
    public void setFields(ArrayOfString value) {
        this.fields = value;
    }

}
