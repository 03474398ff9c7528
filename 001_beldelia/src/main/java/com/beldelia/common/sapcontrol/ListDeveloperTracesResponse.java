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
 *         &lt;element name="file" type="{urn:SAPControl}ArrayOfDirEntry" minOccurs="0"/>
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
    "file"
})
@XmlRootElement(name = "ListDeveloperTracesResponse", namespace = "urn:SAPControl")
public class ListDeveloperTracesResponse {

    // Left null when no file element arrives (minOccurs 0). Renaming this field renames the XML
    // element under FIELD access.
    protected ArrayOfDirEntry file;

    /**
     * Gets the value of the file property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfDirEntry }
     *     
     */
    public ArrayOfDirEntry getFile() {
        // Returns the stored reference directly; null is a normal result.
        return file;
    }

    /**
     * Sets the value of the file property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfDirEntry }
     *     
     */
    public void setFile(ArrayOfDirEntry value) {
        this.file = value;
    }

}
