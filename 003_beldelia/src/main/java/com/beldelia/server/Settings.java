/*
 * Keeps an in-memory cache of settings from the settings table, grouped by probe id, where id 0
 * holds the global values. init must run before anything else. It reads the stored rows, adds
 * defaults only for keys that are still missing, makes sure the built-in users exist, and then
 * copies timeout and period values into the static Timeouts fields and the Periods entries. save
 * writes to both the cache and the database, then repeats that copy. When a timeout or period key
 * changes, save also pushes the full set of params to every connected probe.
 */
package com.beldelia.server;

import com.beldelia.common.data.Periods;
import com.beldelia.common.data.SRPeriod;
import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.host.ProbeRequestListener;
import com.beldelia.server.statics.Timeouts;
import com.beldelia.server.user.DefaultUserSettings;
import com.beldelia.server.user.UserType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Settings {
	
	/**
	 * Maps probe id to that probe's key/value map. The map for id 0 is created in init, and the
	 * global getters read it without a null check, so calling them before init throws
	 * NullPointerException.
	 */
	private static ConcurrentHashMap<Integer,ConcurrentHashMap<String,String>> settings;
	
	private static Manager manager;
	private static DatabaseSQLite database;
	
	public static void init(Manager _manager) {
		manager=_manager;
		settings=new ConcurrentHashMap<Integer,ConcurrentHashMap<String,String>>();
		// readSettings puts probe-0 rows straight into settings.get(0), so this entry has to exist
		// before that call.
		settings.put(0, new ConcurrentHashMap<String,String>());	
		database=manager.database;
		// The order matters here. Stored rows load first, setDefaults fills in only the keys that
		// are still absent so stored values win, and refreshValues then reads the merged result.
		readSettings();
		setDefaults();	
		refreshValues();
	}	
	
	
	/**
	 * Only changes the cache and never the database. The per-probe map is created the first time a
	 * probe is written.
	 */
	public static void set(int probeId,String key,String value) {
		ConcurrentHashMap<String,String> hm=settings.get(probeId);
		if(hm==null) {
			hm=new ConcurrentHashMap<String,String>();
			settings.put(probeId, hm);
		}
		hm.put(key, value);
	}
	
	
	public static CallResult save(String key,String value) {
		return save(0,key, value);
	}
	
	
	/**
	 * The cache is updated before the database write, so it keeps the new value even when the
	 * write reports an error. An existence check picks update or insert. For example, the first
	 * save of "language" for probe 0 finds no row and inserts one.
	 */
	public static CallResult save(int probeId,String key,String value) {
		 set(probeId,key, value);
		
		String str="update settings set value=? where name=? and probeid=?";
		if(!database.doesExist("select value from settings where name=? and probeid=?", key, probeId))
			str="insert into settings(value,name,probeid) values(?,?,?)";
			
		QueryResult qr=database.executeBlocked(str,value,key,probeId);
		if(qr.error)
			return CallResult.error(JsonUtils.error("Database Error"));
	
		Debugger.print("Setting is saved:"+key+" - "+value);
		// Recomputes the Timeouts and period fields from the probe-0 map, whatever probe id was
		// saved.
		refreshValues();
		
		if (key.startsWith("param-period-") || key.startsWith("param-timeout-")) 
			informParamsToAllProbes();			
				
		return CallResult.success();
	}
	
	
	/**
	 * Sends only this one key as "settings|" followed by a JSON object. If the probe is not
	 * connected, nothing is sent and nothing is queued for later.
	 */
	public static void informProbe(int probeId,String key,String value) {
		ProbeHandler ph=manager.hosts.getProbeIfConnected(probeId);
		if(ph==null) return;
		
		SRJson json=new SRJson();
		json.add(key,value);
		
		ph.addRequest(new ProbeRequest("settings|"+json.toString(),"settings", new ProbeRequestListener() {
			@Override
			public boolean completed(ProbeRequest request) {
				return true;
			}

		}));
	}
	
	
	/**
	 * The params string is built once and shared by every request. Hosts without a connected probe
	 * are skipped. Any exception is logged by its message only, and the hosts not reached by then
	 * get nothing.
	 */
	public static void informParamsToAllProbes() {
		try {			
			ConcurrentHashMap<Integer,Host> hosts= manager.hosts.all();	
			String params=params();			
			for (Map.Entry<Integer,Host> entry : hosts.entrySet()) {
				Host host=entry.getValue();
				ProbeHandler ph=manager.hosts.getProbeIfConnected(host.id);
				if(ph==null) continue;
				ph.addRequest(new ProbeRequest("settings|"+params,"settings-params", new ProbeRequestListener() {
					@Override
					public boolean completed(ProbeRequest request) {
						return true;
					}
				}));
			}
		}catch(Exception ex) {
			Debugger.error(ex.getMessage());
		}
	}
	
	private static boolean setDefaults() {

		HashMap<String,String> defaultValues=new HashMap<String,String>();
		ConcurrentHashMap<String, String> settings_all=settings.get(0);
		
		defaultValues.put("language","en");
		defaultValues.put("stylesheet","style_dark.css");
		defaultValues.put("adminmode","true");
		
		defaultValues.put("timeout_sap_getdatabasestatus","20000");	
		defaultValues.put("remote_monitoring_connection","true");
		
		// Evaluates to 86400000.
		defaultValues.put("param-timeout-alert-autoremove",""+(1000*60*60*24));
		defaultValues.put("param-timeout-sap-ws-read",""+Timeouts.SAP_WS_READ);
		defaultValues.put("param-timeout-sap-ws-connection",""+Timeouts.SAP_WS_CONNECTION);
		defaultValues.put("param-timeout-probe-request",""+Timeouts.probeRequestTimeout);
		defaultValues.put("param-timeout-database-port-check",""+Timeouts.DATABASE_PORT_CHECK);
		defaultValues.put("param-timeout-host-ping",""+Timeouts.HOST_PING);
		defaultValues.put("param-timeout-http-request",""+Timeouts.HTTPRequestTimeout);
		
		// Each period's current time becomes its default, and then sp.time is replaced by any
		// value loaded from the table.
		for (SRPeriod sp:Periods.list()) {
			defaultValues.put(sp.key,""+sp.time);
			sp.time=getLong(sp.key,sp.time);
		}
	
		defaultValues.put("alertmailsendfrom","alert@alerts.example");

		// Queues deletion of rows whose names end in these suffixes. The LIKE pattern
		// '%-threshold' matches any name ending in "-threshold".
		manager.database.queue(new SRQuery("delete from settings where name like '%-threshold'"));
		manager.database.queue(new SRQuery("delete from settings where name like '%-info'"));
		manager.database.queue(new SRQuery("delete from settings where name like '%-warning'"));
		manager.database.queue(new SRQuery("delete from settings where name like '%-critical'"));
		manager.database.queue(new SRQuery("delete from settings where name like '%-fatal'"));
				
		for (Map.Entry<String,String> entry : defaultValues.entrySet()) {
			String key=entry.getKey();
			// Keys already loaded from the table are skipped, so only missing defaults are cached
			// and inserted.
			if(settings_all.containsKey(key)) continue;
			String value=defaultValues.get(key);
			
			settings_all.put(key, value);			
			SRQuery query=new SRQuery("insert into settings(name,value) values(?,?); ",key,value);
			manager.database.queue(query);
		}
		addUsers();
		return true;
	}
	
	private static void addUsers() {
		addUser("superhero","Superhero","1",UserType.SUPER);
		addUser("admin","Admin","admin",UserType.ADMIN);
		addUser("guest","Guest","guest",UserType.GUEST);
		updateUsers();
	}
	
	/**
	 * Runs on every init and resets the "admin" user's type to ADMIN, even when the user already
	 * existed.
	 */
	private static void updateUsers() {
		manager.database.executeBlocked("update sr_users set type=? where user=?",UserType.ADMIN,"admin");
	}
	
	
	
	/**
	 * Returns success without changes when the username exists, so repeated startups create each
	 * user only once. The current time in milliseconds is used as the created value and also,
	 * offset by a constant, as the encryption key bytes for the password.
	 */
	private static CallResult addUser(String username,String fullname,String password,int access_level) {

		if(manager.database.doesExist("select id from sr_users where user=?",username))
			return CallResult.success();
		
		long id=System.currentTimeMillis();	
		String encryptionKey="";
		
		
		byte[] keyBytes=Utils.longtoBytes(id+49187);
		Crypto key=new Crypto();
		String encryptedPassword=key.encrpyt(keyBytes, password);
		
		
		QueryResult qr=manager.database.executeBlocked("insert into sr_users(user,fullname,type,created,pass) values(?,?,?,?,?)",username,fullname,access_level,id,encryptedPassword);
		if(qr.error)
			return CallResult.error(qr.errorMessage);
		
		// Default user settings are written only after the insert succeeds.
		DefaultUserSettings.set(manager.database, username, id);
		
		return CallResult.success();
	}
	
	
	
	/**
	 * Each lookup falls back to the field's current value when the key is absent. The HTTP timeout
	 * uses the no-default overload, which falls back to "0" instead.
	 */
	private static void refreshValues() {
		Timeouts.SAP_WS_READ=getInt("param-timeout-sap-ws-read",Timeouts.SAP_WS_READ);
		Timeouts.SAP_WS_CONNECTION=getInt("param-timeout-sap-ws-connection",Timeouts.SAP_WS_CONNECTION);
		Timeouts.probeRequestTimeout=getInt("param-timeout-probe-request",Timeouts.probeRequestTimeout);
		Timeouts.DATABASE_PORT_CHECK=getInt("param-timeout-database-port-check",Timeouts.DATABASE_PORT_CHECK);
		Timeouts.HOST_PING=getInt("param-timeout-host-ping",Timeouts.HOST_PING);		
		
		Timeouts.HTTPRequestTimeout=getInt("param-timeout-http-request");
		for (SRPeriod sp:Periods.list())
			sp.time=getLong(sp.key,sp.time);
	}
	
	
	
	/**
	 * Returns an empty string for an unknown probe or key, so the boolean getters report false
	 * there.
	 */
	private static String _get(int probeId,String key) {
		ConcurrentHashMap<String,String> hm=settings.get(probeId);
		if(hm==null) return "";
		String value=hm.get(key);
		if(value==null) return "";
		return value;
	}
	
	
	public static String get(String key) {
		return settings.get(0).getOrDefault(key,"");
	}
	
	public static int getInt(String key) {
		return Utils.toInt(settings.get(0).getOrDefault(key,"0"));
	}
	
	public static int getInt(String key,int default_value) {
		return Utils.toInt(settings.get(0).getOrDefault(key,""+default_value));
	}
	
	
	public static long getLong(String key) {
		return Utils.toLong(settings.get(0).getOrDefault(key,"0"));	
	}
	
	public static long getLong(String key,long default_value) {
		return Utils.toLong(settings.get(0).getOrDefault(key,""+default_value));	
	}
	
	
	/**
	 * Returns 0 when the probe has no map, as well as when the key is missing.
	 */
	public static long getLong(int probeId,String key) {
		ConcurrentHashMap<String,String> hm=settings.get(probeId);
		if(hm==null) return 0;
		return Utils.toLong(hm.getOrDefault(key,"0"));	
	}
	
	
	
	public static boolean getBoolean(String key) {
		return getBoolean(0,key);
	}
	
	/**
	 * Only the exact string "true" counts. "TRUE" and "1" both give false.
	 */
	public static boolean getBoolean(int probeId,String key) {
		return _get(probeId,key).equals("true");
	}
	
	
	
	//json
		public static String getJSON(int probeId) {
		
		ConcurrentHashMap<String,String> hm=settings.get(probeId);
		// A probe with no cached settings gets an empty JSON document instead of an error.
		if(hm==null) return SRJson.empty();
		return JsonUtils.fromStringMap(hm,true);
	}
	
	
	/**
	 * Builds a JSON object from the global keys that start with "param-timeout" or "param-period".
	 * These are the values that informParamsToAllProbes sends.
	 */
	public static String params() {
		ConcurrentHashMap<String,String> hm=settings.get(0);
		SRJson json=new SRJson();
	
		for (Map.Entry<String,String> entry : hm.entrySet()) {
			String key=entry.getKey();
			if(!(key.startsWith("param-timeout") || key.startsWith("param-period")))
				continue;
			json.add(key,entry.getValue());
		}		
		return json.toString();
	}

	
	private static void readSettings() {
		GenericTable gt=manager.database.getData("select id,probeid,name,value from settings");
		try {
			while(gt.next()) {
				String name=gt.getString("name");
				String value=gt.getString("value");
				int probeId=gt.getInt("probeid");

				// Probe-0 rows go directly into the global map. Rows for other probes go through
				// set, which creates their maps as needed.
				if(probeId==0) {
					settings.get(0).put(name, value);	
				}else {
					set(probeId,name,value);	
				}
			}
		}catch(Exception ex) {ex.printStackTrace();}
		
		
		// Runs before setDefaults, so keys that are not stored yet fall back to the literals given
		// here. maintenance is on only when the value is exactly "true".
		Data.language=settings.get(0).getOrDefault("language","en");
		Data.maintenance=settings.get(0).getOrDefault("maintenance","false").equals("true");
		manager.company.name=settings.get(0).getOrDefault("companyname","");
		manager.company.code=settings.get(0).getOrDefault("companycode","");
		Data.companyCode=manager.company.code;
	}
		

	
	/**
	 * Looks up the setting named by hourString and passes its value, or an empty string, to
	 * Utils.availableHours.
	 */
	public static byte availableHours(String hourString) {
		return Utils.availableHours(Settings.get(hourString));
	}

}
