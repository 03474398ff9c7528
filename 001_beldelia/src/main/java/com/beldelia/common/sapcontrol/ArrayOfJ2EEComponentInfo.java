package com.beldelia.common.sapcontrol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfJ2EEComponentInfo complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfJ2EEComponentInfo", propOrder = { "item", "time" })
public class ArrayOfJ2EEComponentInfo {

	protected List<J2EEComponentInfo> item;
	// Public and listed in propOrder, so it is marshalled as a time element after all items; when
	// absent on input it stays 0.
	public long time = 0L;

	/**
	 * Gets the value of the item property. This accessor method returns a reference to the live
	 * list, not a snapshot. Therefore any modification you make to the returned list will be
	 * present inside the JAXB object. This is why there is not a set method for the item property.
	 * 
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getItem().add(newItem);
	 * </pre>
	 * 
	 * Objects of the following type(s) are allowed in the list {@link J2EEComponentInfo }
	 * 
	 */
	public List<J2EEComponentInfo> getItem() {
		// Created on demand so getItem never returns null, even with no item elements.
		if (item == null) {
			item = new ArrayList<J2EEComponentInfo>();
		}
		return item;
	}

}
