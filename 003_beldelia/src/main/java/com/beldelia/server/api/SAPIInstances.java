/*
 * Serves the instance part of the web API: the "op" request parameter picks one handler, and each
 * handler returns a JSON string built with SRJson or JsonUtils. Read handlers turn the instances
 * held in api.manager into JSON. Handlers that change data first check the ADD right, then write
 * the instances table, and only then update the in-memory registry, so a failed query leaves
 * memory untouched. The monitoring handlers call the instance's web service through SAPWSClient.
 * Two of them do this synchronously with request(). The rest call api.asyncProbeRequest and then
 * pipe(), and their real answer is sent later from a CallListener through api.sendResponse.
 */
package com.beldelia.server.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.sapcontrol.AccessPoint;
import com.beldelia.common.sapcontrol.Alert;
import com.beldelia.common.sapcontrol.AlertNode;
import com.beldelia.common.sapcontrol.ArrayOfAccessPoint;
import com.beldelia.common.sapcontrol.ArrayOfAlertNode;
import com.beldelia.common.sapcontrol.ArrayOfOSProcess;
import com.beldelia.common.sapcontrol.EnqStatistic;
import com.beldelia.common.sapcontrol.GWClient;
import com.beldelia.common.sapcontrol.GWGetClientListResponse;
import com.beldelia.common.sapcontrol.GetAccessPointListResponse;
import com.beldelia.common.sapcontrol.GetAlertTreeResponse;
import com.beldelia.common.sapcontrol.GetAlertsResponse;
import com.beldelia.common.sapcontrol.GetInstancePropertiesResponse;
import com.beldelia.common.sapcontrol.GetProcessListResponse;
import com.beldelia.common.sapcontrol.GetQueueStatisticResponse;
import com.beldelia.common.sapcontrol.InstanceProperty;
import com.beldelia.common.sapcontrol.OSProcess;
import com.beldelia.common.sapcontrol.TaskHandlerQueue;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRParameters;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.api.wsc.WSCInstanceStartStop;
import com.beldelia.server.api.wsc.WSCSystemLogs;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.host.Host;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPState;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.UserRights;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles one request: it is built around a RequestContainer and answers through get(); every
 * handler reads its parameters from api.request.
 */
public class SAPIInstances {

	/**
	 * Shared by every handler; it supplies the request parameters, the manager registries
	 * (instances, hosts, systems, itemSettings), the database handle db, the opAllowed rights
	 * check and sendResponse for the deferred answers.
	 */
	private RequestContainer api;

	public SAPIInstances(RequestContainer api){
		this.api= api;
	}

	/**
	 * Dispatches on the exact, case-sensitive value of "op" (for example "instanceABAPWPTable" but
	 * "wptablestats"); any value without a case falls through to the generic error below.
	 */
	public String get(){

		switch(Web.getParameterString(this.api.request,"op")){
			case "getlist": return getInstances();
			case "all": return all();
			case "add": return addInstance();
			case "get": return getInstance();
			case "remove" : return removeInstance();
			case "updateinstancename" : return updateInstanceName();
			case "instanceprocesses" : return instanceProcesses();
			case "instanceaccesspoints" : return instanceAccessPoints();
			case "instancequeuestatistic" : return queueStatistics();
			case "instancegatewayclients" : return gatewayClients();
			case "instanceenqueuestatistics" : return enqueueStatistics();
			case "instancealerttree" : return instanceAlertTree();
			case "instancealertdetails" : return instanceAlertDetails();
			case "instancesystemlogs" : return instanceSystemLogs();
			case "instanceABAPWPTable" : return abapWPTable();
			case "wptablestats" : return abapWPTableStats();
			case "instanceproperties" : return instanceProperties();
			case "allinstancemethods" : return allInstanceMethods();
			case "setInstanceSID" : return setInstanceSID();
			case "getSystemsForInstance" : return getSystemsForInstance();
			case "putsetting" : return putSetting();
			case "getsetting" : return getSetting();
			case "getsettings" : return getSettings();
			case "start" : return startInstance();
		}
		return JsonUtils.error("Incorrect parameter");
	}

	/**
	 * Lists the instances that manager.instances.getList returns for the "hostid" parameter, with
	 * the short field names this endpoint's clients read.
	 */
	private String getInstances(){

		int hostId= Web.getParameterInteger(this.api.request,"hostid");
		SRJson json= new SRJson();

		SRJsonNode arr= json.addArray("instances");
		for (Instance ins:this.api.manager.instances.getList(0L,hostId,true)){
			SRJsonNode jins= new SRJsonNode();
			jins.add("id",ins.id);
			jins.add("nr",ins.nr);
			jins.add("sid",ins.SID);
			jins.add("scode",ins.sCode());
			jins.add("hostid",ins.hostID());
			jins.add("processesrunning",ins.processesRunning());
			jins.add("ok",ins.healthy());
			jins.add("lastActivity",ins.lastActivity);
			arr.addToArray(jins);
		}
		return json.toString();
	}

	/**
	 * Lists every registered instance. "las" is the number of whole seconds since the last
	 * activity, found by integer division: with actualTime 10500 and lastActivity 4000 it gives
	 * 6500/1000 = 6.
	 */
	private String all(){

		SRJson json= new SRJson();
		SRJsonNode arr= json.addArray("instances");

		ConcurrentHashMap<Integer,Instance> instances= this.api.manager.instances.all();
		// Read once before the loop so that every entry's "las" is measured against the same
		// moment.
		long actualTime= System.currentTimeMillis();
		for (Map.Entry<Integer,Instance> entry: instances.entrySet()) {
			Instance ins= entry.getValue();
			SRJsonNode jins= new SRJsonNode();
			jins.add("id",ins.id);
			jins.add("nr",ins.nr);
			jins.add("n",ins.name);
			jins.add("scode",ins.sCode());
			jins.add("sid",ins.SID);
			jins.add("hid",ins.hostID());
			jins.add("hn",ins.hostName());
			jins.add("ok",ins.healthy());
			jins.add("la",ins.lastActivity);
			jins.add("las",(actualTime-ins.lastActivity)/1000);
			arr.addToArray(jins);
		}

		return json.toString();
	}

	/**
	 * Registers a new instance. It checks rights, environment, host, instance number and system in
	 * that order, then refuses a duplicate, inserts the row, reads back its id and adds the
	 * matching Instance to the registry.
	 */
	private String addInstance(){

		if (this.api.opAllowed(UserRights.ADD)==false)
			return JsonUtils.error("Insufficient user privileges");

		int hostId= Web.getParameterInteger(this.api.request,"hostid");
		String instanceNr= Web.getParameterString(this.api.request,"nr");
		String environment= Web.getParameterString(this.api.request,"environment");
		// Checked before any lookup, so a missing environment is reported against the
		// "environment" field even if other parameters are also wrong.
		if (EnvironmentCode.assignable(environment)==false)
			return JsonUtils.error("Select an environment.","field","environment");
		String instanceName= Web.getParameterString(this.api.request,"name");
		int sid= Web.getParameterInteger(this.api.request,"sid");

		Host host= this.api.manager.hosts.get(hostId);
		if (host==null) return JsonUtils.error("Incorrect parameter");

		// The number is validated before it is spliced into the port below; an invalid one returns
		// the CallResult's own JSON error.
		CallResult cr= Utils.validInstanceNumber(instanceNr);
		if (cr.error) return cr.json();

		SAPSystem system= this.api.manager.systems.get(sid);
		if (system==null) return JsonUtils.error("Incorrect SID");

		// The port is made by text concatenation: instance number "00" gives "50013", so 50013,
		// and "42" gives 54213.
		int port= Utils.toInt("5"+instanceNr+"13");

		// Only rows with removed=0 count, so an instance that was soft-deleted by removeInstance
		// does not block adding it again.
		if (this.api.db.doesExist("select id from instances where hostid=? and inr=? and sid=? and removed=0",hostId,instanceNr,system.id))
			return JsonUtils.error("This instance already exist");

		// The same timestamp is stored as both created and lastactivity, and it is used again by
		// the id lookup below to find this exact row.
		long created= System.currentTimeMillis();
		QueryResult qr= this.api.db.executeBlocked("insert into instances (name,type,typeName,hostid,inr,sid,scode,port,created,lastactivity,environment) "+
												   "values(?,?,?,?,?,?,?,?,?,?,?)",
											  	   instanceName,1,"instance",hostId,instanceNr,system.id,
											  	   system.getCode(),port,created,created,environment);

		if (qr.error) return JsonUtils.error(qr.errorMessage);
		// Reads back the generated id by matching host, number and creation time, because the
		// insert call does not return the key.
		long id= this.api.db.selectID("select id from instances where hostid=? and inr=? and created=? and removed=0",hostId,instanceNr,created);

		// The in-memory Instance is built only after the row exists, so the registry never holds
		// an instance whose insert failed.
		Instance instance= new Instance(this.api.manager,host,port,instanceNr);
		instance.SID= sid;
		instance.nr= instanceNr;
		instance.name= instanceName;
		instance.environment= environment;
		instance.lastActivity= System.currentTimeMillis();
		instance.id= (int)id;
		this.api.manager.instances.add(instance);

		return JsonUtils.success("id",id);
	}

	/**
	 * Soft-deletes an instance by stamping "removed" with the current time, then drops it from the
	 * registry. Other queries filter on removed=0, so the row stays out of them.
	 */
	private String removeInstance(){

		if (this.api.opAllowed(UserRights.ADD)==false)
			return JsonUtils.error("Insufficient user privileges");

		int instanceID= Web.getParameterInteger(this.api.request,"id");
		long removed= System.currentTimeMillis();
		QueryResult qr= this.api.db.executeBlocked("update instances set removed=? where id=?",removed,instanceID);
		if (qr.error) return JsonUtils.error(qr.errorMessage);
		// The registry is changed only after the update has succeeded.
		this.api.manager.instances.remove(instanceID);

		return JsonUtils.success();
	}

	/**
	 * Renames an instance in the database and then in memory. An instance that is not loaded in
	 * the registry is still renamed in the table.
	 */
	private String updateInstanceName(){

		if (this.api.opAllowed(UserRights.ADD)==false)
			return JsonUtils.error("Insufficient user privileges");

		int instanceID= Web.getParameterInteger(this.api.request,"id");
		String name= Web.getParameterString(this.api.request,"name");

		QueryResult qr= this.api.db.executeBlocked("update instances set name=? where id=?",name,instanceID);
		if (qr.error) return JsonUtils.error(qr.errorMessage);

		// A null here only means the instance is not in the registry; the database rename has
		// already happened.
		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance!=null){
			instance.name= name;
		}

		return JsonUtils.success();
	}

	/**
	 * Returns one instance's details together with the name and alias of its host. The answer is
	 * an error if either the instance or its host cannot be found.
	 */
	private String getInstance(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		SRJson json= new SRJson();
		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");
		Host host= this.api.manager.hosts.get(instance.hostID());
		if (host==null) return JsonUtils.error("Incorrect parameter");

		json.add("ip",instance.ip());
		json.add("hostName",host.name);
		json.add("hostAlias",host.alias);
		json.add("nr",instance.nr);
		json.add("name",instance.name);
		json.add("id",instanceID);
		json.add("lastActivity",instance.lastActivity);
		json.add("SID",instance.SID);
		json.add("scode",instance.sCode());
		json.add("hostID",instance.hostID());
		json.add("port",instance.port);
		json.add("ok",instance.healthy());

		return json.toString();
	}

	/**
	 * Fetches the OS process list synchronously from the instance's web service. Each process gets
	 * a running index as its "id", so ids are 0, 1, 2… in the order the service returned them.
	 */
	private String instanceProcesses(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Instance is not found");

		SAPWSClient wsc= new SAPWSClient(instance);
		SAPWSRequest wr= wsc.request("GetProcessList",GetProcessListResponse.class,null);
		if (wr.error) return SRJson.error(wr.errorMessage).toString();

		GetProcessListResponse gp= (GetProcessListResponse)wr.object;
		ArrayOfOSProcess aoop= gp.getProcess();

		// The response builds on the client's own json object instead of a fresh SRJson, so
		// anything SAPWSClient placed there goes out along with "processes".
		SRJson json= wsc.json;
		SRJsonNode arr= json.addArray("processes");
		int i=0;
		for (OSProcess process:aoop.getItem()){
			SRJsonNode sap= new SRJsonNode();
			sap.add("id",i++);
			sap.add("pid",process.getPid());
			sap.add("name",process.getName());
			sap.add("description",process.getDescription());
			sap.add("status",process.getTextstatus());
			// The display status is sent as the integer that SAPState.toInt gives, not as the raw
			// value.
			sap.add("ds",SAPState.toInt(process.getDispstatus()));
			sap.add("start",process.getStarttime());
			sap.add("elapsed",process.getElapsedtime());
			arr.addToArray(sap);
		}

		return json.toString();
	}

	/**
	 * Returns whatever JSON string the instance's work-process table produces for its current
	 * processes.
	 */
	private String abapWPTable(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");
		return instance.wpTable().processes();
	}

	/**
	 * Returns the work-process table history. The "start" parameter is read as a long and passed
	 * on unchanged as the interval.
	 */
	private String abapWPTableStats(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");

		long interval= Web.getParameterLong(this.api.request,"start");

		return instance.wpTable().history(interval);
	}

	/**
	 * Fetches instance properties synchronously and lists each as name, value and type. Any
	 * exception raised while building the list turns the whole answer into a generic error, so no
	 * half-built list is returned.
	 */
	private String instanceProperties(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Instance is not found");

		SAPWSClient wsc= new SAPWSClient(instance);
		SAPWSRequest wr= wsc.request("GetInstanceProperties",GetInstancePropertiesResponse.class,null);
		if (wr.error) return SRJson.error(wr.errorMessage).toString();

		GetInstancePropertiesResponse gipr= (GetInstancePropertiesResponse)wr.object;

		List<InstanceProperty> props= gipr.getProperties().getItem();

		SRJson json= wsc.json;
		SRJsonNode arr= json.addArray("properties");
		try{
			for (int i=0;i<props.size();i++){
				InstanceProperty prop= props.get(i);
				SRJsonNode j= new SRJsonNode();
				j.add("name",prop.getProperty());
				j.add("value",prop.getValue());
				j.add("type",prop.getPropertytype());
				arr.addToArray(j);
			}
		} catch (Exception e){
			return JsonUtils.error("Incorrect operation");
		}

		return json.toString();
	}

	/**
	 * Probe-based handler: the access point list arrives in the listener, which sends it with
	 * api.sendResponse or sends an error prefixed with "PIPE - ".
	 */
	private String instanceAccessPoints(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");

		// through probe
		this.api.asyncProbeRequest();
		SAPWSClient wsc= new SAPWSClient(instance);
		wsc.pipe("GetAccessPointList",GetAccessPointListResponse.class,null,new CallListener(){
			@Override
			public boolean completed(CallResult cr){
				// A failed call answers with the call's message and exception, and returns
				// whatever sendResponse reports.
				if (cr.error) return api.sendResponse(JsonUtils.error("PIPE - "+cr.message+" "+cr.exception));
				instanceAccessPointsCallCompleted(cr);
				return true;
			}
		});
		// This string is only the handler's synchronous return value. The client's actual answer
		// is the one sent from the listener.
		return JsonUtils.error("There was an error calling pipe function from probe");
	}

	/**
	 * Turns the pipe result into a "ports" array indexed from 0. It runs only on a successful
	 * call, and any exception (a wrong type in cr.value or a null list) is sent back as an error
	 * instead of being thrown.
	 */
	private void instanceAccessPointsCallCompleted(CallResult cr){
		try{
			GetAccessPointListResponse aplr= (GetAccessPointListResponse)cr.value;
			ArrayOfAccessPoint aap= aplr.getAccesspoint();
			SRJson json= new SRJson();
			SRJsonNode arr= json.addArray("ports");

			List<AccessPoint> items= aap.getItem();
			for (int i=0;i<items.size();i++){
				AccessPoint ap= items.get(i);
				SRJsonNode port= new SRJsonNode();
				port.add("id",i);
				port.add("address",ap.getAddress());
				port.add("port",ap.getPort());
				port.add("protocol",ap.getProtocol());
				port.add("process",ap.getProcessname());
				port.add("active",ap.getActive());
				arr.addToArray(port);
			}

			this.api.sendResponse(json.toString());
		} catch (Exception e){
			this.api.sendResponse(JsonUtils.error(Utils.exception(e)));
		}
	}

	/**
	 * Probe-based queue statistics. Each task-handler queue becomes one entry holding its current,
	 * high and max fill and its read and write counts, indexed from 0.
	 */
	private String queueStatistics(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");

		// through probe
		this.api.asyncProbeRequest();
		final SAPWSClient wsc= new SAPWSClient(instance);
		wsc.pipe("GetQueueStatistic",GetQueueStatisticResponse.class,null,new CallListener(){
			@Override
			public boolean completed(CallResult cr){
				// Each pipe listener handles failure in the same way: an error call, or an
				// exception while reading the result, is sent as a "PIPE - " error. Success is
				// sent as JSON and the listener returns true.
				if (cr.error) return api.sendResponse(JsonUtils.error("PIPE - "+cr.message+" "+cr.exception));
				try{
					GetQueueStatisticResponse qs= (GetQueueStatisticResponse)cr.value;
					List<TaskHandlerQueue> queues= qs.getQueue().getItem();
					// Like the synchronous handlers, this reuses the client's json object as the
					// response root.
					SRJson json= wsc.json;
					SRJsonNode arr= json.addArray("statistics");
					for (int i=0;i<queues.size();i++){
						TaskHandlerQueue q= queues.get(i);
						SRJsonNode qj= new SRJsonNode();
						qj.add("id",i);
						qj.add("type",q.getTyp());
						qj.add("now",q.getNow());
						qj.add("high",q.getHigh());
						qj.add("max",q.getMax());
						qj.add("writes",q.getWrites());
						qj.add("reads",q.getReads());
						arr.addToArray(qj);
					}

					api.sendResponse(json.toString());
				} catch (Exception e){
					return api.sendResponse(JsonUtils.error("PIPE - "+Utils.exception(e)));
				}
				return true;
			}
		});

		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Probe-based gateway client list. Unlike the other lists, each entry's "id" comes from the
	 * client's own index rather than a loop counter.
	 */
	private String gatewayClients(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");

		// through probe
		this.api.asyncProbeRequest();
		final SAPWSClient wsc= new SAPWSClient(instance);
		wsc.pipe("GWGetClientList",GWGetClientListResponse.class,null,new CallListener(){
			@Override
			public boolean completed(CallResult cr){
				if (cr.error) return api.sendResponse(JsonUtils.error("PIPE - "+cr.message+" "+cr.exception));
				try{
					GWGetClientListResponse qs= (GWGetClientListResponse)cr.value;
					List<GWClient> clients= qs.getClient().getItem();
					SRJson json= wsc.json;
					SRJsonNode arr= json.addArray("clients");
					for (int i=0;i<clients.size();i++){
						GWClient c= clients.get(i);
						SRJsonNode cj= new SRJsonNode();
						cj.add("id",c.getIndex());
						cj.add("LU",c.getLuname());
						cj.add("TP",c.getTpname());
						cj.add("type",c.getType());
						cj.add("address",c.getAddress());
						cj.add("lastrequest",c.getLastrequest());
						cj.add("state",c.getState());
						arr.addToArray(cj);
					}
					api.sendResponse(json.toString());
				} catch (Exception e){
					return api.sendResponse(JsonUtils.error("PIPE - "+Utils.exception(e)));
				}
				return true;
			}
		});

		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Probe-based enqueue statistics. The single EnqStatistic result is unfolded into a fixed list
	 * of named rows. Only this handler also refuses an instance whose host() is null.
	 */
	private String enqueueStatistics(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");
		if (instance.host()==null) return JsonUtils.error("Incorrect parameter");

		// through probe
		this.api.asyncProbeRequest();
		final SAPWSClient wsc= new SAPWSClient(instance);
		wsc.pipe("EnqGetStatistic",EnqStatistic.class,null,new CallListener(){
			@Override
			public boolean completed(CallResult cr){
				if (cr.error) return api.sendResponse(JsonUtils.error("PIPE - "+cr.message+" "+cr.exception));
				try{
					EnqStatistic es= (EnqStatistic)cr.value;
					SRJson json= wsc.json;
					SRJsonNode arr= json.addArray("statistics");

					// addToArray returns the new row, add returns the field it created, and
					// ".parent" steps back to the row, so each chain fills one row. The table rows
					// carry value, high, max and state.
					arr.addToArray(new SRJsonNode()).add("name","Owner table").parent.
							add("value",es.getOwnerNow()).parent.
							add("high",es.getOwnerHigh()).parent.
							add("max",es.getOwnerMax()).parent.
							add("state",SAPState.toInt(es.getOwnerState()));

					arr.addToArray(new SRJsonNode()).add("name","Arguments table").parent.
							add("value",es.getArgumentsNow()).parent.
							add("high",es.getArgumentsHigh()).parent.
							add("max",es.getArgumentsMax()).parent.
							add("state",SAPState.toInt(es.getArgumentsState()));

					arr.addToArray(new SRJsonNode()).add("name","Lock table").parent.
							add("value",es.getLocksNow()).parent.
							add("high",es.getLocksHigh()).parent.
							add("max",es.getLocksMax()).parent.
							add("state",SAPState.toInt(es.getLocksState()));

					// The replication row carries only a state, and the request and timing rows
					// after it carry only a value.
					arr.addToArray(new SRJsonNode()).add("name","Replication").parent.
							add("state",SAPState.toInt(es.getReplicationState()));

					arr.addToArray(new SRJsonNode()).add("name","Enqueue requests").parent.
							add("value",es.getEnqueueRequests());

					arr.addToArray(new SRJsonNode()).add("name","Enqueue rejects").parent.
							add("value",es.getEnqueueRejects());

					arr.addToArray(new SRJsonNode()).add("name","Enqueue errors").parent.
							add("value",es.getEnqueueErrors());

					arr.addToArray(new SRJsonNode()).add("name","Dequeue requests").parent.
							add("value",es.getDequeueRequests());

					arr.addToArray(new SRJsonNode()).add("name","Dequeue errors").parent.
							add("value",es.getDequeueErrors());

					arr.addToArray(new SRJsonNode()).add("name","Dequeue all requests").parent.
							add("value",es.getDequeueAllRequests());

					arr.addToArray(new SRJsonNode()).add("name","Cleanup requests").parent.
							add("value",es.getCleanupRequests());

					arr.addToArray(new SRJsonNode()).add("name","Backup requests").parent.
							add("value",es.getBackupRequests());

					arr.addToArray(new SRJsonNode()).add("name","Reporting requests").parent.
							add("value",es.getReportingRequests());

					arr.addToArray(new SRJsonNode()).add("name","Compress requests").parent.
							add("value",es.getCompressRequests());

					arr.addToArray(new SRJsonNode()).add("name","Verify requests").parent.
							add("value",es.getVerifyRequests());

					arr.addToArray(new SRJsonNode()).add("name","Lock time").parent.
							add("value",es.getLockTime());

					arr.addToArray(new SRJsonNode()).add("name","Lock wait time").parent.
							add("value",es.getLockWaitTime());

					arr.addToArray(new SRJsonNode()).add("name","Server time").parent.
							add("value",es.getServerTime());

					api.sendResponse(json.toString());
				} catch (Exception e){
					return api.sendResponse(JsonUtils.error("PIPE - "+Utils.exception(e)));
				}
				return true;
			}
		});

		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Probe-based alert tree. The service returns a flat list in which each node names its parent,
	 * and this rebuilds it as nested "c" arrays of children under the top-level "alerts" node.
	 */
	private String instanceAlertTree(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");

		// through probe
		this.api.asyncProbeRequest();
		final SAPWSClient wsc= new SAPWSClient(instance);
		wsc.pipe("GetAlertTree",GetAlertTreeResponse.class,null,new CallListener(){
			@Override
			public boolean completed(CallResult cr){
				if (cr.error) return api.sendResponse(JsonUtils.error("PIPE - "+cr.message+" "+cr.exception));
				try{
					GetAlertTreeResponse gat= (GetAlertTreeResponse)cr.value;
					ArrayOfAlertNode t= gat.getTree();
					SRJson json= wsc.json;
					SRJsonNode arr= json.add("alerts");
					List<AlertNode> alerts= t.getItem();

					// Maps each node's position in the list to its JSON node, so a later node can
					// find its parent by index.
					HashMap<Integer,SRJsonNode> parents= new HashMap<Integer,SRJsonNode>();

					for (int i=0;i<alerts.size();i++){
						AlertNode alert= alerts.get(i);
						SRJsonNode node= new SRJsonNode();
						// Line breaks in both time strings are replaced with spaces, so each time
						// stays on one line in the JSON.
						String t1= alert.getTime().replaceAll("\\r|\\n"," ");
						String t2= alert.getAlTime().replaceAll("\\r|\\n"," ");
						node.add("id",i);
						node.add("n",alert.getName());
						node.add("ds",alert.getAlDescription());
						node.add("time",t1);
						node.add("at",t2);
						node.add("p",alert.getParent());
						node.add("tid",alert.getTid());
						node.add("sc",SAPState.toInt(alert.getActualValue()));
						// Only nodes already visited are in the map, so a node listed before its
						// parent, or with a parent index that matches no node, is treated as a
						// root.
						SRJsonNode parent= parents.get(alert.getParent());
						// For a root node, the "name" of its "n" child is set to "Alerts" before
						// the node is added under the top-level "c".
						if (parent==null){ // root node
							SRJsonNode children= arr.add("c");
							node.getChild("n").name= "Alerts";							
							children.addToArray(node);
						} else { // find children
							// A parent gets its "c" array only when its first child appears, so
							// leaf nodes have no "c" at all.
							SRJsonNode children= parent.getChild("c");
							if (children==null){
								children= parent.add("c");
							}
							children.addToArray(node);
						}
						// Stored under the loop index i, which is the value that children's
						// getParent is matched against.
						parents.put(i,node);
					}

					api.sendResponse(json.toString());
				} catch (Exception e){
					return api.sendResponse(JsonUtils.error("PIPE - "+Utils.exception(e)));
				}
				return true;
			}
		});

		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Probe-based alert list under the tree node given by the "tid" parameter, which is passed to
	 * the service as RootTid.
	 */
	private String instanceAlertDetails(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");
		String tid= Web.getParameterString(this.api.request,"tid");
		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");

		// through probe
		this.api.asyncProbeRequest();
		final SAPWSClient wsc= new SAPWSClient(instance);
		wsc.pipe("GetAlerts",GetAlertsResponse.class,new SRParameters("RootTid",tid),new CallListener(){
			@Override
			public boolean completed(CallResult cr){
				if (cr.error) return api.sendResponse(JsonUtils.error("PIPE - "+cr.message+" "+cr.exception));
				try{
					GetAlertsResponse ga= (GetAlertsResponse)cr.value;
					List<Alert> alerts= ga.getAlert().getItem();
					SRJson json= wsc.json;
					SRJsonNode arr= json.addArray("alerts");
					for (int i=0;i<alerts.size();i++){
						Alert alert= alerts.get(i);
						SRJsonNode node= new SRJsonNode();
						// The colour becomes 0 for gray, 1 for green, 2 for yellow and 3 for red.
						// Any other value keeps 0, and a null value makes the switch throw, which
						// the catch below sends back as an error.
						int sc= 0;
						switch(alert.getValue()){
							case SAP_CONTROL_GRAY: sc= 0; break;
							case SAP_CONTROL_GREEN: sc= 1; break;
							case SAP_CONTROL_YELLOW: sc= 2; break;
							case SAP_CONTROL_RED: sc= 3; break;
						}
						String t1= alert.getTime().replaceAll("\\r|\\n"," ");
						node.add("id",i);
						node.add("object",alert.getObject());
						node.add("description",alert.getDescription());
						node.add("time",t1);
						node.add("attribute",alert.getAttribute());
						node.add("tid",alert.getTid());
						node.add("sc",sc);
						arr.addToArray(node);
					}

					api.sendResponse(json.toString());

				} catch (Exception e){
					return api.sendResponse(JsonUtils.error("PIPE - "+Utils.exception(e)));
				}
				return true;
			}
		});

		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Hands the request to WSCSystemLogs together with the instance and the container, which that
	 * class uses to produce the client's answer.
	 */
	private String instanceSystemLogs(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");
		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");

		new WSCSystemLogs(instance,this.api);

		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Delegates entirely to WSCInstanceStartStop, which reads its own parameters from the
	 * container; unlike the handlers above it, this one has no ADD check here.
	 */
	private String startInstance(){

		return new WSCInstanceStartStop(this.api).execute();
	}

	/**
	 * Lists every registered instance with the names in its methods collection, each name wrapped
	 * as a {"name": …} node.
	 */
	private String allInstanceMethods(){

		SRJson json= new SRJson();
		SRJsonNode arr= json.addArray("instances");
		for (Map.Entry<Integer,Instance> entry: this.api.manager.instances.all().entrySet()){
			Instance instance= entry.getValue();
			SRJsonNode instanceJ= new SRJsonNode();
			instanceJ.add("nr",instance.nr);
			instanceJ.add("id",instance.id);
			SRJsonNode methods= instanceJ.addArray("methods");
			for (String nextMethod:instance.methods)
				methods.addToArray(new SRJsonNode("name",nextMethod));
			arr.addToArray(instanceJ);
		}

		return json.toString();
	}

	/**
	 * Moves an instance to another system. It needs the ADD right, an instance in the registry and
	 * an existing system, and it writes the database before changing memory.
	 */
	private String setInstanceSID(){

		if (this.api.opAllowed(UserRights.ADD)==false)
			return JsonUtils.error("Insufficient user privileges");

		int instanceID= Web.getParameterInteger(this.api.request,"id");
		int sid= Web.getParameterInteger(this.api.request,"sid");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");
		SAPSystem system= this.api.manager.systems.get(sid);
		if (system==null) return JsonUtils.error("System is not found");

		// This write goes through manager.database, whereas the other handlers use api.db.
		QueryResult qr= this.api.manager.database.executeBlocked("update instances set sid=? where id=?",system.id,instanceID);
		if (qr.error) return JsonUtils.error("Database error");

		// Reached only when the update succeeded, so memory and table stay in step.
		instance.SID= sid;
		return JsonUtils.success();
	}

	/**
	 * Lists the systems linked to the instance's host through the systemhosts table. For each one,
	 * the subquery adds that system's code.
	 */
	private String getSystemsForInstance(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect parameter");
		Host host= instance.host();
		if (host==null) return JsonUtils.error("Incorrect parameter");

		GenericTable gt= this.api.db.getData("select sid,(select code from systems where id=sh.sid) as scode from systemhosts sh where hostid=? and removed=0",host.id);
		if (gt.error) return JsonUtils.error("Database error");

		SRJson json= new SRJson();
		SRJsonNode arr= json.addArray("systems");

		// Reading the rows can throw; any failure while building the list turns the whole answer
		// into "Database error".
		try{
			while(gt.next()){
				SRJsonNode sys= new SRJsonNode();
				sys.add("id",gt.getInt("sid"));
				sys.add("code",gt.getString("scode"));
				arr.addToArray(sys);
			}
		} catch (Exception e){
			return JsonUtils.error("Database error");
		}

		return json.toString();
	}

	/**
	 * Stores a setting on the instance and echoes the key and value back as a one-field JSON
	 * object.
	 */
	private String putSetting(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");
		String key= Web.getParameterString(this.api.request,"key");
		String value= Web.getParameterString(this.api.request,"value");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect instance id");

		instance.putSetting(key,value);

		SRJson json= new SRJson();
		json.add(key,value);

		return json.toString();
	}

	/**
	 * Reads one setting through manager.itemSettings. Unlike the other handlers, the instance id
	 * comes from the "itemid" parameter, not "id".
	 */
	private String getSetting(){

		int instanceID= Web.getParameterInteger(this.api.request,"itemid");
		String key= Web.getParameterString(this.api.request,"key");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect instance id");

		String value= this.api.manager.itemSettings.instance(instance,key);
		SRJson json= new SRJson();
		json.add("value",value);

		return json.toString();
	}

	/**
	 * Reads several settings at once. "keys" is a comma-separated list, so "a,b" makes two
	 * lookups, and each key becomes a field of the result, with a repeated key producing two add
	 * calls.
	 */
	private String getSettings(){

		int instanceID= Web.getParameterInteger(this.api.request,"id");
		String keys= Web.getParameterString(this.api.request,"keys");

		Instance instance= this.api.manager.instances.get(instanceID);
		if (instance==null) return JsonUtils.error("Incorrect instance id");

		// The split is a plain comma split, so spaces around names stay part of the key.
		String[] ks= keys.split(",");
		SRJson json= new SRJson();

		for (int i=0;i<ks.length;i++){
			String nk= ks[i];
			String value= this.api.manager.itemSettings.instance(instance,nk);
			json.add(nk,value);
		}

		return json.toString();
	}

}
