/*
 * Handles database-related API requests: get() reads the "op" parameter and hands off to one
 * handler, which reads its own request parameters and returns a JSON string, either a result body
 * or a JsonUtils error. Handlers that change a database check the ADD right, except
 * executeSelectQuery, which needs a super user. They write to the databases table first and only
 * then touch the in-memory SRDatabase registry in api.manager.databases, so a failed write leaves
 * memory unchanged. Read handlers report from that registry, except sizeHistory, which queries
 * dbStats.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.database.HanaMemory;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.SAPDatabaseInformation;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.sap.SRDatabaseComponent;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.UserRights;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SAPIDatabases {
	
	/**
	 * Per-request context: supplies the servlet request, the manager registries, the configuration
	 * database and the user-rights checks that every handler uses.
	 */
	private RequestContainer api;
	
	public SAPIDatabases(RequestContainer api) {
		this.api = api;
	}
	public String get() {
		// A Java switch on a String throws NullPointerException when "op" is absent, because
		// getParameter returns null for a missing parameter; any other unknown value falls through
		// to the default error.
		switch(api.request.getParameter("op")) {
			case "add"							: return addDatabase();
			case "test"							: return testDatabase();
			case "remove"						: return removeDatabase();
			case "components"					: return components();
			case "get"							: return getDatabaseInformation();
			case "properties"					: return getDatabaseProperties();
			case "list"							: return list();
			case "setlogin"						: return setLogin();
			case "executeselect"				: return executeSelectQuery();
			case "subusages"					: return subUsages();
			case "setdescription"				: return setDescription();
			case "setport"						: return setPort();
			case "sizehistory"					: return sizeHistory();
			default								: return JsonUtils.error("Incorrect Operation");
		}
	}




	/**
	 * Opens a throwaway connection with the submitted settings and stores nothing. The host is
	 * looked up only to get its name. The connection is closed before the result is checked, so it
	 * is closed whether the connect succeeded or failed.
	 */
	private String testDatabase() {
		
		String type = Web.getParameterString(api.request, "type");
		String name = Web.getParameterString(api.request, "name");
		int hostId = Web.getParameterInteger(api.request, "hostid");
		int port = Web.getParameterInteger(api.request, "port");
		String user = Web.getParameterString(api.request, "user");
		String pass = Web.getParameterString(api.request, "pass");
		
		if(!DBGeneric.typeAllowed(type)) return JsonUtils.error("Database type is not supported !");
		if(name.isEmpty()) return JsonUtils.error("Required field", "field", "name");
		
		Host host = api.manager.hosts.get(hostId);
		if(host == null) return JsonUtils.error("Incorrect host id");
		
		DBGeneric test = new DBGeneric("ConnectionTest");
		test.init(type, host.name, port, name, user, pass);

		CallResult result = test.connect();
		test.close();
		if(result.error) {
			return JsonUtils.error(result.message+" "+result.exception);
		}
		return JsonUtils.success();
		
	}



	/**
	 * Validation runs in this order: rights, environment, name, type, the instance number for
	 * "hdb", then the system and host lookups, then a duplicate check. A row is inserted only
	 * after every check passes.
	 */
	private String addDatabase() {
		
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		String type = Web.getParameterString(api.request, "type");
		String environment = Web.getParameterString(api.request, "environment");
		if(!EnvironmentCode.assignable(environment)) return JsonUtils.error("Select an environment.", "field", "environment");
		
		String name = Web.getParameterString(api.request, "name");
		String alias = Web.getParameterString(api.request, "alias");
		int sid = Web.getParameterInteger(api.request, "sid");
		int hostId = Web.getParameterInteger(api.request, "hostid");
		String nr = Web.getParameterString(api.request, "nr");
		int port = Web.getParameterInteger(api.request, "port");
		String user = Web.getParameterString(api.request, "user");
		String pass = Web.getParameterString(api.request, "pass");
		
		if(name.isEmpty()) return JsonUtils.error("Required field", "field", "name");
		if(!DBGeneric.typeAllowed(type)) return JsonUtils.error("Database type is not supported !");

		// The instance number is required only for type "hdb"; other types may leave nr empty.
		if(type.equals("hdb")) if(nr.isEmpty()) return JsonUtils.error("Required field", "field", "nr");
		
		SAPSystem system = api.manager.systems.get(sid);
		Host host = api.manager.hosts.get(hostId);
		if(system == null) return JsonUtils.error("Incorrect SID");
		if(host == null) return JsonUtils.error("Incorrect host id");
		
		// Only rows with removed=0 count as duplicates. removeDatabase stores a non-zero timestamp
		// there, so a removed database can be added again under the same name, system and host.
		if(api.db.doesExist("select id from databases where name=? and sid=? and hostid=? and removed=0", name, system.id, host.id)) return JsonUtils.error("Database is already exist");
		

		/* create the database */
		
		long created = System.currentTimeMillis();
		String typeName = DBGeneric.typeName(type);
		
		// The encryption key comes from the creation timestamp plus a fixed offset, and that same
		// timestamp is written to the created and userupdated columns. For example, created=1000
		// gives key bytes from 148654. An empty password is stored as an empty string without
		// encryption.
		String encrpytedPass = "";
		if(!pass.isEmpty()) {
			byte[] bCrypt = Utils.longtoBytes((created+147654));
			encrpytedPass = new Crypto().encrpyt(bCrypt, pass);
		}
		QueryResult insert = api.db.executeBlocked(
			    "insert into databases(type,typename,name,alias,sid,scode,hostid,inr,port,created,user,pass,userupdated,environment)"
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 
				type,typeName,name,alias,system.id,system.getCode(),host.id,nr,port,created,user,encrpytedPass,created,environment
		);
		if(insert.error) return JsonUtils.error("Database Error:"+insert.errorMessage);
		
		// The new id is found again by matching type, name, system, host and the created
		// timestamp; a result below 1 is treated as not found.
		long lastInserted = api.db.selectID("select id from databases where type=? and name=? and sid=? and hostid=? and created=?", type, name, sid, hostId, created);
		if(lastInserted<1) return JsonUtils.error("Database Error while getting last inserted ID");
		
		// The in-memory object is filled from the request values; setPassword gets the plaintext
		// password, not the encrypted value stored in the table.
		SRDatabase db = new SRDatabase(api.manager, host, port);
		db.id = (int)lastInserted;
		db.SID = system.id;
		db.name = name;
		db.environment = environment;
		db.alias = alias;
		db.nr = nr;
		db.port = port;
		db.setUser(user);
		db.setPassword(pass);
		db.type = type;
		db.typeName = typeName;
		db.created = created;

		// After registration the database is visible to list, get and the other handlers that read
		// api.manager.databases.
		api.manager.databases.add(db);
		
		SRJson json = new SRJson();
		// On success the response carries only the new id, not a success flag.
		json.add("id", lastInserted);
		
		return json.toString();
		
	}



	/**
	 * Soft delete: removed is set to the current time instead of deleting the row. The registry
	 * entry is dropped only after the update succeeds. An id that matches no row still returns
	 * success, because only a query error is checked.
	 */
	private String removeDatabase() {
		
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int id = Web.getParameterInteger(api.request, "id");
		
		Long now = System.currentTimeMillis();
		QueryResult result = api.db.executeBlocked("update databases set removed=? where id=?", now, id);
		if(result.error) {
			Debugger.error("SAPIDatabases.removeDatabase:"+result.errorMessage);
			return JsonUtils.error("Database error");
		}
		
		api.manager.databases.remove(id);
		
		return JsonUtils.success();
		
	}



	/**
	 * The registry is checked before the update, so an unknown id fails without touching the
	 * table. The description is stored in the alias column and the alias field.
	 */
	private String setDescription() {
		
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int id = Web.getParameterInteger(api.request, "id");
		String description = Web.getParameterString(api.request, "description");
		
		if(description.isEmpty()) return JsonUtils.error("Required field");
		
		SRDatabase db = api.manager.databases.get(id);
		if(db==null) return JsonUtils.error("Incorrect parameter");
		
		QueryResult update = api.db.executeBlocked("update databases set alias=? where id=?", description, id);
        if(update.error) {
			Debugger.error("SAPIDatabases.setDescription:"+update.errorMessage);
			return JsonUtils.error("Database error");
		}
		
		db.alias = description;
		
		return JsonUtils.success();
	}



	private String setPort() {
		
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");
		
		int id = Web.getParameterInteger(api.request, "id");
		int port = Web.getParameterInteger(api.request, "port");
		
		// Accepts only the TCP port range 1 to 65535. The check runs before the registry lookup
		// and the table update.
		if(port<1 || port>65535) return JsonUtils.error("Incorrect port number");
		
		SRDatabase db = api.manager.databases.get(id);
		if(db==null) return JsonUtils.error("Incorrect parameter");
		
		QueryResult update = api.db.executeBlocked("update databases set port=? where id=?", port, id);
        if(update.error) {
			Debugger.error("SAPIDatabases.setPort:"+update.errorMessage);
			return JsonUtils.error("Database error");
		}
		
		db.port = port;
		
		return JsonUtils.success();
	}


	/**
	 * Forces a monitor update first. Any exception from that update is swallowed, so the handler
	 * still answers with whatever values the object holds.
	 */
	private String getDatabaseInformation() {
		int id = Web.getParameterInteger(api.request, "id");

		SRDatabase db = api.manager.databases.get(id);
		if(db==null) return JsonUtils.error("Database is not found");

		try {
			db.monitor.update(true);
		}catch (Exception e) {}

		// reachable() is read once and reused for both "reachable" and "pingstatus", so the two
		// fields agree.
		boolean reachable = db.reachable();

		SRJson json = new SRJson();
		json.add("id", db.id);							/* General */
		json.add("sid", db.SID);
		json.add("scode", db.sCode());
		json.add("hostname", db.hostName());
		json.add("name", db.name);
		json.add("alias", db.alias);
		json.add("nr", db.nr);
		json.add("created", db.created);
		json.add("lastactivity", db.lastActivity);
		json.add("type", db.type);
		json.add("port", db.port);
		json.add("typename", db.typeName);
		json.add("user", db.getUser());

		json.add("healthy",	db.healthy());						/* Health */
		json.add("connectionstatus", db.connectionStatus());
		json.add("connected", db.connected());
		json.add("reachable", reachable);
		// pingstatus is empty when the host is reachable and holds db.pingStatus otherwise.
		json.add("pingstatus", reachable ? "" : db.pingStatus);

		json.add("size", db.size);						/* Space usage */
		json.add("used", db.used);
		json.add("file", db.dataFileSize);
		json.add("log", db.logSize);
		json.add("logused", db.logUsed);
		json.add("logfile", db.logFileSize);
		json.add("tracetotal", db.traceSize);
		json.add("traceused", db.traceUsed);
		json.add("tracefile", db.traceFileSize);

		json.add("license", db.license().info());		/* License */
		json.add("licensevalid", db.license().valid);

		// Memory and CPU fields are added only for HANA databases; the cast relies on memory being
		// a HanaMemory whenever isHana() is true.
		if(db.isHana()) {								/* Memory */
			HanaMemory hanaMemory = (HanaMemory)db.memory;
			json.add("memoryhost", hanaMemory.host);
			json.add("memorytotal", hanaMemory.total);
			json.add("memoryprocess", hanaMemory.process);
			json.add("memoryprocessnonshared", hanaMemory.processNonShared);
			json.add("cpu", hanaMemory.cpu);
			json.add("cputotal", hanaMemory.cpuTotal);
		}
		return json.toString();
	}


	/**
	 * Unlike get, list does not force a monitor update; it reports the values each SRDatabase
	 * currently holds.
	 */
	private String list() {

		int sid = Web.getParameterInteger(api.request, "sid");

		SRJson json = new SRJson();
		SRJsonNode node = json.addArray("databases");

		for (Map.Entry<Integer, SRDatabase> entry : api.manager.databases.list().entrySet()) {
			SRDatabase db = entry.getValue();
			// A sid of 0 or less lists every database. A positive sid keeps only that system's
			// databases; for example, sid=5 skips an entry whose SID is 3.
			if(sid > 0) if(db.SID != sid) continue;
			SRJsonNode snode = new SRJsonNode("database");

			snode.add("id", db.id);
			snode.add("sid", db.SID);
			snode.add("scode", db.sCode());
			snode.add("hostname", db.hostName());
			snode.add("hostid", db.hostID());
			snode.add("name", db.name);
			snode.add("alias", db.alias);
			snode.add("nr", db.nr);
			snode.add("created", db.created);
			snode.add("lastactivity", db.lastActivity);
			snode.add("type", db.type);
			snode.add("port", db.port);
			snode.add("typename", db.typeName);
			snode.add("user", db.getUser());
			snode.add("healthy",	db.healthy());
			snode.add("reachable", db.reachable());
			snode.add("connectionstatus", db.connectionStatus());
			snode.add("connected", db.connected());
			snode.add("das", db.size);
			snode.add("dau", db.used);
			snode.add("los", db.logSize);
			snode.add("lou", db.logUsed);
			snode.add("dpc", db.dataPercentage());
			snode.add("lpc", db.logPercentage());

			node.addToArray(snode);
		}

		return json.toString();
	}


	/**
	 * Fails unless the database's host resolves; the response body is built entirely by
	 * SAPDatabaseInformation.get().
	 */
	private String getDatabaseProperties() {

		int id = Web.getParameterInteger(api.request, "id");
		
		SRDatabase db = api.manager.databases.get(id);
		if(db==null) return JsonUtils.error("Database is not found");

		if(db.host()==null) return JsonUtils.error("Incorrect parameters");

		SAPDatabaseInformation dbInfo = new SAPDatabaseInformation(db);
		
		return dbInfo.get();
		
	}
	
	
	/**
	 * Credentials are encrypted the same way as in addDatabase, but the key comes from the current
	 * time, which is also written as userupdated. The table is updated first, then the in-memory
	 * user and plaintext password, then credentialsChanged runs.
	 */
	private String setLogin() {
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		int id = Web.getParameterInteger(api.request, "id");
		String user = Web.getParameterString(api.request, "user");
		String password = Web.getParameterString(api.request, "password");
		
		SRDatabase db = api.manager.databases.get(id);
		if(db==null) return JsonUtils.error("Database is not found");
		
		long now = System.currentTimeMillis();
		String encrpytedPass = "";
		
		if(!password.isEmpty()) {
			byte[] bCrypt = Utils.longtoBytes((now+147654));
			encrpytedPass = new Crypto().encrpyt(bCrypt, password);
		}
		
		QueryResult result = api.db.executeBlocked("update databases set user=?, pass=?, userupdated=? where id=?", user, encrpytedPass, now, id);
		if(result.error) return JsonUtils.error("Database Error:"+result.errorMessage);
		
		db.setUser(user);
		db.setPassword(password);
		CallResult updateResult = db.credentialsChanged();
		
		// This handler only sets the autherror flag, through the asynchronous queue rather than
		// executeBlocked; it never clears it.
		if(db.authError()) {
			 api.db.queue(new SRQuery("update databases set autherror=1 where id="+db.id));
		}
		
		// If credentialsChanged reports an error, that error is returned even though the table and
		// memory already hold the new credentials.
		if(updateResult.error) return updateResult.json();
		else return JsonUtils.success();
	}
	
	/**
	 * Refreshes the component list only when the host resolves. Otherwise it returns whatever
	 * getComponents() already holds, which may be an empty array.
	 */
	private String components() {

		int id = Web.getParameterInteger(api.request, "id");
		
		SRDatabase db = api.manager.databases.get(id);
		if(db==null) return JsonUtils.error("Database is not found");
		
		if(db.host()!=null) new SAPDatabaseInformation(db).readComponents();
		ConcurrentHashMap<String,SRDatabaseComponent> components = db.getComponents();
		
		SRJson output = new SRJson();
		SRJsonNode comps = output.addArray("components");
		
		for (Map.Entry<String,SRDatabaseComponent> entry : components.entrySet()) {
			SRDatabaseComponent component = entry.getValue();
			SRJsonNode comp = new SRJsonNode();
			comp.add("name", component.name);
			comp.add("description", component.description);
			comp.add("status", component.statusText);
			comp.add("statusdescription", component.statusDescription);
			comps.addToArray(comp);
		}
		
		return output.toString();
	}

	

	/**
	 * The window starts one month before now, measured by SAPTime. Rows are grouped by day, newest
	 * first, and the table is serialized as is.
	 */
	private String sizeHistory() {
		
		int id = Web.getParameterInteger(api.request, "id");
		SRDatabase db = api.manager.databases.get(id);
		if(db==null) return JsonUtils.error("Database is not found");
		
		SAPTime start = new SAPTime();
		start.minusMonth(1);
		
		GenericTable result = api.manager.dbStats.getData("select * from srs_db_size where dbid=? and tm>? group by day order by day desc", id, start.epoch());
		return result.toJSON().toString();
		
	}
	
	
	/**
	 * Restricted to super users. Runs the submitted text on the database's existing connector, but
	 * only after that connector's health check passes; a failed check returns its message instead.
	 */
	private String executeSelectQuery() {
		
		if(!api.superUser()) return JsonUtils.error("Insufficient user privileges");

		int dbId = Web.getParameterInteger(api.request, "dbid");
		String query = Web.getParameterString(api.request, "query");
		
		SRDatabase database = api.manager.databases.get(dbId);
		if(database==null) return JsonUtils.error("Database is not found");
		
		DBGeneric connecter = database.getConnector();
		if(connecter==null) return JsonUtils.error("Database connection is not established");
		
		CallResult healthy = connecter.healthy();
		if(healthy.error) return JsonUtils.error(healthy.message);
		
		GenericTable resposne = connecter.getData(query);
		if(resposne.error) return JsonUtils.error(resposne.errorMessage);
		
		return resposne.toJSON().toString();
	}
	
	
	/**
	 * Always returns an empty "databases" array, whatever the request holds.
	 */
	private String subUsages() {
		SRJson json = new SRJson();
		json.addArray("databases");
		return json.toString();
	}
	
}
