/*
 * Returns, as a JSON string, every non-removed item of one kind together with the alert setting
 * template assigned to it. json() picks the query from a one-letter type, and each private method
 * runs one fixed SQL statement through the manager's database.
 */
package com.beldelia.server.api.helpers;

import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.Manager;

public class AlertSettingItemTemplates 
{

private Manager manager;

public AlertSettingItemTemplates(Manager m)
{
	manager = m;
}

/**
 * Only "h", "s", "d" and "i" are recognised; any other letter falls out of the switch to an error
 * JSON. A null type makes the string switch throw a NullPointerException.
 */
public String json(String type)
{
		
		switch ( type) {
			
		case "h": return hostTemplates();
		case "s": return systemTemplates();	
		case "d": return databaseTemplates();
		case "i": return instanceTemplates();
		
		}
		
		return JsonUtils.error("Incorrect type");
}


private String hostTemplates()
{

	// The left joins keep items that have no template assignment, and for those COALESCE gives
	// template_id 0 and the name 'Default'. The itemtype letter in the join matches the letter
	// json() used to pick this query.
	String sql = "SELECT "
    	    + " u.id,"
    	    + "   u.name,"
    	    + "  u.alias,"
    	    + " u.ip,"
    	    + "  "
    	    + " COALESCE(t.id, 0) AS template_id,"
    	    + " COALESCE(t.name, 'Default') AS template_name "
    	    + " FROM units u"
    	    + " LEFT JOIN alert_setting_item_templates it "
    	    + " 	ON u.id = it.itemid "
    	    + "	AND it.itemtype = 'h'"
    	    + " LEFT JOIN alert_setting_templates t "
    	    + "   ON it.templateid = t.id"
    	    + " WHERE u.removed = 0";

return manager.database.getData(sql).toJSON().toString();

	
}

private String systemTemplates()
{

	// Same shape as the units query, run over systems, with code selected in place of alias and
	// ip.
	String sql = "SELECT "
    	    + " u.id,"
    	    + "   u.name,"
    	    + "  u.code,"
    	    + " "
    	    + " COALESCE(t.id, 0) AS template_id,"
    	    + " COALESCE(t.name, 'Default') AS template_name "
    	    + " FROM systems u"
    	    + " LEFT JOIN alert_setting_item_templates it "
    	    + " 	ON u.id = it.itemid "
    	    + "	AND it.itemtype = 's'"
    	    + " LEFT JOIN alert_setting_templates t "
    	    + "   ON it.templateid = t.id"
    	    + " WHERE u.removed = 0";

return manager.database.getData(sql).toJSON().toString();

	
}

private String databaseTemplates()
{

	// Same shape again over databases, returning scode and alias; the join letter 'd' matches the
	// switch.
	String sql = "SELECT "
    	    + " u.id, "
    	    + " u.name, "
    	    + " u.scode,"
    	    + "u.alias, "
    	    + " COALESCE(t.id, 0) AS template_id,"
    	    + " COALESCE(t.name, 'Default') AS template_name "
    	    + " FROM databases u"
    	    + " LEFT JOIN alert_setting_item_templates it "
    	    + " 	ON u.id = it.itemid "
    	    + "	AND it.itemtype = 'd'"
    	    + " LEFT JOIN alert_setting_templates t "
    	    + "   ON it.templateid = t.id"
    	    + " WHERE u.removed = 0";

return manager.database.getData(sql).toJSON().toString();

	
}

private String instanceTemplates()
{

	// Same shape over instances, returning scode and inr; the join letter 'i' matches the switch.
	String sql = "SELECT "
    	    + " u.id, "
    	    + " u.name, "
    	    + " u.scode,"
    	    + "u.inr, "
    	    + " COALESCE(t.id, 0) AS template_id,"
    	    + " COALESCE(t.name, 'Default') AS template_name "
    	    + " FROM instances u"
    	    + " LEFT JOIN alert_setting_item_templates it "
    	    + " 	ON u.id = it.itemid "
    	    + "	AND it.itemtype = 'i'"
    	    + " LEFT JOIN alert_setting_templates t "
    	    + "   ON it.templateid = t.id"
    	    + " WHERE u.removed = 0";

return manager.database.getData(sql).toJSON().toString();

	
}


	
	
}
