/*
 * Keeps one system's whitelisted values per application type in memory, keyed "type-name" and
 * loaded from sap_white_list on construction. Additions and removals are mirrored to that table
 * with blocking writes. The stored hash column also carries the system id.
 */
package com.beldelia.server.system;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRParameter;

import java.util.concurrent.ConcurrentHashMap;

public class SAPUserWhiteList
{
	private ConcurrentHashMap<String , SRParameter> map;
	private SAPSystem system=null;

	public SAPUserWhiteList(SAPSystem system)
	{
		this.map =new ConcurrentHashMap<String , SRParameter> ();
		this.system= system;
		this.read();
	}

	/**
	 * Does not strip name, while put and remove do, so it finds entries only when given the
	 * stripped name.
	 */
	public boolean exist(String type, String name)
	{
		return map.containsKey(type + "-" + name);
	}

	/**
	 * The name is stripped before keying, so " x " and "x" are the same entry; system id 7, type A
	 * and name x give the stored hash "7-A-x".
	 */
	public void put(String type, String name)
	{
		name=name.strip();
		
		String keyHash=type + "-" + name;
		String hash = system.id + "-" + type + "-" + name;

		if (map.containsKey(keyHash))
			return;

		map.put(keyHash, new SRParameter(type, name));

		SRQuery query = new SRQuery("insert into sap_white_list (sid,app,value,hash) values(?,?,?,?) ON CONFLICT(hash) DO NOTHING;", system.id, type, name, hash);

		system.manager().dbSAP.executeBlocked(query);
	}

	public void remove(String type, String name)
	{
		name=name.strip();
		
		String keyHash=type + "-" + name;
		String hash = system.id + "-" + type + "-" + name;

		if (!map.containsKey(keyHash))
			return;

		map.remove(keyHash);

		SRQuery query = new SRQuery("delete from sap_white_list where sid=? and app=? and value=? and hash=?", system.id, type, name, hash);

		system.manager().dbSAP.executeBlocked(query);
	}

	/**
	 * Lists only the values whose type equals app exactly, each as an object with the key v.
	 */
	public String json(String app)
	{
		SRJson  json = new SRJson();
		SRJsonNode array = json.addArray("values");

		for (SRParameter item : map.values())
		{
			if (!item.key.equals(app))
				continue;

			SRJsonNode entry = new SRJsonNode();

			entry.add("v", item.value);
			array.addToArray(entry);
		}

		return json.toString();
	}

	/**
	 * Values read from the table are used as stored, without stripping.
	 */
	public void read()
	{
		log("READ STARTED");

		String sql = "select app,value from sap_white_list where sid=" + system.id;

		GenericTable table = system.manager().dbSAP.getData(sql);

		while (table.next())
		{
			String key= table.getString("app");
			String value= table.getString("value");

			String keyHash=key + "-" + value;

			if (map.containsKey(keyHash))
				continue;

			map.put(keyHash, new SRParameter(key,value));
			log("READ:"+keyHash+"-"+value);
		}
	}
	
	/**
	 * Always returns false.
	 */
	private boolean log(String message)
	{
		SRFileLogger.logDaily("sap_white_list", system.getCode()+"["+system.id+"] ---- "+message);
		return false;
	}
}
