/*
 * Manages one RFC connection to an SAP instance through SAP JCo. setupRFCConnection loads the
 * instance's credentials row from the saprfc table, decrypts the password and publishes the
 * settings to the shared SAPRFCDestinationProvider; connect then looks up that named destination
 * and pings it. Connection state is held in the volatile connected and disabled flags together
 * with error and authErrorText. After an authentication failure, non-retry connects are blocked
 * until connect(true) or enable succeeds. checkConnection is the live health check that raises
 * alerts and reconnects, and every successful connect searches again for a usable table reader.
 */
package com.beldelia.common.sap.rfc;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.Environment;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.rfc.RFCFindAvailableTableReader;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.system.SAPSystem;

import java.util.concurrent.ConcurrentHashMap;

public class SAPRFCConnector {
	
	/**
	 * Assigned by _connect from JCoDestinationManager; stays null until a connect gets that far,
	 * which is why attributes, lastActivity, endSession and dispose check it.
	 */
	JCoDestination destination;
	/**
	 * Settings shared with the destination provider; setupRFCConnection fills them and update()
	 * republishes them under destinationName.
	 */
	SAPRFCConnectionData data=new SAPRFCConnectionData();
	/**
	 * Set when the backend rejects the logon; while true, connect(false) and isValid return before
	 * contacting the system, so periodic checks do not resend rejected credentials.
	 */
	private boolean authError=false;
	private Instance instance;
	public String error="";
	private String authErrorText ="";
	public volatile boolean connected=false;
	private Manager manager;
	/**
	 * Start of the current failure streak, 0 while healthy; for example, a first failed check at
	 * 1000 and another at 61000 pass 60000 to the alert creator as the outage duration.
	 */
	private long errorTimeRFCConnection = 0;
	public volatile boolean disabled=false;
	/**
	 * Starts as RFC_READ_TABLE and is replaced by the reader that checkTableFunction finds after
	 * each successful connect.
	 */
	public volatile String tableFunction="RFC_READ_TABLE";
	public int SID =0;
	/**
	 * Entries are only ever added, so a function stays listed as unavailable even after
	 * reconnecting.
	 */
	public ConcurrentHashMap<String, String> unavailableFunctions = new ConcurrentHashMap<>();
	
	public SAPRFCConnector(Instance instance){
		this.instance=instance;
		manager=this.instance.manager();
		SID=instance.SID;
	}
	
	/**
	 * Init RFC Connection
	 */
	public void init(){
		setupRFCConnection();
		connect(false);
	}
	
	public Instance instance(){
		return instance;
	}
	
	//Save functions which are not avalable with reason of not available
	public void functionNotAvailable(String functionName, String reason) {
		unavailableFunctions.put(functionName, reason);
	}
	
	//Get reasaon why function is not available
	public String functionError(String functionName) {
		return unavailableFunctions.getOrDefault(functionName, "");
	}
	
	//Check if RFC Function is available
	public boolean functionAvailable(SAPRFCFunctionName name) {
		// Only the function metadata is read, nothing is executed; a successful read does not
		// remove an earlier unavailable entry.
		SAPRFCFunction f = function(name);
		f.read();
		if (f.error) {
			functionNotAvailable(name.name, "No such function");
		}
		return !f.error;
	}
	

	public SAPSystem system(){
		if(instance==null)return null;
		return instance.system();
	}
	
	public String scode(){
		if(instance==null)return "";
		return instance.sCode();
	}
	
	public void setData(SAPRFCConnectionData data){
		this.data=data;
	}
	
	public SAPRFCConnectionData getData(){
		return data;
	}
	
	public void update(){
		SAPRFCDestinationProvider.getInstance().addDestination(data);
	}
	
	@SuppressWarnings("unused")
	private boolean error(String error){
		String logName = instance.sCode()+"_"+instance.hostName()+"_"+instance.nr;
		SRFileLogger.logDaily("rfcconnection_"+logName, error);
		return false;
	}
	
	private boolean log(String text){
		String logName = instance.sCode()+"_"+instance.hostName()+"_"+instance.nr;
		SRFileLogger.logDaily("rfcconnection_"+logName, text);
		return true;
	}
	
	/**
	 * Setup RFC Connection Destination
	 * @return
	 */
	private boolean setupRFCConnection(){
		// The name is unique per instance id, so each connector gets its own entry in the
		// provider.
		data.destinationName ="BELDELIA_RFC_"+instance.id;
		//Check hostname in RFC Credentials and read everything
		GenericTable t =manager.database.getData("select user,pass,destination,client,changed,status,host,router,disabled from saprfc where instanceid=? and removed=0", instance.id);
		if(t.error)return error(t.errorMessage);
		// Only the first non-removed row for the instance is used.
		if(!t.next())return error("No rfc credentials stored in database");
	
		String hostName = t.getString("host");
		// A blank host in the row falls back to the instance's own host name.
		if(hostName.isBlank())hostName=instance.hostName();
		
		byte rfcStatus = t.getByte("status");
		this.disabled = t.getBoolean("disabled");
		
		data.host=hostName;
		data.username=t.getString("user");
		data.client=t.getString("client");
		data.systemNumber=instance.nr;
		data.routerString =t.getString("router");
		
		//set disabled flag
		if (disabled) log("Connection is disabled on initialization");
		
		
		String str_pass=t.getString("pass");
		long lastChange =t.getLong("changed");
		if(str_pass!=null){
			// The key is built from the row's changed value, so updating that column without
			// re-encrypting the password breaks decryption; when pass is null, the previous
			// password is kept.
			byte[] key=Utils.longtoBytes(lastChange+839725L);
			Crypto crypto=new Crypto();
			data.password= crypto.decrypt(key, str_pass);
		}
		// Settings are published even when the connection is disabled, so enable can connect later
		// without reloading the row.
		update();
		return true;
	}
	
	/**
	 * Connect to RFC
	 * @return
	 */
	public CallResult connect(boolean retry){
		CallResult r = _connect(retry);
		if(r.error){
			error(r.message);
			this.error=r.message;
			connected=false;
			
		}else{
			connected=true;
			authError=false;
			connectionSuccessfull();
			checkTableFunction();
		}
		return r;
	}
	
	private boolean checkTableFunction() {
		RFCFindAvailableTableReader tr = new RFCFindAvailableTableReader(this);
		CallResult r = tr.check();
		if(r.error)return error("Cannot find any table reader - "+r.message);
		String name = r.message;
		log("Table Function Found: "+name);
		tableFunction=name;
		return true;
	}
	
	/**
	 * Checks run in this order: disabled, credentials set, earlier auth failure (skipped when
	 * retry is true). A JCo error of group 103 is treated as an authentication failure, which sets
	 * authError and queues status 2.
	 */
	private CallResult _connect(boolean retry){
		if(disabled)return disconnected("RFC connection disabled");
		if(!isSet())return disconnected("RFC credentials are not set");
		if(!retry && authError)return disconnected(authErrorText);
	    try {
	    	// JCo accepts only one destination data provider, so one is registered only when none
	    	// is registered yet.
	    	if(!Environment.isDestinationDataProviderRegistered())
	    		Environment.registerDestinationDataProvider(SAPRFCDestinationProvider.getInstance());// registering the ABAPDestinationDataProvider as default one

	    	destination = JCoDestinationManager.getDestination(data.destinationName);
	    	if(!destination.isValid())return disconnected("Destination is not valid:"+data.destinationName);
	    	destination.ping();
	    	
	    	authError=false;
	    	connected=true;
	    	error="";
	    	return CallResult.success();
	    } catch (JCoException e) {
	    	if(e.getGroup()==103){
	    		authError(e.getMessage());
	    	}
	    	return CallResult.error(e.getMessage());
	    }catch(Exception e){
	    	return CallResult.error(e.getMessage());
	    }
	}
	
	/**
	 * Check if RFC Connection is connected
	 * @return
	 */
	public CallResult connected(){
		// Reports the cached flag only and does not contact the system; checkConnection performs
		// the live test.
		if(!connected)return CallResult.error("RFC is not connected:"+error);
		return CallResult.success();
	}
	
	/**
	 * Common failure exit: logs the message, clears connected and keeps the text in error.
	 */
	private CallResult disconnected(String error){
		error(error);
		connected=false;
		this.error=error;
		return CallResult.error(error);
	}
	
	/**
	 * Check if RFC Connection is valid
	 * @return
	 */
	private CallResult isValid(){
		if(!isSet())return disconnected("RFC credentials are not set");
		if(authError)return disconnected("VALIDADITON-CHECK-CANCELLED:"+authErrorText);
		try {
			if(destination==null || !destination.isValid())return disconnected("RFC destination is not valid");
			destination.ping();
		}catch (JCoException e) {
			if(e.getGroup()==103){
				authError(e.getMessage());
			}
			return disconnected(e.getMessage());
	    }catch(Exception e){
	    	return disconnected(e.getMessage());
	    }
		
		connected=true;
		return CallResult.success();
	}
	
	/**
	 * On failure, sends the alert creator the elapsed time since the first failure, then tries
	 * connect(false), which stays blocked while authError is set.
	 */
	public boolean checkConnection() {
		log("Check Connection");
		if(!isSet())return error("RFC credentials are not set");
		long now = System.currentTimeMillis();
		CallResult r = isValid();
		
		log("CHECK:"+(r.error ? r.message : "VALID"));
		
		if(r.error){
			// Only the first failure of a streak records the start time; a successful check resets
			// it to 0.
			if(errorTimeRFCConnection<1)errorTimeRFCConnection=now;
			
			manager
			.alerts.creator
			.offer(instance, now-errorTimeRFCConnection
					, 47, "RFC Error", "Cannot connect to RFC", r.message);
			connected=false;
			
			//RETRY CONNECTION
			connect(false);
			return false;
		}else{
			errorTimeRFCConnection=0;
			return true;
		}
	}
	
	/**
	 * Check if Credentials are set
	 * @return
	 */
	public boolean isSet(){
		// Both username and password must be non-blank; client and host are not checked.
		return !data.username.isBlank() &&  !data.password.isBlank();
	}
	
	/**
	 * Marks the credentials as rejected. It drops the connection and keeps the message for later
	 * connect(false) calls, then queues status 2 for the saprfc row.
	 */
	public void authError(String error){
		authError=true;
		this.connected=false;
		this.error=error;
		this.authErrorText=error;
		SRQuery q = new SRQuery("update saprfc set status=? where instanceid=?",(byte)2,instance.id);
		manager.database.queue(q);
		error("AUTHERROR:"+error);
	}
	
	/**
	 * Counterpart of authError: clears both messages and queues status 1.
	 */
	private void connectionSuccessfull(){
		authError=false;
		connected=true;
		error="";
		authErrorText="";
		SRQuery q = new SRQuery("update saprfc set status=? where instanceid=?",(byte)1,instance.id);
		manager.database.queue(q);
		log("Connection is successfull");
	}
	
	public String attributes() {
		// Failures are returned as JSON error text instead of being thrown.
		if(destination==null)return JsonUtils.error("Cannot read RFC attributes");
		SRJson r = new SRJson();
		try {
			JCoAttributes a = destination.getAttributes();
			r.add("release",a.getRelease());
			r.add("kernelrelease",a.getKernelRelease());
			r.add("role",a.getRfcRole());
			return r.toString();
		}catch(Exception e) {
			return JsonUtils.error(e.getMessage());
		}
	}
	
	public JCoDestination destination(){
		return this.destination;
	}
	
	public String listFunctions(String name) {
		// Searches function modules matching name in all groups; total gives the full row count,
		// but at most the first 1000 rows are returned.
		SAPRFCFunction f = function(new SAPRFCFunctionName("RFC_FUNCTION_SEARCH")).read();
		f.param("FUNCNAME",name);
		f.param("GROUPNAME","*");
		f.execute();
		if(f.error)return JsonUtils.error(f.errorText);
		JCoTable table = f.table("FUNCTIONS");
		if(table==null)return JsonUtils.error("Nothing found");
		SRJson r = new SRJson();
		r.add("total",table.getNumRows());
		SRJsonNode rows = r.addArray("functions");
		for(int i=0;i<table.getNumRows() && i < 1000;i++) {
			table.setRow(i);
			SRJsonNode funct = new SRJsonNode();
			funct.add("nm",table.getString("FUNCNAME"));
			funct.add("gr",table.getString("GROUPNAME"));
			funct.add("ds",table.getString("STEXT"));
			rows.addToArray(funct);
		}
		return r.toString();
	}
	
	public void functionDetails(String name) {
		 try {
			// Writes the function's import, export and table parameters to the debug output,
			// listing every column of each table; an unknown function is reported and nothing else
			// is printed.
			JCoFunction function = destination.getRepository().getFunction(name);
			if(function == null)
			{
			  Debugger.error("No such function:"+name);
			  return;
			}
			if(function.getImportParameterList()!=null) {
				JCoFieldIterator i = function.getImportParameterList().getFieldIterator();
				while(i.hasNextField()){
				  JCoField f = i.nextField();
				  Debugger.print(name+" Import:"+f.getName()+" Class:"+f.getTypeAsString()+" "+f.getClassNameOfValue());
				}
			}
			if(function.getExportParameterList()!=null) {
				JCoFieldIterator i = function.getExportParameterList().getFieldIterator();
				while(i.hasNextField()){
				  JCoField f = i.nextField();
				  Debugger.print(name+" Export:"+f.getName()+" Type:"+f.getTypeAsString()+" "+f.getClassNameOfValue());
				}
			}
			if(function.getTableParameterList()!=null) {
				JCoFieldIterator i = function.getTableParameterList().getFieldIterator();
				while(i.hasNextField()){
					JCoField f = i.nextField();
					String nm = f.getName();
					Debugger.print(name+" Table:"+nm);
					JCoTable t = f.getTable();
					JCoMetaData m = t.getMetaData();
					for(int j=0;j<m.getFieldCount();j++){
						Debugger.print(name+" "+nm+"["+m.getName(j)+"] Type:"+m.getRecordTypeName(j)+" "+m.getClassNameOfField(j));
					}
				}
			}
		} catch (JCoException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored settings; the password is left out.
	 */
	public String connectionData() {
		SRJson json =new SRJson();
		json.add("user",data.username);
		json.add("client",data.client);
		json.add("destination",data.destinationName);
		json.add("router",data.routerString);
		json.add("host",data.host);
		return json.toString();
	}
	
	/**
	 * Returns 0 when there is no valid destination.
	 */
	public long lastActivity() {
		if(destination != null && destination.isValid())
			return destination.getMonitor().getLastActivityTimestamp(); //in milliseconds
		return 0;
	}
	
	/**
	 * Error checks run in this order: credentials, disabled, not connected, invalid destination.
	 * Only when connected is the destination pinged and its user, client, port, name and router
	 * reported; otherwise the stored settings are shown. success is true exactly when no error
	 * text was set.
	 */
	public String alive() {
		SRJson json =new SRJson();
		String err = "";
		String user= data.username;
		String destinationName = data.destinationName;
		String client = data.client;
		String ip = data.host;
		String port = "";
		String router = data.routerString;
		
		if(!isSet())err="RFC credentials are not set";
		else if(this.disabled)err="Disabled";
		else if(!connected)err=error+" "+authErrorText;
		else if(destination != null && destination.isValid()) {
			try {
				destination.ping();
				user=destination.getUser();
				client=destination.getClient();
				port = destination.getWebSocketPort();
				destinationName = destination.getDestinationName();
				router=destination.getSAPRouterString();
			}catch(Exception e){
				err=e.getMessage();
			}
		}
		else err="RFC connection is not valid";
		json.add("user", user);
		json.add("client", client);
		json.add("destination", destinationName);
		json.add("host",ip);
		json.add("success",err.isEmpty());
		json.add("port",port);
		json.add("router",router);
		json.add("error", err);
		
		return json.toString();
	}
	
	/**
	 * Each call creates a new wrapper; nothing is cached.
	 */
	public SAPRFCFunction function(SAPRFCFunctionName name){
		return new SAPRFCFunction(this,name);
	}
	/**
	 * Start session for persistence connection
	 * @param interfaceName
	 * @return
	 */
	public CallResult startSession(String interfaceName) {
		// Begins a stateful JCo context so the following calls share one backend session, then
		// logs on through BAPI_XMI_LOGON. A session id longer than 10 characters counts as
		// success, and the caller must later call endSession. Otherwise the RETURN message is
		// returned and the context is ended.
		try {
			JCoContext.begin(destination());

			SAPRFCFunction f = this.function(SAPRFCFunctions.BAPI_XMI_LOGON);
			f.read();
			f.param("EXTCOMPANY", "BeldeLia");
			f.param("EXTPRODUCT", "BeldeLia");
			f.param("INTERFACE",interfaceName);
			f.param("VERSION","1.0");
			f.execute();
			
			String newSession =f.get("SESSIONID");
			
			if(newSession.length()>10)return CallResult.success();
			String message = f.get("RETURN.MESSAGE");
 			this.endSession();
			return CallResult.error("Error:"+message);
			
		} catch (Exception e) {
			this.endSession();
			return CallResult.error(Utils.exception(e));
		}
	}
	
	/**
	 * Errors from ending the context are only reported to the debug output.
	 */
	public void endSession() {
		if(destination==null) return;
		try {
			JCoContext.end(destination);
		}catch(Exception e) {
			Debugger.error(Utils.exception(e));
		}
	}
	
	/**
	 * The flag is persisted first; connecting with retry=true keeps an earlier auth failure from
	 * blocking the attempt.
	 */
	public void enable() {
		disabled=false;
		manager.database.queue(new SRQuery("update saprfc set disabled=0 where instanceid=? and removed=0",instance.id));
		log("Enabled");
		//init connection, connect etc..
		connect(true);
	}
	
	/**
	 * Ends any stateful session and records the current time in the row's disabled column;
	 * _connect then refuses until enable is called.
	 */
	public void disable() {
		disabled=true;
		connected=false;
		endSession();
		disconnected("Disabled");
		manager.database.queue(new SRQuery("update saprfc set disabled=? where instanceid=? and removed=0",System.currentTimeMillis(),instance.id));
	}
	
	/**
	 * Blanking the settings makes isSet false, so no further connect runs; the provider keeps its
	 * own copy. The context is ended only if it is stateful.
	 */
	public void dispose() {
		data.username="";
		data.password="";
		data.client="";
		data.host="";
		data.routerString="";
		
		if(destination==null)return;
		if(!JCoContext.isStateful(destination))return;
		
		//copy of endSession() - but with error catching
		try {
			JCoContext.end(destination);
		}catch(Exception e) {
			error("Cannot dispose : "+Utils.exception(e));
		}
	}
	public String user() {
		return this.data.username;
	}
}
