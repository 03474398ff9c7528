package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for GetAlertTreeResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tree" })
@XmlRootElement(name = "GetAlertTreeResponse", namespace = "urn:SAPControl")
public class GetAlertTreeResponse {

	// The element is named tree after this field; renaming it changes the XML binding and must be
	// mirrored in propOrder.
	protected ArrayOfAlertNode tree;

	/**
	 * Gets the value of the tree property.
	 * 
	 * @return possible object is {@link ArrayOfAlertNode }
	 * 
	 */
	public ArrayOfAlertNode getTree() {
		// Null when no tree element arrives.
		return tree;
	}

	/**
	 * Sets the value of the tree property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfAlertNode }
	 * 
	 */
	public void setTree(ArrayOfAlertNode value) {
		tree = value;
	}

}
