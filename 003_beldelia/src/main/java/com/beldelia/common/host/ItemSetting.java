/*
 * Plain holder for one setting of a monitored item; every field is public and defaults to zero or
 * empty text.
 */
package com.beldelia.common.host;

/**
 * One key/value setting of a monitored item. type: 1 system, 2 host, 3 instance, 4 database.
 */
public class ItemSetting {
	public byte type = 0;
	public int itemID = 0;
	public String key = "";
	public String value = "";
	/** Host the item runs on, so its probe gets the setting; 0 when unknown. */
	public int hostID = 0;
}
