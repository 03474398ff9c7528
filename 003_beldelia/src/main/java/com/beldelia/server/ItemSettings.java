/*
 * Loads every row of item_settings into a concurrent map once, in the constructor, and then
 * answers all reads from that map. A write changes the map first and then queues an insert or
 * update through manager.database. A setting is identified by type, item and name only; hostID is
 * stored with it but takes no part in lookups. instance and setInstance wrap get and set for type
 * 3 items, and getJSON picks one host's settings out of the map.
 */
package com.beldelia.server;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.ItemSetting;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.server.sap.Instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value settings of single items (1 system, 2 host, 3 instance, 4 database), kept in the
 * monitor database table item_settings and cached here. itemkey holds "type_itemid".
 */
public class ItemSettings
{
	public static final byte INSTANCE = 3;

	private final Manager manager;
	/**
	 * Keyed by key(): for example type 3, item 17 and name trace give "3_17_trace".
	 */
	private final ConcurrentHashMap<String, ItemSetting> settings = new ConcurrentHashMap<>();

	public ItemSettings(Manager manager)
	{
		this.manager = manager;

		GenericTable table = manager.database.getData("select hostid,type,itemid,name,value from item_settings");
		while (table.next())
		{
			ItemSetting setting = new ItemSetting();
			setting.hostID = table.getInt("hostid");
			setting.type = table.getByte("type");
			setting.itemID = table.getInt("itemid");
			setting.key = table.getString("name");
			setting.value = table.getString("value");
			settings.put(key(setting), setting);
		}
	}

	private static String itemKey(ItemSetting setting)
	{
		return setting.type + "_" + setting.itemID;
	}

	private static String key(ItemSetting setting)
	{
		// Appending the name keeps the settings of one item apart, for example 3_17_trace and
		// 3_17_level; itemKey alone matches the itemkey column.
		return itemKey(setting) + "_" + setting.key;
	}

	public void set(ItemSetting setting)
	{
		String itemKey = itemKey(setting);
		// A null result from put means the key was new, so a row is inserted. Otherwise the
		// existing row, found by itemkey and name, gets the new value and hostid. This relies on
		// the map already holding every table row, which the constructor loads.
		if (settings.put(key(setting), setting) == null)
			manager.database.queue(new SRQuery("insert into item_settings(hostid,type,itemid,itemkey,name,value) values(?,?,?,?,?,?)",
					setting.hostID, setting.type, setting.itemID, itemKey, setting.key, setting.value));
		else
			manager.database.queue(new SRQuery("update item_settings set value=?,hostid=? where itemkey=? and name=?",
					setting.value, setting.hostID, itemKey, setting.key));
	}

	/**
	 * The stored value, or "" when the item has no such setting.
	 */
	public String get(ItemSetting setting)
	{
		ItemSetting stored = settings.get(key(setting));
		return stored == null ? "" : stored.value;
	}

	public String instance(Instance instance, String key)
	{
		ItemSetting setting = new ItemSetting();
		setting.type = INSTANCE;
		// Unlike instance(), this sets hostID, because getJSON selects rows by the stored hostID.
		setting.itemID = instance.id;
		setting.key = key;
		return get(setting);
	}

	public void setInstance(Instance instance, String key, String value)
	{
		ItemSetting setting = new ItemSetting();
		setting.type = INSTANCE;
		setting.itemID = instance.id;
		setting.hostID = instance.hostID();
		setting.key = key;
		setting.value = value;
		set(setting);
	}

	/**
	 * The settings of the items on one host, as sent to its probe.
	 */
	public SRJson getJSON(int hostID)
	{
		SRJson json = new SRJson();
		SRJsonNode rows = json.addArray("settings");
		// Scans every cached setting, so a setting reaches only the host it was last saved with.
		for (Map.Entry<String, ItemSetting> e : settings.entrySet())
		{
			ItemSetting setting = e.getValue();
			if (setting.hostID != hostID)
				continue;
			SRJsonNode node = new SRJsonNode();
			node.add("type", setting.type);
			node.add("itemid", setting.itemID);
			node.add("key", setting.key);
			node.add("value", setting.value);
			rows.addToArray(node);
		}
		return json;
	}
}
