/*
 * Handles the black-list API operations add, remove, update and list for a group chosen by the
 * "key" parameter. Changes are stored through BlackList's static methods. The three changing
 * operations need the WHITE_LIST right. The error and log helpers write every outcome to the
 * "black_list" file log, prefixed with the key of the current call. read fills an entry's fields
 * and rules from the request and is shared by add and update.
 */
package com.beldelia.server.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.database.blacklist.BlackList;
import com.beldelia.server.database.blacklist.BlackListEntry;
import com.beldelia.server.database.blacklist.BlackListGroup;
import com.beldelia.server.database.blacklist.BlackListRule;
import com.beldelia.server.user.UserRights;

import java.util.List;

public class SAPIBlackList
{

	private RequestContainer api;
	/**
	 * Holds the key of the call in progress. error() and log() put it at the start of every log
	 * line, so each handler sets it before it can fail.
	 */
	private String key = "";

	public SAPIBlackList(RequestContainer api)
	{
		this.api = api;
	}

	public String get()
	{
		String op = this.api.request.getParameter("op");

		switch (op)
		{
			case "add":
				return this.add();

			case "remove":
				return this.remove();

			case "update":
				return this.update();

			case "list":
				return this.list();

			default:
				return JsonUtils.error("Incorrect Operation.SAPISAPUsers:" + op);
		}
	}

	private String add()
	{
		// The key is read before the rights check, so even a rejected add is logged under its key.
		this.key = Web.getParameterString(this.api.request, "key");

		if (!this.api.opAllowed(UserRights.WHITE_LIST))
		{
			return this.error("Insufficient user privileges");
		}

		BlackListEntry entry = new BlackListEntry(this.key, "");
		String invalid = this.read(entry);
		if (invalid != null)
		{
			return this.error(invalid);
		}
		
		CallResult r = BlackList.add(entry);

		if (r.error)
		{			
			return this.error(r.message);
		}
		
		this.log("New rules added - " + this.key);

		return JsonUtils.success();
	}

	/**
	 * Fills the entry from the request (type, description, enabled, alerttype and the rules as a
	 * JSON list); returns the error text, or null.
	 */
	private String read(BlackListEntry entry)
	{
		entry.type = Web.getParameterString(this.api.request, "type");
		entry.description = Web.getParameterString(this.api.request, "description");
		entry.enabled = Web.getParameterBoolean(this.api.request, "enabled");
		entry.alerttype = Web.getParameterByte(this.api.request, "alerttype");
		
		//get rules
		String rules = Web.getParameterString(this.api.request, "rules");
				
		List<BlackListRule> list = null;
		
		try
		{
			ObjectMapper objectMapper = new ObjectMapper();
			// Jackson maps the "rules" JSON array to BlackListRule objects. A JSON null or an
			// empty array is refused, and malformed text returns the parse exception's text.
			list = objectMapper.readValue(rules, new TypeReference<List<BlackListRule>>(){});
			
			if (list == null || list.isEmpty())
			{
				return "No rule is defined";
			}			
		}
		catch(Exception ex)
		{
			return "Error while parsing rule data :" + Utils.exception(ex);
		}
		
		// Rules are only added once parsing has succeeded. The scalar fields above are already set
		// even when read returns an error.
		entry.rules.addAll(list);
		return null;
	}

	private String remove()
	{
		this.key = Web.getParameterString(this.api.request, "key");

		if (!this.api.opAllowed(UserRights.WHITE_LIST))
		{
			return this.error("Insufficient user privileges");
		}

		long id = Web.getParameterLong(this.api.request, "entryid");

		// Entries are addressed by group key plus the numeric "entryid".
		CallResult c = BlackList.remove(this.key, id);

		if (c.error)
		{
			return this.error(c.message);
		}
		
		this.log("Entry removed - " + this.key + " ID:" + id);

		return JsonUtils.success();

	}
	
	private String error(String text)
	{
		// Error lines carry an "ERROR - " prefix, which sets them apart from the success lines
		// written by log().
		SRFileLogger.log("black_list", "ERROR - " + this.key + " - " + text);
		return JsonUtils.error(text);
	}
	
	private void log(String text)
	{
		SRFileLogger.log("black_list", this.key + " - " + text);
	}

	public String update()
	{
		// Here the rights check comes before the key is read, and its rejection goes straight to
		// JsonUtils.error, so a refused update leaves no log line.
		if (!this.api.opAllowed(UserRights.WHITE_LIST))
		{
			return JsonUtils.error("Insufficient user privileges");
		}

		this.key = Web.getParameterString(this.api.request, "key");

		BlackListGroup group = BlackList.group(this.key);
		BlackListEntry entry = new BlackListEntry(this.key, "");
		entry.id = Web.getParameterLong(this.api.request, "entryid");
		// The id must already exist in the group. The entry passed to BlackList.update is built
		// from the request alone, not copied from the stored entry.
		if (group == null || group.get(entry.id) == null)
		{
			return this.error("No such entry");
		}
		String invalid = this.read(entry);
		if (invalid != null)
		{
			return this.error(invalid);
		}
		CallResult r = BlackList.update(entry);
		if (r.error)
		{
			return this.error(r.message);
		}
		this.log("Entry updated - " + this.key + " ID:" + entry.id);

		return JsonUtils.success();
	}
	
	private String list()
	{
		String key = Web.getParameterString(this.api.request, "key");

		// A missing or blank key is an error. A key with no group returns the key with an empty
		// entries array.
		if (key != null && !key.isBlank())
		{
			BlackListGroup g = BlackList.group(key);
			
			SRJson j = new SRJson();
			j.add("key", key);
			SRJsonNode nodes = j.addArray("entries");
			
			if (g == null)
			{
				return j.toString();
			}
			
			for (BlackListEntry e : g.entries.values())
			{
				SRJsonNode node = new SRJsonNode();
				
				node.add("id", e.id);
				node.add("description", e.description);
				node.add("type", e.type);
				node.add("alerttype", e.alerttype);
				node.add("changed", e.changed);
				node.add("enabled", e.enabled);
				
				nodes.addToArray(node);
				
				SRJsonNode rules = node.addArray("rules");
				
				for(BlackListRule r : e.rules)
				{
					SRJsonNode rule = new SRJsonNode();					
					// Rule nodes use short keys: n for the name, o for the operator, v for the
					// value.
					rule.add("n", r.name);
					rule.add("o", r.operator);
					rule.add("v", r.value);
					rules.addToArray(rule);
				}
			}			

			return j.toString();			
		}

		return this.error("Empty key");
	}	
}
