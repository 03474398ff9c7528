/*
 * Holds one SAP system's table-lock whitelist in memory, keyed by each item's hash string and
 * loaded from sr_sap_table_lock_white_list on construction. Lookups and changes hit the map first,
 * while inserts and deletes are queued to the SAP database rather than run at once. When matching,
 * isIn treats blank item fields as wildcards.
 */
package com.beldelia.server.system;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.server.sap.controller.SAPTableLock;

import java.util.concurrent.ConcurrentHashMap;

public class SAPTableLockWhiteList
{
	private ConcurrentHashMap<String, SAPTableLockWhiteListItem> map = new ConcurrentHashMap<String, SAPTableLockWhiteListItem>();
	private SAPSystem system; 

	public SAPTableLockWhiteList(SAPSystem system)
	{
		this.system=system;		
		read();
	}

	/**
	 * Matches when any entry fits: each of its non-blank fields must equal the lock's field,
	 * ignoring case. For example, an item with only gname set matches every lock with that gname,
	 * whatever its garg and gtarg are.
	 */
	public boolean isIn(SAPTableLock lock)
	{
		for (SAPTableLockWhiteListItem item : map.values())
		{
			if (!item.gname.isBlank())
			{
				if (!lock.gname.equalsIgnoreCase(item.gname))
					continue;
			}

			if (!item.garg.isBlank())
			{
				if (!lock.garg.equalsIgnoreCase(item.garg))
					continue;
			}

			if (!item.gtarg.isBlank())
			{
				if (!lock.gtarg.equalsIgnoreCase(item.gtarg))
					continue;
			}

			return true;
		}

		return false;
	}

	public boolean exist(SAPTableLockWhiteListItem item)
	{
		return map.containsKey(item.hash());
	}

	/**
	 * Duplicate hashes are ignored here, and the insert also does nothing on a hash conflict in
	 * the database.
	 */
	public void put(SAPTableLockWhiteListItem item)
	{
		if (map.containsKey(item.hash()))
			return;

		map.put(item.hash(),item);

		system.manager().dbSAP.queue(new SRQuery("insert into sr_sap_table_lock_white_list (sid,gname,garg,gtarg,hash,tm) values(?,?,?,?,?,?) ON CONFLICT(hash) DO NOTHING;", system.id,item.gname,item.garg,item.gtarg,item.hash(),System.currentTimeMillis()));
	}

	/**
	 * Only an entry stored under this exact hash can be removed; any other hash returns the error
	 * below.
	 */
	public CallResult remove(String hash)
	{
		if (!map.containsKey(hash))
			return CallResult.error("This table lock is whitelisted with generic parameters.");
		
		map.remove(hash);
		
		system.manager().dbSAP.queue(new SRQuery("delete from sr_sap_table_lock_white_list where hash=?",hash));
		
		return CallResult.success();
	}

	public String json()
	{
		SRJson json= new SRJson();
		SRJsonNode array = json.addArray("rows");

		for (SAPTableLockWhiteListItem item : map.values())
		{
			SRJsonNode entry = new SRJsonNode();

			entry.add("gname", item.gname);
			entry.add("garg", item.garg);
			entry.add("gtarg", item.gtarg);
			entry.add("hash", item.hash());

			array.addToArray(entry);
		}

		return json.toString();
	}


	/**
	 * Called from the constructor, and rows with a repeated key are skipped. The key is rebuilt
	 * from sid and the three fields rather than taken from the stored hash column.
	 */
	public void read()
	{
		String sql="select gname,garg,gtarg,hash from sr_sap_table_lock_white_list where sid="+system.id;
		GenericTable table =system.manager().dbSAP.getData(sql);

		while (table.next())
		{
			SAPTableLockWhiteListItem item= new SAPTableLockWhiteListItem(system.id);
			item.gname=table.getString("gname");
			item.garg=table.getString("garg");
			item.gtarg=table.getString("gtarg");

			if (map.containsKey(item.hash()))
				continue;

			map.put(item.hash(), item);
		}
	}

}
