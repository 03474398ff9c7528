package com.beldelia.common.sapcontrol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfLogFile complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfLogFile", propOrder = { "item" })
public class ArrayOfLogFile {

	// Stays null until read or filled by JAXB; no item elements and an absent wrapper both read
	// back as an empty list.
	protected List<LogFile> item;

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
	 * Objects of the following type(s) are allowed in the list {@link LogFile }
	 * 
	 */
	public List<LogFile> getItem() {
		// Created on demand so getItem never returns null.
		if (item == null) {
			item = new ArrayList<LogFile>();
		}
		return item;
	}

}
