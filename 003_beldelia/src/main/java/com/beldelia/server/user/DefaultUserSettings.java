/*
 * Inserts the default settings host_alert_blink and host_alert_show_ips, both "true", for a user
 * found either by id or by name and creation time.
 */
package com.beldelia.server.user;

import com.beldelia.common.database.DatabaseSQLite;

import java.util.HashMap;
import java.util.Map;

public class DefaultUserSettings {

	public static void set(DatabaseSQLite db,String userName,long created) {
		set(db, db.selectID("select id from sr_users where user=? and created=?", userName,created));
	}
	
	public static void set(DatabaseSQLite db,long userid) {
		HashMap<String,String>map=new HashMap<String,String>();
		map.put("host_alert_blink", "true");
		map.put("host_alert_show_ips", "true");
		
		
		try {
			// Each row is inserted on its own; an exception stops the remaining inserts and is
			// only printed.
			for (Map.Entry<String,String>e:map.entrySet())db.executeBlocked("insert into usersettings(value,name,userid) values(?,?,?)", e.getValue(),e.getKey(),userid);
		}catch(Exception ex){ex.printStackTrace();}
	}
}
