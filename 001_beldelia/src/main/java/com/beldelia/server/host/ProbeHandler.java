/*
 * Serves one probe connection on its own thread. The constructor starts the thread; run opens data
 * streams, reads one handshake frame and then loops, writing queued requests and reading
 * responses. A "hello" handshake checks the probe's clock, finds the Host by name or registers a
 * new one after checking a token, binds to it and queues three settings requests. A "check"
 * handshake gets "ok" and the connection ends. Requests go out as "id|command" strings; responses
 * come back as an 8-byte id, a type byte and a body, and are matched by id. close tears down the
 * streams, clears both request maps and detaches from the host.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.app.Hello;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRPing;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.Settings;
import com.beldelia.server.statics.Timeouts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ProbeHandler extends Thread 
{
	public Manager manager;
	Socket socket;
	
	DataInputStream in=null;
	DataOutputStream out=null;
	public int id=0;
	
	public String address="";
	public String ip="";
	
	/**
	 * Set by close or by a failed handshake; it ends the run loop and makes addRequest ignore new
	 * requests.
	 */
	private volatile boolean exited=false;
	
	public volatile long connectionTime=0;
	private Host host;
	
	/**
	 * Counts consecutive failed writes; any successful write resets it, and run closes the
	 * connection once it reaches 5.
	 */
	private volatile long writeTry=0;
	public String version="";
	
	/**
	 * Pending requests keyed by id; the skip list iterates in ascending id order, so the oldest
	 * unsent request is written first.
	 */
	private ConcurrentSkipListMap<Long, ProbeRequest> requests=new  ConcurrentSkipListMap<Long, ProbeRequest>();
	/**
	 * Keys of requests that are queued or in flight; a cancellable request whose key is already
	 * here is dropped by addRequest.
	 */
	private ConcurrentHashMap<String,Boolean> sending=new ConcurrentHashMap<String, Boolean>();
	
	
	/**
	 * 5,242,880 bytes (5 MiB), reused for length-prefixed responses; a declared length above this
	 * closes the connection.
	 */
	private byte[] buffer=new byte[5242880];
	
	private long nextRequestID=100;
	
	private String from="";
	
	/**
	 * Updated on each response; active treats the probe as live while this is within the last
	 * 300000 ms (5 minutes).
	 */
	public volatile long lastActivity=0;
	
	public volatile long lastUpdateRequestTime=0;
	
	
	/**
	 * start is called last, so run sees every field already set; from (host name plus IP) is used
	 * in rejection messages.
	 */
	public ProbeHandler(Socket client,Manager manager )
	{
		this.manager=manager;
		socket=client;
		InetAddress addr=client.getInetAddress();
		
	    ip=addr.getHostAddress();
		address=addr.getHostName()+" "+client.getRemoteSocketAddress().toString();
		from=addr.getHostName()+" "+addr.getHostAddress();
		
		super.setName("BeldeLia-ProbeHandler - "+address);
		start();
		
	}
	
	/**
	 * Failures are printed and reported as false; no caller here checks the result.
	 */
	private boolean setSoTimeout(int timeout)
	{
		try {
			socket.setSoTimeout(timeout);
		} catch (Exception ex) 
		{
			ex.printStackTrace();
			return false;
		} 
		return true;
	}
	private boolean createStreams()
	{
		try
		{
			in=new DataInputStream(socket.getInputStream());
			out=new DataOutputStream(socket.getOutputStream());
			// This timeout bounds the blocking handshake read; run switches to 60000 ms once the
			// handshake succeeds.
			setSoTimeout(Timeouts.probeRequestTimeout);
		}catch(Exception e) 
		{
			
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	public void run()
	{
		
		if (!createStreams()) 
		{
			close("Streams cannot be created");
			return;
		}
		
		boolean ok= readFirst();
		if (!ok) 
		{
			exited=true;
			close("Cannot connect");
			return;
		}
		exited=false;
		// readResponse reads only after a full 9-byte header is available, so this timeout mainly
		// bounds waiting for a response body.
		setSoTimeout(60000);
		
		Time time=new Time();
		while(!exited)
		{
			try
			{
				Thread.yield();
				if (writeTry>=5) close("Write error");
				
				sleepMS(100);
				// Persists activity timestamps to the database when the Time helper reports 60000
				// ms elapsed.
				if (time.elapsed(60000))  saveLastActivity();
				
				if (!requests.isEmpty()) 
				{ 
					
					// At most one request is written per 100 ms loop pass.
					sendNextRequest(); 
				}
				
				// drain every response that is already waiting on the stream
				while (readResponse()) { }
				
				
			}
			catch (Exception ex){Debugger.error("ProbeHandler.Unhandled Exception:"+ex.getMessage());}
		}
		Utils.sleep(1000);
		Debugger.error("Probe Closed:"+address);
		
	}
	
	public int requestCountInQueue() { return requests.size(); }
	
	
	
	/**
	 * Ids grow from 100, so the first request with command "pings" becomes message "100|pings".
	 * Every request's key goes into sending, but only cancellable ones are checked against it.
	 */
	public void addRequest(ProbeRequest request)
	{
		if (exited) return;
		if (request.cancellable) if (sending.containsKey(request.key)) return;
		
		request.host=host;
		sending.put(request.key, true);
		request.id=nextRequestID++;
		request.message=request.id +"|"+request.command;
		requests.put(request.id, request);
	}
	/**
	 * Scans every queued request in id order. It drops timed-out ones, completing each with an
	 * error and raising alert 34 unless it was cancelled, and picks the first one not yet sent. A
	 * write failure closes the connection and completes the picked request with the close message.
	 */
	private boolean sendNextRequest()
	{
		ProbeRequest request=null;
		
		for(ProbeRequest r:requests.values()) 
		{
			
			if (r.timeout()) 
			{
				Debugger.error("Request Timeout:"+getName()+" >"+r.message+" Sent:"+r.requestSent);
				removeRequest(r); 
				if (!r.cancelled) 
				{
					r.completed(JsonUtils.error("Probe Request Timeout:"+r.message));
					host.addAlert((byte)1, 34, "Probe request timeout", host.name, r.message,"");
				}
				continue;
			}
			
			if (r.requestSent>0) continue;
			// The loop still runs to the end after a request is picked, so every timed-out entry
			// is pruned in the same pass.
			if (request!=null) continue;
			request=r;
			
		}
		
		if (request==null) return false;
		if (!connected()) 
		{
			Debugger.error(getName()+" Probe is not connected");
			removeRequest(request);
			request.completed(JsonUtils.error("Connection is closed"));
			return false;
		}
		try
		{
			
			out.writeUTF(request.message);
			writeTry=0L;
			
			// A non-zero requestSent marks the request as in flight, so later scans skip it while
			// it waits for its response.
			request.requestSent=System.currentTimeMillis();
			
		}
		catch (Exception e) 
		{
			Debugger.error(e.getMessage()+" "+ getName()+" Try:"+writeTry+" "+request.message);
			writeTry++;
			String msg= close("Read/write error on getData");
			removeRequest(request);
			request.completed(JsonUtils.error(msg));
			return false;
		}
		 
		
		return true;
		
		
		
	}
	private void removeRequest(ProbeRequest request)
	{
		requests.remove(request.id);
		sending.remove(request.key);
	}
	
	/**
	 * Returns true only when a response matched a pending request, so run's drain loop stops at
	 * the first missing header or unknown id. Type byte 0 means a writeUTF string; any other value
	 * means a 4-byte length followed by that many UTF-8 bytes.
	 */
	private boolean readResponse()
	{
		if (!connected()) return false;
		
		
		
		
		try
		{
			
			// a response header is the request id (8 bytes) and a type byte
			if (in.available()<9) return false;
			
			
				long reqID= in.readLong();
				byte special= in.readByte();
				
				String response="";
				if (special==0) response=in.readUTF();
				else
				{
					int l=in.readInt();	
					// Both a negative length and a length larger than the buffer end the
					// connection, since the stream can no longer be framed.
					if (l<0 || l>buffer.length)
					{
						Debugger.error("ProbeHandler["+hostName()+"].readResponse Invalid message length:"+l);
						close("Invalid response length");
						return false;
					}
					int r=0;
					// A short read is logged, and the string is still built from l bytes of the
					// buffer.
					if  (l!=(r=in.readNBytes(buffer,0,l))) Debugger.error("ProbeHandler["+hostName()+"].readResponse Message Length and Read byte count doesn't match");
					String input=new String(buffer, 0, l, StandardCharsets.UTF_8);
					response=input;
				}
				// host is set here because the loop only runs after a successful hello.
				lastActivity=host.lastProbeActivity=System.currentTimeMillis();
				
				
			ProbeRequest req=requests.get(reqID);
			if (req==null)
			{
				Debugger.error("ProbeHandler["+hostName()+"] RequestID does not exist:"+reqID+" Response:"+response);
				// A response whose request already timed out and was removed lands here and is
				// discarded.
				return false;
			}
			
			removeRequest(req);
			req.completed(response);
			return true;
				
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
			
		}
		
	}
	/**
	 * The handshake frame uses the same header as a response, but the type byte is ignored and the
	 * body is always read as a UTF string of JSON with a CMD field. Any other command, or any
	 * exception, returns false and run closes the connection.
	 */
	private boolean readFirst()
	{
		String msg="";
		try
		{
			long reqID= in.readLong();
			byte special= in.readByte();
			
			msg= in.readUTF();
			
			JsonNode json=Jackson.create(msg);
			if (json==null) return false;
			String cmd= Jackson.read(json,"CMD");
			
			if (cmd.equals("hello")) 
			{
				String x="Hello:"+msg;
				Debugger.error(x);
				return hello(json); 
			
			}
			if (cmd.equals("check")) return check(json);
			
			return false;
		}
		catch (Exception e) 
		{
			// Limits the logged message to its first 50 characters.
			if (msg!=null) if (msg.length()>50) msg=msg.substring(0,50);
			Debugger.error("Invalid probe connection:"+ msg+" >"+ e.getMessage());
			return false;
		}
	}
	/**
	 * Rejects an empty hostname, the literal "null", or a requesttime more than probeHelloTimeSkew
	 * ms from the server clock in either direction. After binding, it replies "accepted" before
	 * queuing settings, and run's loop writes those requests once readFirst returns.
	 */
	private boolean hello(JsonNode json)
	{
		String h= Jackson.read(json,"hostname");
		if (h.isEmpty() || h.equalsIgnoreCase("null")) return rejected("Cannot read hostname from :"+from);
		if (Math.abs(System.currentTimeMillis()-Jackson.readLong(json, "requesttime"))>Timeouts.probeHelloTimeSkew) return rejected("Probe request time is out of range");
		
		ip=Jackson.read(json, "ip");
		version=Jackson.read(json, "version");
		
		
		Host host=manager.hosts.getByName(h);
		if (host==null)
		{ 
			
			CallResult result=addHost(json, h, from);
			if (result.error) return rejected(result.message); 
			host=(Host)result.value;
			manager.hosts.add(host);	
		}
		
		Debugger.print("new Probe ["+host.id+"] is connected:"+address );
		id=host.id;
		
		this.host=host;
		host.setProbe(this);
		host.lastActivity=System.currentTimeMillis();
		lastActivity=host.lastProbeActivity=System.currentTimeMillis();
		connectionTime=System.currentTimeMillis();
		
		host.checkProbe("");
		accepted();
		sendSettings();
		return true;
	}
	/**
	 * Refuses a name matching an existing non-removed unit, or the same ip. The token must equal
	 * the Crypto encryption of "hostname_ip_os_username_time". The new unit is inserted in
	 * maintenance mode, then its id is found again by name, ip and creation time.
	 */
	private CallResult addHost(JsonNode json, String h, String from)
	{
		if (manager.database.doesExist("select id from units where (name like ? or ip=?) and removed=0", h,ip))
		{
			return CallResult.error("Host is already defined:"+h);
		}
		Hello p=new Hello();
		p.hostName=h;
		p.ip=Jackson.read(json, "ip");
		p.os=Jackson.read(json, "os");
		p.userName=Jackson.read(json, "username");
		p.token=Jackson.read(json, "token");
		p.time=Jackson.readLong(json, "requesttime");
		p.vm=Jackson.read(json, "vm");
		
		String checkText= p.hostName + "_" + p.ip + "_" + p.os + "_" + p.userName + "_" + p.time;
		
		// the expected token is the hello text encrypted with a key derived from the request time
		byte[] bytes=Utils.longtoBytes(p.time+1381579);
		
		Crypto crypto=new Crypto();
		String digest=crypto.encrpyt(bytes, checkText);
		
		if (!digest.equals(p.token)) 
		{
			return CallResult.error("Incorrect probe token");
		}
		
		long t=System.currentTimeMillis();
		if (manager.database.execute("insert into units(name,ip,created,lastactivity,maintenancemode) values(?,?,?,?,?)",h,ip,t,t,1).error)
		{
			return CallResult.error("Cannot add new host to database:"+from);
			
		}
		
		
		long id= manager.database.selectID("select id from units where name=? and ip=? and created=? and removed=0", h,ip,t);
		if (id<1) { 
			
			return CallResult.error("Error while adding new host:"+from);
			
		}
		Host host=new Host(manager,(int)id,ip);
		host.name=h;
		
		host.maintenance=true;
		host.os.all=p.os;
		
		// Only a host with no machine type yet gets one: 1 when the probe sent a blank vm value,
		// otherwise 2.
		if (host.machine==0) host.setMachineType(p.vm.isBlank()?(byte)1:(byte)2);
		
		return CallResult.success(host);
		
	
		
	}
	
	
	/**
	 * Returning false makes run close the connection with "Cannot connect" once "ok" has been
	 * written.
	 */
	private boolean check(JsonNode json)
	{
		send("ok");
		return false;
	}
	public synchronized String getVersion() { return version; }
	
	private void accepted()
	{
		SRJson json=new SRJson();
		json.add("id", host.id);
		send("accepted|"+json.toString());
	}
	/**
	 * Always returns false so hello can return its result directly.
	 */
	private boolean rejected(String s)
	{
		Debugger.error("Probe connection is rejected:"+s);
		createAlert(18, "Probe connection is rejected", s, s, (byte)2);
		send("rejected|"+s);
		return false;
	}
	/**
	 * Queues three requests with distinct keys; their listeners only log failures or a missing
	 * JSON reply.
	 */
	private void sendSettings()
	{
		String str= Settings.getJSON(id);
		
		
		
		addRequest(new ProbeRequest("settings|"+str,"probehandler",new ProbeRequestListener() 
		{
			
			public boolean completed(ProbeRequest request) 
			{
				if (request.error || request.json==null) 
				{
					return Debugger.error(request.errorText);
				}
				return true;
			}
		}));
		
		
		str= Settings.params();
		addRequest(new ProbeRequest("settings|"+str,"parameters",new ProbeRequestListener() 
		{
			
			public boolean completed(ProbeRequest request) 
			{
				if (request.error || request.json==null) 
				{
					return Debugger.error(request.errorText);
				}
				return true;
			}
		}));
		 str=manager.itemSettings.getJSON(id).toString();
		
		addRequest(new ProbeRequest("itemsettings|"+str,"itemsettings",new ProbeRequestListener() 
		{
			
			public boolean completed(ProbeRequest request) 
			{
				if (request.error || request.json==null) 
				{
					return Debugger.error(request.errorText);
				}
				return true;
			}
		}));
	}
	
	
	
	/**
	 * Control messages use id 0, which addRequest never assigns because ids start at 100.
	 */
	private boolean send(String s)
	{
		
		if (!connected()) return false;
		s= "0|"+s;
		try
		{	
			out.writeUTF(s);
			writeTry=0L;
			return true;
		}
		catch (Exception e) 
		{
			Debugger.error(e.getMessage()+" "+ getName()+" Try:"+writeTry+" "+s);
			writeTry++;
		}
		
		return false;
		
	}

	
	
	/**
	 * Writes the raw string with no id prefix, then blocks reading a 4-byte length and that many
	 * bytes straight from the input stream, bypassing the request map.
	 */
	public synchronized CallResult wsCall(String s)
	{
		if (!connected()) return CallResult.error("Connection is closed");
		try
		{	
		
			out.writeUTF(s);
			
		}
		catch(Exception e) { return CallResult.error(e.getMessage());}
		
		long t=System.currentTimeMillis();
		
		try
		{
			int l=in.readInt();
			Debugger.print("Reading Big Data:"+l);
			if (l<0) return CallResult.error("Invalid response length:"+l);
			byte[] buff=in.readNBytes(l);
			String response=new String(buff, StandardCharsets.UTF_8);;
			Debugger.print(response.substring(0, Math.min(100, response.length())));
			Debugger.print("Big Data Read Completed in "+(System.currentTimeMillis()-t)+" ms");
			return CallResult.success(response);
			
		}catch(Exception e) { return CallResult.error(e.getMessage());}
		
	}
	/**
	 * Expects a "pings" array of objects with "id" and "p"; it creates an SRPing for any id the
	 * host lacks, then sets its ping value.
	 */
	public void readPings()
	{
		addRequest(new ProbeRequest("pings","probehandler",new ProbeRequestListener() 
		{
			
			public boolean completed(ProbeRequest request) 
			{
				if (request.error || request.json==null) 
				{
					return false;
				}
				
				JsonNode j= request.json.get("pings");
				if (j==null || !j.isArray())
				{
					Debugger.print(request.response);
					return Debugger.error("Cannot read pings from probe:"+hostName());
				}
				Iterator<JsonNode> it=j.iterator();
				while(it.hasNext())
				{
					JsonNode n=it.next();
					int id=n.get("id").asInt();
					SRPing p=host.getPing(id);
					if (p==null)
					{
						p=new SRPing();
						p.id=id;
						host.setPing(p);
					}
					p.ping=n.get("p").asInt();
				}
				return true;
			}
		}));
	}
	

	
	
	/**
	 * Does nothing before a host is bound; database exceptions are ignored.
	 */
	private void saveLastActivity()
	{
		if (host==null) return;
		try
		{
			manager.database.execute("update units set lastactivity=?, lastprobeactivity=? where id=?", host.lastActivity, host.lastProbeActivity, id);
		}catch(Exception e) 
		{
			
		}
		
	}
	public synchronized String hostName() 
	{
		if (host==null) return "";
		
		return host.name;
		
	}
	public synchronized boolean  connected()
	{
		if (socket==null) return false;
		try 
		{
			return !socket.isClosed();
		} catch (Exception e) {return false;}
	}
	
	/**
	 * Closes the streams and socket first. Nulling socket makes connected return false, and the
	 * maps are cleared without completing their requests. checkProbe runs only if hello had set
	 * connectionTime. The message is returned so callers can reuse it as error text.
	 */
	public synchronized String  close(String msg)
	{
		Debugger.error("Closing Probe Connection:"+address+" "+msg);
		
		
		SRCloser.close(in);
		SRCloser.close(out);
		SRCloser.close(socket);
		try
		{ 
			
			exited=true;
			socket=null;
			requests.clear();
			sending.clear();
			saveLastActivity();
			
			if (host!=null) host.removeProbe(this);
		}catch(Exception e) {e.printStackTrace();}
		
		if (connectionTime>0) if (host!=null)   host.checkProbe(msg);
		return msg;
	}
	/**
	 * Queues nothing while no host is bound; every path returns ex.
	 */
	private String createAlert(int code,String ttl,String desc,String ex,byte level)
	{
		if(host==null) return ex;
		SRAlert a=host.getManager().alerts.creator.create(host, level, code,ttl ,desc ,ex );
		a.exceptionMessage=ex;
		a.stackTrace=ex;
		manager.alerts.queue(a);
		return ex;
	}
	public boolean closed() {  return exited; }
	public boolean active() { if (exited) return false;return lastActivity>(System.currentTimeMillis()-300000); }
	/**
	 * An interruption is printed and the caller carries on.
	 */
	private void sleepMS(long s) { try { Thread.sleep(s); } catch (InterruptedException e) { e.printStackTrace();  } }
}
