/*
 * Wraps a sequence of item elements as a list of strings.
 */
package com.beldelia.common.sapcontrol;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ArrayOfString complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfString", propOrder = { "item" })
public class ArrayOfString {

	protected List<String> item;

	/**
	 * Gets the live list of items; created on demand, so never null.
	 */
	public List<String> getItem() {
		// Because the list is created lazily, an absent or empty item sequence still returns an
		// empty list, and additions go straight into this object.
		if (item == null) {
			item = new ArrayList<String>();
		}
		return item;
	}

}
