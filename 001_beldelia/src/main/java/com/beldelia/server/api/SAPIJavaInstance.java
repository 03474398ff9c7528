/*
 * Answers JSON queries about a single SAP Java instance, chosen by the integer "id" request
 * parameter and looked up in the manager's instance map. get() routes on the "op" parameter to one
 * handler per view. Most handlers open a SAPWSClient for the instance, send one named web-service
 * request, cast the returned object to the matching response type, and append one node per item to
 * an array inside the client's own json object before serializing it. The component view instead
 * keeps the fetched list on the Instance for a minute and returns one page of it. info and
 * geticmurl read instance fields without any remote call.
 */
package com.beldelia.server.api;

import com.beldelia.common.sapcontrol.ArrayOfICMCacheEntry;
import com.beldelia.common.sapcontrol.ArrayOfJ2EEComponentInfo;
import com.beldelia.common.sapcontrol.HeapInfo;
import com.beldelia.common.sapcontrol.ICMCacheEntry;
import com.beldelia.common.sapcontrol.ICMConnection;
import com.beldelia.common.sapcontrol.ICMGetCacheEntriesResponse;
import com.beldelia.common.sapcontrol.ICMGetConnectionListResponse;
import com.beldelia.common.sapcontrol.ICMGetProxyConnectionListResponse;
import com.beldelia.common.sapcontrol.ICMGetThreadListResponse;
import com.beldelia.common.sapcontrol.ICMProxyConnection;
import com.beldelia.common.sapcontrol.ICMThread;
import com.beldelia.common.sapcontrol.J2EECache2;
import com.beldelia.common.sapcontrol.J2EEComponentInfo;
import com.beldelia.common.sapcontrol.J2EEGetCacheStatistic2Response;
import com.beldelia.common.sapcontrol.J2EEGetComponentListResponse;
import com.beldelia.common.sapcontrol.J2EEGetProcessList2Response;
import com.beldelia.common.sapcontrol.J2EEGetThreadList2Response;
import com.beldelia.common.sapcontrol.J2EEGetVMHeapInfoResponse;
import com.beldelia.common.sapcontrol.J2EEProcess2;
import com.beldelia.common.sapcontrol.J2EEThread2;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.network.SAPWSRequest;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPState;

import java.util.List;

/**
 * Stateless apart from the request container, so each HTTP request is expected to build its own
 * instance and call get() once.
 */
public class SAPIJavaInstance {

	/**
	 * Supplies both the incoming request, read for every parameter, and the manager whose
	 * instances map resolves the "id" parameter.
	 */
	private RequestContainer api;
	
	public SAPIJavaInstance(RequestContainer api){
		this.api=api;
	}
	
	/**
	 * Any op value outside the listed cases yields the "Incorrect parameter" error JSON rather
	 * than an exception, so callers always receive a JSON string.
	 */
	public String get() {
		switch (Web.getParameterString(api.request, "op")) {
		case "info":return info();
		case "components":return getComponents();
		case "processes":return getProcesses();
		case "heap":return getHeapInfo();
		case "caches":return getCaches();
		case "threads":return getThreads();
		case "icmconnections":return getICMConnections();
		case "icmthreads":return getICMThreads();
		case "icmcache":return getICMCache();
		case "icmproxyconnections":return getICMProxyConnections();
		case "geticmurl":return getICMURL();
		default:return JsonUtils.error("Incorrect parameter");}}
	
	/**
	 * Returns one page of the instance's J2EE components, taken from a copy cached on the Instance
	 * and refreshed at most once per minute. Paging clamps its inputs. With 50 components,
	 * start=60 and length=100, start resets to 0, length drops to 50 and end becomes 50. With
	 * start=40 and length=20, end is cut from 60 to 50, but the reported length stays 20.
	 */
	private String getComponents(){
		int id = Web.getParameterInteger(api.request,"id");
		// Both values are widened to long so start+length below cannot overflow int before being
		// clamped to the list size.
		long start=Web.getParameterInteger(api.request,"start");
		long length=Web.getParameterInteger(api.request,"length",Data.displayRows);
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Incorrect parameter");
		ArrayOfJ2EEComponentInfo csr = instance.getJavaComponents();
		// refresh the cached component list when it is missing or older than a minute
		if(csr==null || csr.time<(System.currentTimeMillis()-60*1000L)){
			// On a failed request the method returns before touching the cache, so any older list
			// stays stored on the instance for the next call.
			SAPWSRequest request = new SAPWSClient(instance).request("J2EEGetComponentList", J2EEGetComponentListResponse.class, null);
			if(request.error)return SRJson.error(request.errorMessage).toString();
			csr = ((J2EEGetComponentListResponse)request.object).getComponent();
			instance.setJavaComponents(csr);
			// The timestamp is written after setJavaComponents, on the same object that was
			// stored, so the cached copy carries it too. It is also what the freshness check
			// compares against on later calls.
			csr.time=System.currentTimeMillis();}
		List<J2EEComponentInfo> item = csr.getItem();
		SRJson ret = new SRJson();
		ret.add("sid", instance.SID);
		ret.add("hostName", instance.hostName());
		ret.add("ip", instance.ip());
		ret.add("nr", instance.nr);
		ret.add("time", csr.time);
		long total = item.size();
		// Only start greater than total is reset. start equal to total passes through and produces
		// an empty page, with end equal to start.
		if(start>total)start=0;
		if(length>total)length=total;
		long end = start+length;
		if(end>total)end=total;
		ret.add("start",start);
		ret.add("end",end);
		ret.add("total",total);
		ret.add("length",length);
		try {
			SRJsonNode array = ret.addArray("components");
			for(long x=start;x<end;x++){
				J2EEComponentInfo o = item.get((int)x);
				SRJsonNode v = new SRJsonNode();
				String status = o.getStatus();
				String expectedstatus = o.getExpectedstatus();
				int dispstatus = SAPState.toInt(o.getDispstatus());
				// A display status of 0 is overridden to 3 whenever the component's current status
				// text differs from its expected status. The text comparison calls equals on
				// status, so a null status throws inside the try and the whole call returns
				// "Incorrect operation".
				if(dispstatus==0&&!status.equals(expectedstatus))dispstatus=3;
				// id is the absolute position in the full cached list, not the position within
				// this page. A client can therefore request the next page by passing a later
				// start.
				v.add("id", x);
				v.add("n", o.getName());
				v.add("t", o.getType());
				v.add("sm", o.getStartupmode());
				v.add("st",  status);
				v.add("es",  expectedstatus);
				v.add("det",  o.getDetails());
				v.add("ds", dispstatus);
				array.addToArray(v);}}
		catch (Exception e) {return JsonUtils.error("Incorrect operation");}
		return ret.toString();}
	
	/**
	 * Lists the processes reported by J2EEGetProcessList2, with one JSON node per process. If
	 * getState() returns null, the value() call throws. That exception is caught below and the
	 * whole response becomes "Incorrect operation" instead of a partial list.
	 */
	private String getProcesses(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("J2EEGetProcessList2", J2EEGetProcessList2Response.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		J2EEGetProcessList2Response response = (J2EEGetProcessList2Response)request.object;
		List<J2EEProcess2> item = response.getProcess().getItem();
		// The array is added to the client's json object rather than to a fresh SRJson. Whatever
		// that object already holds is therefore returned alongside the processes.
		SRJson ret = client.json;
		try {
			SRJsonNode array = ret.addArray("processes");
			for(J2EEProcess2 o:item){
				SRJsonNode v = new SRJsonNode();
				v.add("telnetPort", o.getTelnetPort());
				v.add("name", o.getName());
				v.add("pid", o.getPid());
				v.add("type", o.getType());
				v.add("restart", o.getRestart());
				v.add("exitCode", o.getExitCode());
				v.add("state", o.getState().value());
				v.add("statetext", o.getStatetext());
				v.add("startTime", o.getStartTime());
				v.add("elapsedTime", o.getElapsedTime());
				v.add("restartCount", o.getRestartCount());
				v.add("errorCount", o.getErrorCount());
				v.add("cpu", o.getCpu());
				v.add("debug", o.getDebug());
				v.add("clusterId", o.getClusterId());
				array.addToArray(v);}}
		catch (Exception e) {return JsonUtils.error("Incorrect operation");}
		return ret.toString();}
	
	/**
	 * Maps each heap entry from J2EEGetVMHeapInfo to a node. The process name is emitted under the
	 * key "name", and the display status is converted to an integer through SAPState.toInt.
	 */
	private String getHeapInfo(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("J2EEGetVMHeapInfo", J2EEGetVMHeapInfoResponse.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		J2EEGetVMHeapInfoResponse  response = (J2EEGetVMHeapInfoResponse)request.object;
		List<HeapInfo> item = response.getHeap().getItem();
		SRJson ret = client.json;
		try {
			SRJsonNode array = ret.addArray("heaps");
			for(HeapInfo o:item){
				SRJsonNode v = new SRJsonNode();
				v.add("name", o.getProcessname());
				v.add("type", o.getType());
				v.add("size", o.getSize());
				v.add("commitSize", o.getCommitSize());
				v.add("maxUsedSize", o.getMaxUsedSize());
				v.add("initialSize", o.getInitialSize());
				v.add("maxSize", o.getMaxSize());
				v.add("ds", SAPState.toInt(o.getDispstatus()));
				array.addToArray(v);}}
		catch (Exception e) {return JsonUtils.error("Incorrect operation");}
		return ret.toString();}
	
	/**
	 * Reports per-cache statistics from J2EEGetCacheStatistic2, abbreviating keys to keep the JSON
	 * small, and adds a derived hit-rate percentage.
	 */
	private String getCaches(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("J2EEGetCacheStatistic2", J2EEGetCacheStatistic2Response.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		J2EEGetCacheStatistic2Response  response = (J2EEGetCacheStatistic2Response)request.object;
		List<J2EECache2> caches = response.getCache().getItem();
		SRJson ret = client.json;
		try{
			SRJsonNode array = ret.addArray("caches");
			for(J2EECache2 o:caches){
				SRJsonNode v=new SRJsonNode();
				int gets = o.getGets();
				int hits = o.getHits();
				// Hit rate is a percentage. For example, 150 hits out of 200 gets gives 0.75*100 =
				// 75.0. When gets is 0 the rate is set to 0 instead of dividing, which would give
				// NaN or Infinity in double arithmetic.
				double hitRate = gets>0?((double)hits/(double)gets)*100d:0;
				v.add("desc", o.getDescription());
				v.add("ow", o.getOwner());
				v.add("pn", o.getProcessname());
				v.add("t",o.getType());
				v.add("sz", o.getSize());
				v.add("as", o.getAttrSize());
				v.add("ks", o.getKeysSize());
				v.add("co", o.getCachedObjects());
				v.add("uo", o.getUsedObjects());
				v.add("pt", o.getPuts());
				v.add("gt", gets);
				v.add("ht", hits);
				v.add("hr", hitRate);
				v.add("ch", o.getChanges());
				v.add("re", o.getRemoves());
				v.add("ev", o.getEvictions());
				v.add("ii", o.getInstanceInvalidations());
				v.add("ci", o.getClusterInvalidations());
				v.add("ut",o.getUpdateTime());
				v.add("ds",  SAPState.toInt(o.getDispstatus()));
				array.addToArray(v);}}
		catch(Exception e){return JsonUtils.error("Incorrect operation");}
		return ret.toString();}
	
	/**
	 * Converts the J2EEGetThreadList2 thread entries into compact nodes. The task and subtask
	 * fields are paired with their own update times, and the display status is turned into an
	 * integer.
	 */
	private String getThreads(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("J2EEGetThreadList2", J2EEGetThreadList2Response.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		J2EEGetThreadList2Response response = (J2EEGetThreadList2Response)request.object;
		List<J2EEThread2> item = response.getThread().getItem();
		SRJson ret = client.json;
		try {
			SRJsonNode array = ret.addArray("threads");
			for(J2EEThread2 o:item){
				SRJsonNode v = new SRJsonNode();
				v.add( "n",o.getName());
				v.add( "pn",o.getProcessname());
				v.add( "sti",o.getStartTime());
				v.add( "tut",o.getTaskupdateTime());
				v.add( "stut",o.getSubtaskupdateTime());
				v.add( "ts",o.getTask());
				v.add( "sbt",o.getSubtask());
				v.add( "cls",o.getClassname());
				v.add( "us",o.getUser());
				v.add( "po",o.getPool());
				v.add( "st",o.getState());
				v.add( "in",o.getIndex());
				v.add( "ds",  SAPState.toInt(o.getDispstatus()));
				array.addToArray(v);}}
		catch (Exception e) {return JsonUtils.error("Incorrect operation");}
		return ret.toString();}
	
	/**
	 * Lists ICM proxy connections with their peer and local endpoints, handles, conversation ids,
	 * failover status and disconnect time. Any exception while reading an item discards the entire
	 * list and returns the generic error.
	 */
	private String getICMProxyConnections(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("ICMGetProxyConnectionList", ICMGetProxyConnectionListResponse.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		ICMGetProxyConnectionListResponse response = (ICMGetProxyConnectionListResponse)request.object;
		List<ICMProxyConnection> item = response.getConnection().getItem();
		SRJson ret = client.json;
		try {
			SRJsonNode array = ret.addArray("connections");
			for(ICMProxyConnection o:item){
				SRJsonNode v = new SRJsonNode();
				v.add("id",o.getConid());
				v.add("role",o.getRole());
				v.add("pa",o.getPeerAddress());
				v.add("pp",o.getPeerPort());
				v.add("la",o.getLocalAddress());
				v.add("lp",o.getLocalPort());
				v.add("st",o.getStatus());
				v.add("nihdl",o.getNihdl());
				v.add("sh",o.getSocket());
				v.add("prt",o.getPartner());
				v.add("icnv",o.getInternalConvid());
				v.add("ecnv",o.getExternalConvid());
				v.add("snclen",o.getSncContextLength());
				v.add("fail",o.getFailoverStatus());
				v.add("dist",o.getDisconnectTime());
				v.add("oid",o.getObjectid());
				v.add("tid",o.getTidUidMode());
				array.addToArray(v);}}
		catch (Exception e) {return JsonUtils.error("Incorrect operation");}
		return ret.toString();
	}
	
	/**
	 * Lists ICM connections from ICMGetConnectionList, one node per connection, with protocol,
	 * role, endpoints and timeouts. Unlike the proxy view, the connection id is again emitted
	 * under the key "id".
	 */
	private String getICMConnections(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("ICMGetConnectionList", ICMGetConnectionListResponse.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		ICMGetConnectionListResponse response = (ICMGetConnectionListResponse)request.object;
		List<ICMConnection> item = response.getConnection().getItem();
		SRJson ret = client.json;
		try {
			SRJsonNode array = ret.addArray("connections");
			for(ICMConnection o:item){
				SRJsonNode v = new SRJsonNode();
				v.add("id", o.getConid());
				v.add("pro", o.getProtocol());
				v.add("role", o.getRole());
				v.add("rt", o.getRequesttype());
				v.add("pa", o.getPeerAddress());
				v.add("pp", o.getPeerPort());
				v.add("la", o.getLocalAddress());
				v.add("lp", o.getLocalPort());
				v.add("pto", o.getProcTimeout());
				v.add("kat", o.getKeepaliveTimeout());
				v.add("ct", o.getConnectionTime());
				v.add("nihdl", o.getNihdl());
				array.addToArray(v);}}
		catch (Exception e) {return JsonUtils.error("Incorrect operation");}
		return ret.toString();}
	
	/**
	 * Maps ICM worker threads to small nodes holding id, name, request count, request type and
	 * status, following the same request, cast and array pattern as the other ICM views.
	 */
	private String getICMThreads(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("ICMGetThreadList", ICMGetThreadListResponse.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		ICMGetThreadListResponse response = (ICMGetThreadListResponse)request.object;
		List<ICMThread> item = response.getThread().getItem();
		SRJson ret = client.json;
		try {
			SRJsonNode array = ret.addArray("threads");
			for(ICMThread o:item){
				SRJsonNode v = new SRJsonNode();
				v.add("id", o.getId());
				v.add("name", o.getName());
				v.add("reqs", o.getRequests());
				v.add("reqtype", o.getRequesttype());
				v.add("st", o.getStatus());
				array.addToArray(v);}}
		catch (Exception e) {return JsonUtils.error("Incorrect operation");}
		return ret.toString();}
	
	/**
	 * Lists ICM cache entries with their timing fields and cache URL. The mapping loop here is not
	 * wrapped in a try block, so an exception while reading an entry propagates to the caller
	 * instead of becoming "Incorrect operation". A missing instance reports "Incorrect parameter"
	 * rather than "Instance is not found".
	 */
	private String getICMCache(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Incorrect parameter");
		SAPWSClient client = new SAPWSClient(instance);
		SAPWSRequest request = client.request("ICMGetCacheEntries", ICMGetCacheEntriesResponse.class, null);
		if(request.error)return SRJson.error(request.errorMessage).toString();
		ICMGetCacheEntriesResponse response = (ICMGetCacheEntriesResponse)request.object;
		ArrayOfICMCacheEntry entry = response.getEntry();
		SRJson ret = client.json;
		SRJsonNode array = ret.addArray("caches");
		List<ICMCacheEntry> item = entry.getItem();
		for(int x=0;x<item.size();x++){
			ICMCacheEntry o = item.get(x);
			SRJsonNode v = new SRJsonNode();
			v.add("n",o.getName());
			v.add("v",o.getVersion());
			v.add("sz",o.getSize());
			v.add("va",o.isValid());
			v.add("c",o.getCache());
			v.add("ct",o.getCreationTime());
			v.add("lat",o.getLastAccessTime());
			v.add("et",o.getExpirationTime());
			v.add("url",o.getCacheurl());	
			array.addToArray(v);}
		return ret.toString();}
	
	/**
	 * Returns only the instance's ICM URL, built from local instance data without contacting the
	 * instance. It uses a fresh SRJson, so no client fields are included.
	 */
	private String getICMURL(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SRJson ret = new SRJson();
		ret.add("url", instance.ICMURL());
		return ret.toString();}
	
	/**
	 * Summarizes the instance's identifying fields, namely name, number, SID, sCode, host name,
	 * host id and ICM URL, again without any web-service request.
	 */
	private String info(){
		int id = Web.getParameterInteger(api.request,"id");
		Instance instance = api.manager.instances.get(id);
		if(instance==null)return JsonUtils.error("Instance is not found");
		SRJson ret = new SRJson();
		ret.add("name",instance.name);
		ret.add("nr",instance.nr);
		ret.add("sid",instance.SID);
		ret.add("scode",instance.sCode());
		ret.add("hostname",instance.hostName());
		ret.add("hostid",instance.hostID());
		ret.add("icmurl",instance.ICMURL());
		return ret.toString();}
	
}
