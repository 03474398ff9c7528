package com.beldelia.common.saphostcontrol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für ArrayOfInstanceOptionsFlags complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfInstanceOptionsFlags"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="item" type="{urn:SAPHostControl}InstanceOptionsFlags" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfInstanceOptionsFlags", propOrder = {
    "item"
})
public class ArrayOfInstanceOptionsFlags {

    // Each flag is written as plain xs:string text taken from its XmlEnumValue, for example
    // O_FORCE as "O-FORCE". A null entry becomes an xsi:nil item instead of being left out.
    @XmlElement(nillable = true)
    @XmlSchemaType(name = "string")
    protected List<InstanceOptionsFlags> item;

    /**
     * Gets the value of the item property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link InstanceOptionsFlags }
     * 
     * 
     */
    public List<InstanceOptionsFlags> getItem() {
        // Lazily created, so this never returns null. Adding flags here is the only way to set
        // them, since there is no setter.
        if (item == null) {
            item = new ArrayList<InstanceOptionsFlags>();
        }
        return this.item;
    }

}
