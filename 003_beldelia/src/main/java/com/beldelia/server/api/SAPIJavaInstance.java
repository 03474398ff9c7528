/*
 * Answers web API requests about one SAP Java instance, picked by the "id" request parameter, with
 * the operation chosen by "op", and always produces JSON text. The "info" and "geticmurl"
 * operations are built directly from the Instance held in api.manager.instances and returned at
 * once. Every other operation calls api.asyncProbeRequest, creates a SAPWSClient for the instance
 * and starts pipe with a SAP control operation name and its response class. The CallListener then
 * casts the result, copies each returned item into a JSON array and delivers the text through
 * api.sendResponse. The string those methods return after pipe is only their synchronous return
 * value.
 */
package com.beldelia.server.api;

import com.beldelia.common.interfaces.CallListener;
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
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SAPState;

import java.util.List;

/**
 * Holds one RequestContainer, and every handler reads from it: parameters from api.request,
 * instances from api.manager.instances, and the asynchronous send through api.sendResponse.
 */
public class SAPIJavaInstance {

	/**
	 * Shared by all handlers and by the anonymous listeners they create, which capture it to send
	 * the asynchronous answer.
	 */
	private RequestContainer api;

	public SAPIJavaInstance(RequestContainer api) {
		this.api = api;
	}

	/**
	 * Matches the "op" parameter against fixed lowercase names, so any other value, including a
	 * differently cased one, gets the "Incorrect parameter" error JSON.
	 */
	public String get() {
		switch (Web.getParameterString(api.request, "op")) {
			case "info": return info();
			case "components": return getComponents();
			case "processes": return getProcesses();
			case "heap": return getHeapInfo();
			case "caches": return getCaches();
			case "threads": return getThreads();
			case "geticmurl": return getICMURL();
			case "icmconnections": return getICMConnections();
			case "icmthreads": return getICMThreads();
			case "icmcache": return getICMCache();
			case "icmproxyconnections": return getICMProxyConnections();
			default: return JsonUtils.error("Incorrect parameter");
		}
	}

	/**
	 * Synchronous: looks up the instance by the integer "id" parameter and answers with a single
	 * "url" field taken from instance.ICMURL(), without starting a web-service call.
	 */
	private String getICMURL() {
	    //get parameters
	    int id = Web.getParameterInteger(api.request, "id");
        
        //get the instance by id
        Instance instance = api.manager.instances.get(id);
        // An id with no entry in the instance map stops here with an error JSON, so nothing below
        // runs with a null instance.
        if (instance == null) return JsonUtils.error("Instance is not found");
        
        //send response:
		SRJson json = new SRJson();
		json.add("url", instance.ICMURL());
		return json.toString();
	}

	/**
	 * Synchronous identification snapshot built only from the Instance object's fields and
	 * accessors. The result includes the same ICM URL that geticmurl returns, plus name, number,
	 * SID, sCode and host details.
	 */
	private String info() {
		//get parameters
		int id = Web.getParameterInteger(api.request, "id");
		
		//get the instance by id
		Instance instance = api.manager.instances.get(id);
		// Unknown ids give the same "Instance is not found" error that geticmurl and most
		// asynchronous handlers use.
		if (instance == null) return JsonUtils.error("Instance is not found");
        
		SRJson json = new SRJson();
        json.add("name", instance.name);
        json.add("nr", instance.nr);
        json.add("sid",instance.SID);
        json.add("scode", instance.sCode());
        json.add("hostname", instance.hostName());
        json.add("hostid", instance.hostID());
        json.add("icmurl", instance.ICMURL());
        return json.toString();
	}

	/**
	 * Asynchronous handler for the ICMGetConnectionList operation. The instance lookup happens
	 * synchronously, and the listed connections reach the client later, from the listener, as a
	 * "connections" array.
	 */
	private String getICMConnections() {
        //get parameters
	    int id = Web.getParameterInteger(api.request, "id");
	    
		//get the instance by id
		Instance instance = api.manager.instances.get(id);
		if (instance == null) return JsonUtils.error("Instance is not found");
		
        // Called before pipe starts, so whatever state asyncProbeRequest sets on the container is
        // already in place when the listener calls api.sendResponse.
        api.asyncProbeRequest();
        // A new client for every request. Its json object later becomes the root of the response,
        // so any fields it already holds appear next to the array added below.
        SAPWSClient wsc = new SAPWSClient(instance);
        
        // Passes the operation name, the class the reply is expected to be, null as the third
        // argument and the listener that formats the reply.
        wsc.pipe("ICMGetConnectionList", ICMGetConnectionListResponse.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                // Failure path: the client's message and exception are joined into one "PIPE - "
                // error, and the listener returns whatever sendResponse returns.
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                // Any exception while unpacking, such as a wrong cast or a null wrapper or list,
                // is caught below and sent as a "PIPE - " error instead of being lost inside the
                // callback.
                try {
                    // Goes from the reply through its array wrapper to the item list. A null at
                    // either step throws and is handled by the catch.
                    List<ICMConnection> items = ((ICMGetConnectionListResponse) result.value).getConnection().getItem();
                    SRJson json = wsc.json;
                    // The array is added before the loop, so an empty item list still yields
                    // "connections": [].
                    SRJsonNode connections = json.addArray("connections");
                    
                    // One JSON object per connection, using short keys (for example "pa"/"pp" for
                    // the peer address and port, "la"/"lp" for the local ones) that the client
                    // must read the same way.
                    for (ICMConnection connection : items) {
                        SRJsonNode data = new SRJsonNode();
                        data.add("id", connection.getConid());
                        data.add("pro", connection.getProtocol());
                        data.add("role", connection.getRole());
                        data.add("rt", connection.getRequesttype());
                        data.add("pa", connection.getPeerAddress());
                        data.add("pp", connection.getPeerPort());
                        data.add("la", connection.getLocalAddress());
                        data.add("lp", connection.getLocalPort());
                        data.add("pto", connection.getProcTimeout());
                        data.add("kat", connection.getKeepaliveTimeout());
                        data.add("ct", connection.getConnectionTime());
                        data.add("nihdl", connection.getNihdl());
                        
                        connections.addToArray(data);
                    }
                    
                    // The success path ignores sendResponse's return value and always reports
                    // true, unlike the error paths, which pass that value on.
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
        
		// Reached right after pipe starts, normally before the listener has run, so it does not
		// reflect the outcome of the call.
		return JsonUtils.error("Asycn problem while calling probe");
	}

    /**
     * Same asynchronous flow as getICMConnections, for the ICMGetThreadList operation. Each ICM
     * thread becomes an object with id, name, request count, request type and status under
     * "threads".
     */
    private String getICMThreads() {
        //get parameters
        int id = Web.getParameterInteger(api.request, "id");
        
        //get the instance by id
        Instance instance = api.manager.instances.get(id);
        if (instance == null) return JsonUtils.error("Instance is not found");
        
        api.asyncProbeRequest();
        SAPWSClient wsc = new SAPWSClient(instance);
        
        wsc.pipe("ICMGetThreadList", ICMGetThreadListResponse.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                // Errors reported by the client skip parsing completely. Only the "PIPE - " text
                // is sent.
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    List<ICMThread> items = ((ICMGetThreadListResponse) result.value).getThread().getItem();
                    SRJson json = wsc.json;
                    SRJsonNode threads = json.addArray("threads");
                    
                    for (ICMThread thread : items) {
                        SRJsonNode data = new SRJsonNode();
                        data.add("id", thread.getId());
                        data.add("name", thread.getName());
                        data.add("reqs", thread.getRequests());
                        data.add("reqtype", thread.getRequesttype());
                        data.add("st", thread.getStatus());
                        
                        threads.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
        
        return JsonUtils.error("Asycn problem while calling probe");
    }

    /**
     * Same asynchronous flow for ICMGetProxyConnectionList. The array is named "connections", the
     * same key used by getICMConnections, so the client has to know which operation it asked for
     * to read the 17 fields correctly.
     */
    private String getICMProxyConnections() {
        //get parameters
        int id = Web.getParameterInteger(api.request, "id");
        
        //get the instance by id
        Instance instance = api.manager.instances.get(id);
        if (instance == null) return JsonUtils.error("Instance is not found");
        
        api.asyncProbeRequest();
        SAPWSClient wsc = new SAPWSClient(instance);
        
        wsc.pipe("ICMGetProxyConnectionList", ICMGetProxyConnectionListResponse.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    // Proxy replies are unwrapped the same way, through getConnection().getItem().
                    // A null wrapper ends up in the catch.
                    List<ICMProxyConnection> items = ((ICMGetProxyConnectionListResponse) result.value).getConnection().getItem();
                    SRJson json = wsc.json;
                    SRJsonNode connections = json.addArray("connections");
                    
                    for (ICMProxyConnection connection : items) {
                        SRJsonNode data = new SRJsonNode();
                        data.add("id", connection.getConid());
                        data.add("role", connection.getRole());
                        data.add("pa", connection.getPeerAddress());
                        data.add("pp", connection.getPeerPort());
                        data.add("la", connection.getLocalAddress());
                        data.add("lp", connection.getLocalPort());
                        data.add("st", connection.getStatus());
                        data.add("nihdl", connection.getNihdl());
                        data.add("sh", connection.getSocket());
                        data.add("prt", connection.getPartner());
                        data.add("icnv", connection.getInternalConvid());
                        data.add("ecnv", connection.getExternalConvid());
                        data.add("snclen", connection.getSncContextLength());
                        data.add("fail", connection.getFailoverStatus());
                        data.add("dist", connection.getDisconnectTime());
                        data.add("oid", connection.getObjectid());
                        data.add("tid", connection.getTidUidMode());
                        
                        connections.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
        
        return JsonUtils.error("Asycn problem while calling probe");
    }

	/**
	 * Asynchronous ICMGetCacheEntries handler. Each cache entry becomes an object under "caches"
	 * with its name, version, size, validity, cache, creation, last-access and expiration times,
	 * and URL.
	 */
	private String getICMCache() {
	    //get parameters
	    int id = Web.getParameterInteger(api.request, "id");
        
        //get the instance by id
        Instance instance = api.manager.instances.get(id);
        // Unlike most handlers, an unknown id here returns the same "Incorrect parameter" text as
        // an unknown op.
        if (instance == null) return JsonUtils.error("Incorrect parameter");
        
        api.asyncProbeRequest();
        SAPWSClient wsc = new SAPWSClient(instance);
        
        wsc.pipe("ICMGetCacheEntries", ICMGetCacheEntriesResponse.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    // The array wrapper is kept in its own variable. If it is null, the getItem
                    // call below throws and the catch reports it.
                    ArrayOfICMCacheEntry entries = ((ICMGetCacheEntriesResponse) result.value).getEntry();
                    SRJson json = wsc.json;
                    SRJsonNode caches = json.addArray("caches");
                    
                    List<ICMCacheEntry> items = entries.getItem();
                    // The indexed loop visits the list in order, exactly as the for-each loops in
                    // the other handlers do. No row limit applies here.
                    for (int i = 0; i < items.size(); i++) {
                        ICMCacheEntry entry = items.get(i);
                        SRJsonNode data = new SRJsonNode();
                        data.add("n", entry.getName());
                        data.add("v", entry.getVersion());
                        data.add("sz", entry.getSize());
                        data.add("va", entry.isValid());
                        data.add("c", entry.getCache());
                        data.add("ct", entry.getCreationTime());
                        data.add("lat", entry.getLastAccessTime());
                        data.add("et", entry.getExpirationTime());
                        data.add("url", entry.getCacheurl());
                        caches.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
        
        return JsonUtils.error("Asycn problem while calling probe");
    }

	/**
	 * Asynchronous J2EEGetComponentList handler, and the only one that builds a new SRJson instead
	 * of using wsc.json. It adds instance details, a timestamp, the full component count, and a
	 * component array capped at Data.maxRows with a derived display status.
	 */
	private String getComponents() {
        //get parameters
        int id = Web.getParameterInteger(api.request, "id");
        
		//get the instance
		Instance instance = api.manager.instances.get(id);
		// Unknown ids give "Incorrect parameter" here as well, matching getICMCache.
		if (instance == null) return JsonUtils.error("Incorrect parameter");
        
        api.asyncProbeRequest();
        SAPWSClient wsc = new SAPWSClient(instance);
        
        wsc.pipe("J2EEGetComponentList", J2EEGetComponentListResponse.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    // componentsAr is the reply's array wrapper. Its time field is set locally,
                    // not filled in by the web service.
                    ArrayOfJ2EEComponentInfo componentsAr = ((J2EEGetComponentListResponse) result.value).getComponent();
                    // Stamps the moment the reply was processed onto the wrapper object. The same
                    // value is then sent as "time", so the client sees when the list was read.
                    componentsAr.time = System.currentTimeMillis();
                    List<J2EEComponentInfo> components = componentsAr.getItem();
                    // A new root object, so fields already in wsc.json are not included in this
                    // response.
                    SRJson json = new SRJson();
                    json.add("sid", instance.SID);
                    json.add("hostName", instance.hostName());
                    json.add("ip", instance.ip());
                    json.add("nr", instance.nr);
                    json.add("time", componentsAr.time);
                    
                    // The total counts every component, even when fewer rows are sent. For
                    // example, 250 components with Data.maxRows of 100 give "total": 250 and 100
                    // array entries with ids 0 to 99.
                    long total = components.size();
                    json.add("total", total);
                    
                    SRJsonNode array = json.addArray("components");
                    // The loop stops at whichever limit comes first. The cast to int in get is
                    // within range because i stays below total, and total comes from an int size.
                    for (long i = 0; i < total && i < Data.maxRows; i++) {
                        J2EEComponentInfo item = components.get((int) i);
                        SRJsonNode data = new SRJsonNode();

                        String status = item.getStatus();
                        String expectedstatus = item.getExpectedstatus();
                        // The display status reported by SAP, converted by SAPState.toInt into the
                        // numeric code used for "ds" in all handlers.
                        int ds = SAPState.toInt(item.getDispstatus());
                        
                        // If the converted status is 0 but the actual and expected status strings
                        // differ, ds becomes 3. For example, "stopped" with an expected "started"
                        // and ds 0 gives 3, while a non-zero ds is kept as is. A null status
                        // throws here and is caught below.
                        if (ds == 0 && !status.equals(expectedstatus)) ds = 3; //self calculation

                        // The id is the component's position in the returned list, from 0 upward,
                        // not an identifier supplied by SAP.
                        data.add("id", i);
                        data.add("n", item.getName());
                        data.add("t", item.getType());
                        data.add("sm", item.getStartupmode());
                        data.add("st", status);
                        data.add("es", expectedstatus);
                        data.add("det", item.getDetails());
                        data.add("ds", ds);
                        
                        array.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
		
		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Asynchronous J2EEGetProcessList2 handler. Each Java process is copied into "processes" under
	 * full-word keys, unlike the short keys used by the other handlers.
	 */
	private String getProcesses() {
        
        //get parameters
        int id = Web.getParameterInteger(api.request, "id");
        
        //get the instance by id
        Instance instance = api.manager.instances.get(id);
        if (instance == null) return JsonUtils.error("Instance is not found");
        
        api.asyncProbeRequest();
        SAPWSClient wsc = new SAPWSClient(instance);
        
        wsc.pipe("J2EEGetProcessList2", J2EEGetProcessList2Response.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    // Unwraps process reply, then its array, then the list. A missing wrapper
                    // leads to the catch's "PIPE - " error.
                    List<J2EEProcess2> processes = ((J2EEGetProcessList2Response) result.value).getProcess().getItem();
                    SRJson json = wsc.json;
                    SRJsonNode array = json.addArray("processes");
                    
                    for (J2EEProcess2 process : processes) {
                        SRJsonNode data = new SRJsonNode();
                        
                        data.add("telnetPort", process.getTelnetPort());
                        data.add("name", process.getName());
                        data.add("pid", process.getPid());
                        data.add("type", process.getType());
                        data.add("restart", process.getRestart());
                        data.add("exitCode", process.getExitCode());
                        // The state is an object whose value() gives the text that is sent. A null
                        // state throws and is reported through the catch.
                        data.add("state", process.getState().value());
                        data.add("statetext", process.getStatetext());
                        data.add("startTime", process.getStartTime());
                        data.add("elapsedTime", process.getElapsedTime());
                        data.add("restartCount", process.getRestartCount());
                        data.add("errorCount", process.getErrorCount());
                        data.add("cpu", process.getCpu());
                        data.add("debug", process.getDebug());
                        data.add("clusterId", process.getClusterId());
                        
                        array.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
        
		return JsonUtils.error("Asycn problem while calling probe");
	}

	/**
	 * Asynchronous J2EEGetVMHeapInfo handler. Each heap record becomes an object under "heaps"
	 * with process name, type, sizes and a numeric display status.
	 */
	private String getHeapInfo() {
        //get parameters
		int id = Web.getParameterInteger(api.request, "id");
        
		//get the instance by id
        Instance instance = api.manager.instances.get(id);
		if (instance == null) return JsonUtils.error("Instance is not found");
		
        api.asyncProbeRequest();
        SAPWSClient wsc = new SAPWSClient(instance);
        
        wsc.pipe("J2EEGetVMHeapInfo", J2EEGetVMHeapInfoResponse.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    List<HeapInfo> heaps = ((J2EEGetVMHeapInfoResponse) result.value).getHeap().getItem();
                    SRJson json = wsc.json;
                    SRJsonNode array = json.addArray("heaps");
                    
                    for (HeapInfo heapInfo : heaps) {
                        SRJsonNode data = new SRJsonNode();
                        data.add("name", heapInfo.getProcessname());
                        data.add("type", heapInfo.getType());
                        data.add("size", heapInfo.getSize());
                        data.add("commitSize",heapInfo.getCommitSize());
                        data.add("maxUsedSize", heapInfo.getMaxUsedSize());
                        data.add("initialSize", heapInfo.getInitialSize());
                        data.add("maxSize", heapInfo.getMaxSize());
                        // Converted with SAPState.toInt so that "ds" holds the same numeric codes
                        // as in the component, cache and thread outputs.
                        data.add("ds", SAPState.toInt(heapInfo.getDispstatus()));
                        array.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
        
        return JsonUtils.error("Asycn problem while calling probe");

	}

	/**
	 * Asynchronous J2EEGetCacheStatistic2 handler. Besides copying the counters of each cache, it
	 * computes a hit ratio in percent for every entry in "caches".
	 */
	private String getCaches() {
	
        //get parameters
        int id = Web.getParameterInteger(api.request, "id");
        
		//get the instance by id
        Instance instance = api.manager.instances.get(id);
		if (instance == null) return JsonUtils.error("Instance is not found");
		
		// Here the client is created before asyncProbeRequest, the reverse of most handlers, but
		// both steps still finish before pipe starts.
		SAPWSClient wsc = new SAPWSClient(instance);
		
        api.asyncProbeRequest();
        wsc.pipe("J2EEGetCacheStatistic2", J2EEGetCacheStatistic2Response.class, null, new CallListener() {
            @Override
            public boolean completed(CallResult result) {
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    List<J2EECache2> caches = ((J2EEGetCacheStatistic2Response) result.value).getCache().getItem();
                    SRJson json = wsc.json;
                    SRJsonNode array = json.addArray("caches");
                    
                    for (J2EECache2 cache : caches) {
                        SRJsonNode data = new SRJsonNode();
                        
                        // gets and hits are read once, and these same values feed both the ratio
                        // and the "gt"/"ht" fields, so all three always match.
                        int gets = cache.getGets();
                        int hits = cache.getHits();
                        // The ratio stays 0 when gets is 0 or negative. Without this guard, 0/0 in
                        // double arithmetic would send NaN.
                        double hr = 0D;
                        // Casting before the division keeps the fraction. For example, 150 hits of
                        // 200 gets gives 75.0, while integer division would give 0.
                        if (gets > 0) hr = (double) hits / gets * 100;
                        
                        data.add("desc", cache.getDescription());
                        data.add("ow", cache.getOwner());
                        data.add("pn", cache.getProcessname());
                        data.add("t", cache.getType());
                        data.add("sz", cache.getSize());
                        data.add("as", cache.getAttrSize());
                        data.add("ks", cache.getKeysSize());
                        data.add("co", cache.getCachedObjects());
                        data.add("uo", cache.getUsedObjects());
                        data.add("pt", cache.getPuts());
                        data.add("gt", gets);
                        data.add("ht", hits);
                        // The hit ratio is sent unrounded, as a percentage between 0 and 100 when
                        // hits never exceed gets.
                        data.add("hr", hr);
                        data.add("ch", cache.getChanges());
                        data.add("re", cache.getRemoves());
                        data.add("ev", cache.getEvictions());
                        data.add("ii", cache.getInstanceInvalidations());
                        data.add("ci", cache.getClusterInvalidations());
                        data.add("ut", cache.getUpdateTime());
                        data.add("ds", SAPState.toInt(cache.getDispstatus()));
                        
                        array.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
            }
        });
		
		return JsonUtils.error("Asycn problem while calling probe");
		
	}

	/**
	 * Asynchronous J2EEGetThreadList2 handler. Each Java thread, with its process, task and
	 * subtask with their update times, class, user, pool, state and index, becomes an object under
	 * "threads".
	 */
	private String getThreads() {

		//get parameters
        int id = Web.getParameterInteger(api.request, "id");
        
		//get the instance by id
        Instance instance = api.manager.instances.get(id);
		if (instance == null) return JsonUtils.error("Instance is not found");
		
		// As in getCaches, the client exists before asyncProbeRequest, and both are ready before
		// pipe.
		SAPWSClient wsc = new SAPWSClient(instance);
		
		api.asyncProbeRequest();
		wsc.pipe("J2EEGetThreadList2", J2EEGetThreadList2Response.class, null, new CallListener() {
		    @Override
		    public boolean completed(CallResult result) {
                if (result.error) return api.sendResponse(JsonUtils.error("PIPE - " + result.message + " " + result.exception));
                
                try {
                    List<J2EEThread2> threads = ((J2EEGetThreadList2Response) result.value).getThread().getItem();
                    SRJson json = wsc.json;
                    SRJsonNode array = json.addArray("threads");
                    
                    for (J2EEThread2 thread : threads) {
                        SRJsonNode data = new SRJsonNode();
                        
                        data.add("n", thread.getName());
                        data.add("pn", thread.getProcessname());
                        data.add("sti", thread.getStartTime());
                        data.add("tut", thread.getTaskupdateTime());
                        data.add("stut", thread.getSubtaskupdateTime());
                        data.add("ts", thread.getTask());
                        data.add("sbt", thread.getSubtask());
                        data.add("cls", thread.getClassname());
                        data.add("us", thread.getUser());
                        data.add("po", thread.getPool());
                        data.add("st", thread.getState());
                        data.add("in", thread.getIndex());
                        // The thread's display status becomes the same numeric code used in the
                        // other "ds" fields.
                        data.add("ds", SAPState.toInt(thread.getDispstatus()));
                        
                        array.addToArray(data);
                    }
                    
                    api.sendResponse(json.toString());
                    return true;
                } catch (Exception e) {
                    return api.sendResponse(JsonUtils.error("PIPE - " + Utils.exception(e)));
                }
		    }
		});
		// Like the other asynchronous handlers, this returns right after the call starts. The
		// thread list is delivered only through sendResponse in the listener.
		return JsonUtils.error("Asycn problem while calling probe");

	}

}
