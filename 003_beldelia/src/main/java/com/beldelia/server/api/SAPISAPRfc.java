/*
 * Serves RFC operations on one SAP instance chosen by id. The operations connect with
 * user-supplied credentials and store them, check liveness, search and describe functions, execute
 * a function with request values, read a table, run tests, enable or disable the connector, and
 * clear the stored connection. SAProuter onboarding operations are handed to SAPIRouterDiscovery.
 * Most operations work through the instance's SAPRFCConnector from instance.rfc(), so settings
 * applied by connect stay in effect for later calls on the same instance.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.sap.rfc.SAPRFCConnectionData;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.sap.rfc.SAPRFCKnownFunctions;
import com.beldelia.common.sap.rfc.SAPRFCTableName;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTester;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.user.UserRights;

import java.util.Map;

public class SAPISAPRfc {
	private RequestContainer api;

	public SAPISAPRfc(RequestContainer api){
		this.api = api;
	}

	public String get() {

		String op = Web.getParameterString(api.request,"op");

		switch (op) {
		case "connect":
			return connect();
		// The op is passed along so the discovery handler can pick its branch, and that handler
		// runs its own user and permission checks.
		case "saproutertest", "saprouterstatus", "saproutercancel", "saprouteradd":
			return new SAPIRouterDiscovery(api).get(op);
		case "searchfunctions":
			return searchFunctions();
		case "knownfunctions":
			return knownFunctions();
		case "isconnected":
			return isConnected();
		case "connectiondata":
			return connectionData();
		case "functiondetails":
			return functionDetails();
		case "execute":
			return execute();
		case "readtable":
			return readTable();
		case "test":
			return test();
		case "disable":
			return disable();
		case "remove":
			return remove();
		default:
			return JsonUtils.error("Incorrect operation");
		}
	}

	private String connect() {

		int iid = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");

		String user = Web.getParameterString(api.request, "user");
		String pass = Web.getParameterString(api.request, "password");
		String host = Web.getParameterString(api.request, "host");
		String client = Web.getParameterString(api.request, "client");

		// These checks only reject blank values, in this order, and the first blank field returns
		// its message. The router is read afterwards and never checked, so an empty router is
		// accepted.
		if(user.isBlank()) return JsonUtils.error("User field is empty");
		if(pass.isBlank()) return JsonUtils.error("Password field is empty");
		if(host.isBlank()) return JsonUtils.error("Host field is empty");
		if(client.isBlank()) return JsonUtils.error("Client must be a 3 digit number");
		String router = Web.getParameterString(api.request, "router");

		SAPRFCConnector rfc = instance.rfc();
		// The connector's own connection data is changed in place and then applied with update(),
		// before the connection attempt.
		SAPRFCConnectionData data = rfc.getData();
		data.host = instance.hostName();
		data.systemNumber = instance.nr;
		data.username = user;
		data.password = pass;
		data.client = client;
		data.host = host;
		data.routerString = router;
		rfc.update();

		CallResult ret = rfc.connect(true);
		// A failed connect returns its CallResult as JSON and stores nothing. Credentials reach
		// the database only after a successful connect.
		if(ret.error) return ret.json();

		saveConnectionData(instance);

		return rfc.alive();
	}

	private void saveConnectionData(Instance instance) {
		SAPRFCConnector rfc = instance.rfc();

		// Works as an upsert: an existing saprfc row for the instance is updated, with its removed
		// flag reset to 0; otherwise a new row is inserted.
		long connectionid = api.db.selectID("select id from  saprfc where instanceid=?", instance.id);
		long ts = System.currentTimeMillis();
		SAPRFCConnectionData data = rfc.getData();
		// The password is encrypted with a value derived from ts, and that same ts is written to
		// the changed column in both branches.
		String encoded = Crypto.encrypt(ts+839725L, data.password);
		if(connectionid>0) {
			api.db.executeBlocked("update saprfc set removed=0,user=?,pass=?,destination=?,client=?,host=?,router=?,changed=? where id=?",
					data.username, encoded, data.destinationName, data.client, data.host, data.routerString, ts, connectionid);
		}else {
			api.db.executeBlocked("insert into saprfc(instanceid,user,pass,destination,client,host,router,changed) values(?,?,?,?,?,?,?,?)",
					instance.id,data.username, encoded, data.destinationName, data.client, data.host, data.routerString,ts);
		}
	}

	private String searchFunctions() {
		int iid = Web.getParameterInteger(api.request,"id");
		String search = Web.getParameterString(api.request, "search");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");
		// The search text must have at least two characters: "R" is rejected and "RF" is passed
		// on.
		if(search.length()<2) return JsonUtils.error("You must give at least two characters as search criteria");

		SAPRFCConnector rfc = instance.rfc();
		return rfc.listFunctions(search);
	}

	private String knownFunctions() {
		return new SAPRFCKnownFunctions().list();
	}

	private String isConnected() {
		int iid = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");

		SAPRFCConnector rfc = instance.rfc();
		return rfc.alive();

	}
	
	private CallResult removeConnection(Instance instance) {
		
		// The live connector is disposed before the stored credentials are cleared. The saprfc row
		// is kept: user, pass, router and client are blanked, status is set to 0 and removed
		// records the removal time.
		instance.rfc().dispose();
		long ts = System.currentTimeMillis();
		QueryResult ret = api.db.executeBlocked("update saprfc set user='',pass='',router='',client='',status=0, removed=? where instanceid=?",ts,instance.id);
		
		if(ret.error) return CallResult.error(ret.errorMessage);
		return CallResult.success();
		
	}
	
	private String disable() {
		int iid = Web.getParameterInteger(api.request,"id");
		// True calls disable and anything else calls enable. The reply echoes the instance id and
		// the flag.
		boolean disable = Web.getParameterBoolean(api.request, "disabled");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");

		SAPRFCConnector rfc = instance.rfc();
		if(disable) rfc.disable();
		else rfc.enable();
		
		SRJson json = new SRJson();
		json.add("inid", iid);
		json.add("disabled", disable);
		
		return json.toString();
	}
	
	private String remove() {

		// remove is the only operation in this class that checks the Add right itself.
		if(!api.opAllowed(UserRights.ADD)) return JsonUtils.error("Insufficient user privileges");

		int iid = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");

		return removeConnection(instance).json();
		
		
	}

	private String connectionData() {
		int iid = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");

		SAPRFCConnector rfc = instance.rfc();
		return rfc.connectionData();
	}

	private String functionDetails() {
		int iid = Web.getParameterInteger(api.request,"id");
		String name = Web.getParameterString(api.request, "name");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");

		SAPRFCConnector rfc = instance.rfc();
		SAPRFCFunction function = rfc.function(new SAPRFCFunctionName(name));
		function.read();
		// The function's metadata must be read first. A read error is returned as its error text
		// instead of details.
		if(function.error) return JsonUtils.error(function.errorText);

		return function.details();
	}

	private String execute() {
		int iid = Web.getParameterInteger(api.request,"id");
		int limit = Web.getParameterInteger(api.request,"limit");	
		String name = Web.getParameterString(api.request, "name");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");

		SAPRFCConnector rfc = instance.rfc();
		SAPRFCFunction function = rfc.function(new SAPRFCFunctionName(name));
		function.log = false;
		function.force = true;
		function.read();
		if(function.error) return JsonUtils.error(function.errorText);

		// every request parameter except the control ones becomes a function parameter
		for (Map.Entry<String,String[]> entry : api.request.getParameterMap().entrySet()) {
			String key = entry.getKey();
			if(key.equals("id")) continue;
			if(key.equals("name")) continue;
			if(key.equals("op")) continue;
			if(key.equals("limit")) continue;
			String [] value = entry.getValue();
			if(value.length<1) continue;

			function.param(key, value[0]);

		}

		function.execute();
		// An execution error returns its text. Otherwise the result is rendered as JSON with the
		// limit taken from the request.
		if(function.error) return JsonUtils.error(function.errorText);
		return function.json(limit);

	}

	private String readTable() {
		int iid = Web.getParameterInteger(api.request,"id");
		String name = Web.getParameterString(api.request, "table");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");
		if(name.isBlank()) return JsonUtils.error("No table name is provided");

		SAPRFCConnector rfc = instance.rfc();
		SAPRFCTableReader reader = new SAPRFCTableReader(rfc);
		reader.log = false;
		// Table reads are capped at 100 rows whatever the table size, and logging is turned off
		// for this reader.
		reader.maxRows(100);
		return reader.table(new SAPRFCTableName(name,"")).read().json();
	}
	private String test() {
		int iid = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(iid);
		if(instance==null) return JsonUtils.error("Incorrect instance id");
		String name = Web.getParameterString(api.request, "name");

		SAPRFCConnector rfc = instance.rfc();
		SAPRFCTester tester = new SAPRFCTester(rfc);
		// The name "list" returns the tester's list. Any other name is run as a single test.
		if(name.equals("list")) return tester.list();
		return tester.test(name);
	}

}
