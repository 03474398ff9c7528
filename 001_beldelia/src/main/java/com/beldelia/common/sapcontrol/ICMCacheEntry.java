/*
 * Describes one ICM cache entry: name, version, size, a validity flag, cache name, three
 * timestamps and a cache URL. Only the hyphenated timestamp elements need XmlElement mappings; the
 * other fields bind under their own names. Values are exposed through getters only.
 */
package com.beldelia.common.sapcontrol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ICMCacheEntry complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ICMCacheEntry", propOrder = { "name", "version", "size", "valid", "cache", "creationTime", "lastAccessTime", "expirationTime", "cacheurl" })
public class ICMCacheEntry {

	protected String name;
	protected int version;
	// The size here is an int, unlike the long sizes in HeapInfo, and it defaults to 0 when the
	// element is absent.
	protected int size;
	// This is a primitive boolean, so a missing valid element reads as false, the same as an entry
	// reported invalid.
	protected boolean valid;
	protected String cache;
	// The three times stay strings, so comparing or sorting them requires parsing in the caller.
	@XmlElement(name = "creation-time")
	protected String creationTime;
	@XmlElement(name = "last-access-time")
	protected String lastAccessTime;
	@XmlElement(name = "expiration-time")
	protected String expirationTime;
	protected String cacheurl;

	/**
	 * Gets the value of the name property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value of the version property.
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * Gets the value of the size property.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Gets the value of the valid property.
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Gets the value of the cache property.
	 */
	public String getCache() {
		return cache;
	}

	/**
	 * Gets the value of the creationTime property.
	 */
	public String getCreationTime() {
		return creationTime;
	}

	/**
	 * Gets the value of the lastAccessTime property.
	 */
	public String getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * Gets the value of the expirationTime property.
	 */
	public String getExpirationTime() {
		return expirationTime;
	}

	/**
	 * Gets the value of the cacheurl property.
	 */
	public String getCacheurl() {
		return cacheurl;
	}

}
