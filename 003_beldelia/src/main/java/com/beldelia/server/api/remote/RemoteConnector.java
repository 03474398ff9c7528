/*
 * Keeps a TLS connection from this server to a remote monitoring host and serves API requests over
 * it. A background thread, started by the constructor, loops while running. It waits while the
 * remote_monitoring_connection setting is off and reconnects when the link is down; otherwise it
 * sends finished asynchronous answers and reads one incoming message. Ping and status messages are
 * answered directly, and all others go to APIRouter with a remote user; replies go back as
 * "requestId|body" frames. Every failure clears the shared connected flag, which the loop watches.
 */
package com.beldelia.server.api.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.app.OutOfMemoryHandler;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.SRSession;
import com.beldelia.server.Settings;
import com.beldelia.server.api.APIRouter;
import com.beldelia.server.host.CPUMemory;
import com.beldelia.server.host.HeapMemory;
import com.beldelia.server.license.SRLicense;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.User;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.FileSessionDataStore;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.MultiMap;

public class RemoteConnector extends Thread implements Disposable
{

	private volatile String host="monitor.center.example";
	/**
	 * The port is 9350 unless the system property beldelia.remotePort sets another.
	 */
	private volatile int port=Integer.getInteger("beldelia.remotePort",9350);
	
	private  SSLSocket socket;
	
	private DataInputStream in = null;
	private DataOutputStream out= null;
	private volatile boolean connected = false;
	private String apiKey = "";
	
	private volatile boolean running = true;
	
	private Manager manager;
	
	private SessionHandler sessionHandler;
	private Session session;
	
	
	/**
	 * Only TLS 1.3 with a single cipher suite is enabled, so connecting fails when the remote side
	 * cannot negotiate exactly that.
	 */
	private static final String[] protocols = new String[] {"TLSv1.3"};
    private static final String[] cipher_suites = new String[] {"TLS_AES_128_GCM_SHA256"};
	
	/**
	 * In milliseconds: a blocking read gives up after 180 s and a connect attempt after 30 s.
	 */
	private int readTimeout = 180000;
	private int connectionTimeout = 30000;
	
	private APIRouter router;
	
	/**
	 * Requests that the router marked async wait here until checkRequests() finds a response or a
	 * timeout.
	 */
	private ConcurrentLinkedQueue<RequestContainer> requests = new ConcurrentLinkedQueue<>();
	
	/**
	 * Starts at Long.MAX_VALUE, so the inactivity gap in checkConnection() is negative until
	 * reconnect() sets a real time.
	 */
	private long lastReceivedMessageTime = Long.MAX_VALUE;
	/**
	 * Time of the last status check that found the link up; checkStatus() measures the
	 * disconnection from it.
	 */
	private long lastConnectionCheckTime = 0;
	private Time timerCheckStatus = new Time();
	
	/**
	 * Builds the router and one session shared by every remote request. The thread is started
	 * last, so all fields are set before run() reads them.
	 */
	public RemoteConnector(Manager m, String h, String key)
	{
		super("RemoteConnector");
		manager = m;
		apiKey = key;		
		host = h;			
		
		router = new APIRouter();
		
		sessionHandler = new SessionHandler();	
		
		long t = System.currentTimeMillis();
		// The session id and store path come from the current milliseconds, and the last argument,
		// Long.MAX_VALUE, is the maximum inactive time.
		SessionData data = new SessionData(t+"_session", "www/sessions/remote_"+t, "localhost", t, t, t, Long.MAX_VALUE);
		
		session = new SRSession(sessionHandler, data); 
		start();		
	}
	
	
	@Override
	public void run()
	{
		lastConnectionCheckTime = System.currentTimeMillis();
		
		if(!Settings.getBoolean("remote_monitoring_connection")) log("Remote monitoring connection is disabled.");
				
		while (running)
		{
			// While the setting is off, each pass only sleeps 5 s, so the loop resumes by itself
			// once the setting is turned on.
			if(!Settings.getBoolean("remote_monitoring_connection"))
			{
				Utils.sleep(5000);
				continue;
			}
			
			if(connected)
			{
				connected = checkConnection();
			}
			
			if(timerCheckStatus.elapsed(Periods.CHECK_REMOTE_CONNECTION)) checkStatus();
			
			// When the link is down the loop waits 10 s, then reconnect() adds another 5 s before
			// connecting, so attempts come about every 15 s.
			if(!connected)
			{
				Utils.sleep(10000);
				reconnect();
			}
			else
			{
				// Pending async replies are sent before the read, so they are not held up behind a
				// blocking read.
				checkRequests();
				this.read();			
				Utils.sleep(100);
				
			}	
						
		}
		
	}
	
	/**
	 * While connected, this only moves lastConnectionCheckTime forward. Once the link is down, the
	 * gap since that time gives the minutes of disconnection; for example, 900000 ms gives 15. The
	 * alert setting maps those minutes to a type, and a type below 1 raises no alert.
	 */
	private void checkStatus()
	{
		if(!Settings.getBoolean("remote_monitoring_connection")) return;
		
		long now = System.currentTimeMillis(); 
		
		if(connected)
		{			
			lastConnectionCheckTime = now;			
			return;
		}
		
		error("Status Check - "+Settings.getBoolean("remote_monitoring_connection"));
				
		long minutes = (now-lastConnectionCheckTime)/60000L;
		
		AlertSetting asetting = AlertSettings.get(manager.appHost(), 1000);
		byte type = asetting.getType(minutes);
		
		error("Disconnected for "+minutes+" minutes. Alert Type: "+type);
		
		if(type<1) return;		
		
		String title = "Cannot connect to "+host+":"+port;
		String msg = "Disconnected for "+minutes+" minutes. Please check if connection is available to "+host+":"+port+" or disable monitoring center connection.";
		manager.alerts.creator.queue(manager.appHost(), type, asetting.code,asetting.name, title, msg);
		
	}
	
	
	
	/**
	 * Opens a fresh socket on each attempt and applies the protocol, cipher and read-timeout
	 * settings before connecting. The hello frame is sent once the streams exist; any exception
	 * leaves connected false.
	 */
	private boolean connect()
	{
		log("Connect try");
		try
		{
			socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
			
			socket.setEnabledProtocols(protocols);
	        socket.setEnabledCipherSuites(cipher_suites);
			
			socket.setSoTimeout(this.readTimeout);
			
			InetSocketAddress address = new InetSocketAddress(host, port);

			 socket.connect(address, this.connectionTimeout);
			 					
			log("RemoteConnector.connect Connected to server " + host + " : " + port);

			if (!this.createStreams())
			{
				return false;
			}
			
			sendHello();

			return true;
		}
		catch (Exception e)
		{
			error("Cannot connect Remote server:"+host+" : " + port+" "+e.getMessage());
			connected = false;
			return false;
		}
		
	}

	private void reconnect()
	{
		try
		{
			// Setting this to now first keeps a fresh link from being judged idle at once; the old
			// link is then closed and connect()'s result becomes the connected flag.
			lastReceivedMessageTime = System.currentTimeMillis();
			Utils.sleep(100);
			disconnect();

			Utils.sleep(5000);	
			connected = connect();
			
			if(connected) log("reconnect.Connected to remote server ["+host+"] - "+Utils.date());
			else error("reconnect.Cannot connect to remote server ["+host+"] - "+Utils.date());
						
			
		}
		catch (Exception e)
		{
			error("reconnect - "+e.getMessage());
			connected = false;			
		}
		
	}
	
	
	/**
	 * Disabling closes the link at once. Enabling resets lastConnectionCheckTime, so the
	 * disconnection minutes used for alerts count from now, not from before the setting was off.
	 */
	public synchronized void enable(boolean v)
	{
		
		if(!v)
		{
			disconnect();
			error("Remote monitoring connection is disabled.");
		}
		else
		{
			lastConnectionCheckTime = System.currentTimeMillis();
			log("Remote monitoring connection is enabled.");
		}
		
	}
	
	/**
	 * The link counts as down when there is no socket, the socket is closed or unconnected, or no
	 * message has arrived within the last 600000 ms.
	 */
	private boolean checkConnection()
	{
		if (socket == null) return false;
			
		long tdif;

		try
		{
			if (socket.isClosed() || !socket.isConnected()) return false;
						
			tdif = System.currentTimeMillis() - lastReceivedMessageTime;
			if (tdif > 600000)// 10 minutes without activity
			{
				error("No activity for a long time:" + tdif);
				return false;
			}
			
			log("Check connection is OK");
			return true;
		}
		catch (Exception e)
		{
			error("connected() - " + e.getMessage());
			return false;
		}
	}
	
	
	/**
	 * Synchronized with enable() and dispose(). It closes the socket and both streams, then nulls
	 * them so the next connect starts clean.
	 */
	private synchronized  void disconnect()
	{
		SRCloser.close(socket);
		SRCloser.close(in);
		SRCloser.close(out);
		socket = null;
		in = null;
		out = null;
		connected = false;
	}
		
	/**
	 * Clearing running ends the loop after its current pass. The thread is not interrupted, so a
	 * pass blocked in a read or a sleep finishes first.
	 */
	@Override
	public synchronized void dispose()
	{
		running = false;
		disconnect();
	}
	
	
	private boolean createStreams()
	{
		try
		{
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			
			log("Streams are created");
			
			return true;
		}
		catch (Exception e)
		{
			error("createStreams() - " + e.getMessage());
			return false;
		}

	}


	private boolean read()
	{
		
		try
		{
			// Returns at once when async requests wait and in.available() reports 0, so
			// checkRequests() keeps running instead of blocking for up to the 180 s read timeout.
			// readUTF expects a two-byte length prefix. Any failure, including that timeout, marks
			// the link down so run() reconnects.
			if (!requests.isEmpty() && in.available() == 0) return true;
			String message = in.readUTF();
			
			lastReceivedMessageTime = System.currentTimeMillis();
			log("read - "+message);
						
			route(message);
			return true;
		}
		catch (Exception e)
		{
			connected = false;
			
			error("read.exception - Remote Connnection Disconnected "+Utils.exception(e) );
			Utils.sleep(1000);
			return false;
		}
		
		
	}
	
	
	/**
	 * Handles one JSON message from the remote server: answers ping and status
	 * commands directly, otherwise passes the request to the API router.
	 *
	 * @param message JSON message
	 * @return True if the request was queued as asynchronous
	 */
	private boolean route(String message)
	{
		// Each message gets a new user marked remote. The JSON fields are arrays, and only element
		// 0 of each is read.
		String message_id = "";
		User usr = new User();
		usr.remote = true;
		long request_id = 0;
		
		log("route - "+message);
		
		JsonNode root = Jackson.create(message);
		
		if (root == null) return error("route - root = null - " + message);
				
		String path = "";
		
		try
		{
			// A missing command or requestID makes get() return null and the call throw, which is
			// answered with "Incorrect API Call".
			path = root.get("command").get(0).asText();
			request_id = root.get("requestID").get(0).asLong();
			JsonNode node = root.get("username");
						
			if (node!=null && !node.isNull() && node.isArray())
			{
				usr.name = node.get(0).asText();
			}
			
		}
		catch (Exception e)
		{
			error("RemoteConnector.route "+e.getMessage());
			 return send(JsonUtils.error("Incorrect API Call"));
		}
		
		// Ping and status are answered here and never reach the router.
		if (path.equals("remoteping")) return sendPing();		
		if (path.equals("remotestatus")) return sendStatus();	
		String response = "";
		
		RequestContainer cnt = new RequestContainer(request_id);
			
		Request request = new RemoteRequest(null, null);
		request.setSession(session);
		
		cnt.manager = manager;
		cnt.db = manager.database;
		cnt.request = request;
		cnt.id = request_id;
		cnt.setUser(usr);
		
		// Every top-level field whose value has an element 0 becomes a request parameter holding
		// its text, including command and requestID; fields without one are skipped.
		MultiMap<String> params = new MultiMap<String>();
		
		Iterator<Map.Entry<String, JsonNode>> iterator = root.fields();
		while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> entry = iterator.next();
            JsonNode node = entry.getValue();
            if (node == null || node.get(0) == null) continue;
            params.put(entry.getKey(), node.get(0).asText());
        }
		
		request.setContentParameters(params);
	
		response = router.route(cnt, path);
		
		// Asynchronous containers are queued and answered later by checkRequests(); synchronous
		// answers go out at once, prefixed with the request id.
		if(cnt.async)
	    {
			requests.add(cnt);
			return true;
	    }
		else send(request_id+"|"+response);
	    
			
	    return false;
	
	}

	private void checkRequests()
    {
    	try 
    	{
    		// ConcurrentLinkedQueue allows removal through its iterator. An entry leaves the queue
    		// once it has a response text or has timed out; otherwise it stays for the next pass,
    		// about 100 ms later.
    		Iterator<RequestContainer> iterator = requests.iterator();
    		while(iterator.hasNext())
    		{
    			RequestContainer cnt = iterator.next();
    			if(cnt.responseText!=null)
    			{
    				send(cnt.id+"|"+cnt.responseText);
    				iterator.remove();
    			}
    			else if(cnt.timeout())
    			{
    				send(cnt.id+"|"+JsonUtils.error("Request timeout"));
    				iterator.remove();
    			}
    		}
    		
		}
    	catch (Exception e)
		{
    		error("checkrequests - "+e.getMessage());
		}
    	    	
    }
	
	
	protected SessionHandler createSessionHandler()
    {
        SessionHandler handler = new SessionHandler();
        SessionCache cache = new DefaultSessionCache(handler);
        FileSessionDataStore store = new FileSessionDataStore();
        store.setStoreDir(new File("www/sessions"));
        cache.setSessionDataStore(store);
        handler.setSessionCache(cache);
        handler.setHttpOnly(true);
        return handler;
    }
	
	private boolean sendPing()
	{
		send("PING|"+System.currentTimeMillis());
		return false;
	}

	/**
	 * Collects each system's id, code, name and health, plus alert counts, host CPU, memory and
	 * heap figures, the out-of-memory flag and the license value, into one STATUS frame.
	 */
	private boolean sendStatus() 
	{
		SRJson json = new SRJson();
		ConcurrentHashMap<Integer, SAPSystem> systems = manager.systems.getSystems();
		SRJsonNode systemsJson;
		
		systemsJson = json.addArray("systems");
		for(Map.Entry<Integer, SAPSystem> e: systems.entrySet())
		{
			SAPSystem system = e.getValue();
			SRJsonNode node = new SRJsonNode();
			node.add("id", system.id);
			node.add("code", system.getCode());
			node.add("name", system.name);
			node.add("ok", system.healthy);
			systemsJson.addToArray(node);
		}			
		
		json.add("alerts", manager.alerts.size());
		json.add("activealerts", manager.alerts.activeAlerts());
		json.add("t.unknown", manager.alerts.activeCounts.unknown);
		json.add("t.info", manager.alerts.activeCounts.info);
		json.add("t.warning", manager.alerts.activeCounts.warning);
		json.add("t.critical", manager.alerts.activeCounts.critical);
		json.add("t.fatal", manager.alerts.activeCounts.fatal);
				
		CPUMemory cpu = manager.appHost().cpu();
		HeapMemory heap = manager.appHost().heap();
		
		json.add("cpu", (int) cpu.average5Min());
		json.add("m.p", (int) cpu.memoryPercentage);
		json.add("m.t", cpu.memoryTotal);
		json.add("m.f", cpu.memoryFree);
		
		json.add("h.u", heap.used());
		json.add("h.c", heap.committed());
		json.add("h.m", heap.max());
		json.add("h.p", (int) heap.heapAverage5Min());
		
		json.add("oom", OutOfMemoryHandler.oom ? 1: 0);
		
		json.add("lr", SRLicense.remaining());
		
		send("STATUS|"+json.toString());
		return true;
	}

	
	/**
	 * The hello frame is the first thing sent after connecting. It carries the API key, hardware
	 * key, version and start time as JSON after the "HELLO|" prefix.
	 */
	private void sendHello()
	{			
		HashMap<String, String> data = new HashMap<>();
		data.put("CMD", "hello");
		data.put("apiKey", apiKey);
		data.put("hwkey", SRLicense.hardwareKey());
		data.put("version", manager.version);
		data.put("started", manager.startTime+"");
		
		String json = JsonUtils.fromStringMap(data, true);
		String request = "HELLO|"+json;
								
		log("sendHello() - ");		
		send(request);
	}
	
	

	/**
	 *  Sends data to the server
	 *
	 * @param message Message string
	 * @return True if data was sent without errors
	 */
	private boolean send(String message){
		
		try
		{			
			// A frame is a four-byte big-endian length followed by the UTF-8 bytes. A failure
			// clears connected, so the loop reconnects.
			byte[] data = message.getBytes(StandardCharsets.UTF_8);			
			out.writeInt(data.length);
			out.write(data);
			out.flush();
			return true;
		}
		catch (Exception e)
		{
			error("send() - "+e.getMessage());	
			connected = false;
			return false;			
		}
	}
		
	/**
	 * Returns false so callers can return it as their own result, as route() does for unparsable
	 * JSON.
	 */
	private boolean error(String msg)
	{
		SRFileLogger.logDaily("RemoteConnector", "ERROR "+msg);		
		Debugger.error("RemoteConnector - "+msg);		
		return false;
	}
	
	private boolean log(String msg)
	{
		SRFileLogger.logDaily("RemoteConnector", "INFO "+msg);
		return true;
	}


	public boolean isConnected()
	{
		
		return connected;
	
	}

	public String target()
	{
		return host+":"+port;
	}
	

}
