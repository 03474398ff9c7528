/*
 * Four strings of one record, mSid, mSystemNumber, mHostname and mSapVersionInfo, bound by JAXB
 * directly onto the fields in that element order. The getters only read them, so the object is
 * filled solely by unmarshalling.
 */
package com.beldelia.common.saphostcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SAPInstance complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SAPInstance", propOrder = { "mSid", "mSystemNumber", "mHostname", "mSapVersionInfo" })
public class SAPInstance {

	protected String mSid;
	protected String mSystemNumber;
	protected String mHostname;
	// Any of the four stays null when its element is absent from the XML.
	protected String mSapVersionInfo;

	/**
	 * Gets the value of the mSid property.
	 */
	public String getMSid() {
		return mSid;
	}

	/**
	 * Gets the value of the mSystemNumber property.
	 */
	public String getMSystemNumber() {
		return mSystemNumber;
	}

	/**
	 * Gets the value of the mHostname property.
	 */
	public String getMHostname() {
		return mHostname;
	}

	/**
	 * Gets the value of the mSapVersionInfo property.
	 */
	public String getMSapVersionInfo() {
		return mSapVersionInfo;
	}

}
