/*
 * Keeps a background thread connected over TLS to a remote server and answers the API commands it
 * sends. The thread connects and sends a hello frame carrying the API key and version. It then
 * loops: it flushes finished asynchronous replies, blocks on one incoming message, and routes that
 * message through APIRouter using a bare Jetty request that shares one long-lived session.
 * Incoming messages are read with readUTF, so they have a two-byte length prefix, while outgoing
 * frames use a four-byte int length. Any failed read or write clears connected, which makes the
 * loop reconnect.
 */
package com.beldelia.server.api.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.SRSession;
import com.beldelia.server.Translate;
import com.beldelia.server.api.APIRouter;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.user.User;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.FileSessionDataStore;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.MultiMap;

/**
 *
 * This class manages the remote connection to the SOCKET server
 * 
 * 
 */

public class RemoteConnector extends Thread {
    /**
     * The constructor always overwrites this default; the host and port are volatile because the
     * connector thread reads them.
     */
    private volatile String host="monitor.example"; //overridden in the constructor
    private volatile int port=9350;

	/**
	 * The socket and its streams are replaced on every connect and nulled only by dispose.
	 */
	private SSLSocket socket;
	private DataInputStream in = null;
	private DataOutputStream out = null;
    /**
     * Cleared by any failed send or read; run checks it at the top of each loop to decide whether
     * to reconnect.
     */
    private volatile boolean connected=false;
    private String apiKey="";
    /**
     * Cleared by dispose; the loop in run exits the next time it checks this flag.
     */
    private volatile boolean running=true;

    private Manager manager;
    private SessionHandler sessionHandler;
    private Session session;

    /**
     * The peer must accept TLSv1.3 with this single cipher suite, otherwise the handshake fails on
     * the first read or write.
     */
    private final static String[] protocols = { "TLSv1.3" };
    private final static String[] cipher_suites = { "TLS_AES_128_GCM_SHA256" };
    private APIRouter router;
	
    /**
     * Holds containers that the router marked async; checkRequests sends each one's reply and
     * removes it once it is ready or has timed out.
     */
    public ConcurrentLinkedQueue<RequestContainer> requests=new ConcurrentLinkedQueue<>();

    /**
     * The thread starts at the end of the constructor, so every field is set before run can use
     * it.
     */
    public RemoteConnector(Manager manager,String host, String key){
        super("RemoteConnector");
        this.manager=manager;
        this.apiKey=key;
        this.host=host;
        this.router=new APIRouter();
        sessionHandler=new SessionHandler();
        long now=System.currentTimeMillis();
        // Builds one session for all remote requests; when now is 5000 its id is 5000_session, and
        // a max inactive time of Long.MAX_VALUE keeps it from expiring.
        SessionData data=new SessionData(now+"_session", "www/sessions/remote_"+now, "localhost", now, now, now,Long.MAX_VALUE);
        this.session=new SRSession(sessionHandler, data);
        start();
    }
	
	@Override
	public void run(){
        // Each reconnect waits a little over five seconds before it tries to connect, so the first
        // connection is never immediate.
        reconnect();
        while (running) {
            if (!connected) {
                reconnect();
                if(!connected){
                    // Thread.interrupted clears the interrupt flag, so after dispose calls
                    // interrupt the short back-off sleep is skipped once.
                    if(!Thread.interrupted()){Utils.sleep(500);}
                    continue;
                }
            }
            // Async replies go out only here, once per pass, before readUTF blocks; a reply that
            // finishes during the block waits for the next message or for a read failure.
            checkRequests();
			try {
				// Blocks until a full frame arrives; a closed or broken socket throws here and
				// marks the link down.
				route(in.readUTF());
			} catch (Exception e) {
                Debugger.error("Remote Connnection Disconnected");
                connected = false;
                Utils.sleep(1000);
			}
            Utils.sleep(10);
		}
	}
    
    /**
     * Route the request for remote users to the APIRouter.route method.
     * This is the MAIN ROUTER for remote access.
     * RequestContainer is created and sent with the standard Jetty Request that is almost blank
     * Request.getParameters return a parsed JSON of main object keys
     * @param json
     * @return true if asynchronous response is exptected. False if answer delivered immediately.
     */
	private boolean route(String json) {
		ObjectMapper mapper = new ObjectMapper();
        String command="";
        User user=new User();
        user.remote=true;

        long requestID=0L;
        JsonNode root;
        try {
            root = mapper.readTree(json);
            // Command and requestID are each taken from the first element of an array, so
            // {"command":["remoteping"],"requestID":[7]} gives command remoteping and ID 7; a
            // missing field throws and leads to the error reply.
            command = root.get("command").get(0).asText();
            requestID = root.get("requestID").get(0).asLong();
            JsonNode username= root.get("username");
            // The username is optional; if it is absent the User keeps its default name but is
            // still flagged remote.
            if(username!=null && !username.isNull() && username.isArray()){
                user.name=username.get(0).asText();
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
            // This error frame carries no request ID prefix, and the return value reports whether
            // the send succeeded.
            return send(JsonUtils.error("Incorrect API Call"));
        }
        // These two commands are answered directly and never reach the router or the async queue.
        if(command.equals("remoteping")){
            return sendPing(root,requestID);
        }else if(command.equals("remotestatus")){
            return sendStatus();
        }


        String response="";

        

        RequestContainer container=new RequestContainer(requestID);

        // The request has no channel or input; only the session and content parameters below are
        // set on it.
        RemoteRequest request=new RemoteRequest(null,null);
        request.setSession(this.session);
        container.manager=this.manager;
        container.db=this.manager.database;
        container.request=request;
        container.id=requestID;
        container.setUser(user);

        // Every top-level field becomes a parameter holding the text of its first array element,
        // so {"page":["2"]} gives page=2; fields that are not arrays, or are empty arrays, return
        // null from get(0) and are skipped.
        MultiMap<java.lang.String> p =new MultiMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields= root.fields();
        while(fields.hasNext()){
            Map.Entry<String, JsonNode> entry=fields.next();
            JsonNode value=entry.getValue();
            if(value==null || value.get(0)==null){continue;}
            p.put(entry.getKey(), value.get(0).asText());
        }
        request.setContentParameters(p);
        response=router.route(container,command);
        // An async container is answered later by checkRequests; every other reply is sent now as
        // "ID|response", for example "7|{...}".
        if(container.async){
            requests.add(container);
            return true;
        }else{
            send(requestID+"|"+response);
            return false;
        }


	}
    
    /**
     * Checks if the request text is runned already and sends the response to the server
     */
    private void checkRequests(){
                
        // The iterator of a ConcurrentLinkedQueue supports remove during iteration. A finished
        // response is checked before the timeout, so a late but completed reply is still
        // delivered.
        Iterator<RequestContainer> itr=requests.iterator();
        while(itr.hasNext()){
            RequestContainer req=itr.next();
            if(req.responseText != null ){
                send(req.id+"|"+req.responseText);
                itr.remove();
            }else if(req.timeout()){
                send(req.id+"|"+JsonUtils.error("Request timeout"));
                itr.remove();
            }
        }
    }

    protected SessionHandler createSessionHandler ()
    {
        SessionHandler sessionHandler = new SessionHandler ();
        SessionCache cache = new DefaultSessionCache (sessionHandler);
        FileSessionDataStore store=new FileSessionDataStore();
        store.setStoreDir(new File("www/sessions"));
        cache.setSessionDataStore(store);
        sessionHandler.setSessionCache(cache);
        sessionHandler.setHttpOnly(true);


        
        return sessionHandler;
    }


	/**
	 * Replies with the sender's clock in milliseconds and no request ID.
	 */
	private boolean sendPing(JsonNode root,long requestID){
        long millis=System.currentTimeMillis();
        send("PING|"+millis);
		return false;
	}

    /**
     * Reports the id, code, name and health flag of every system known to the manager, plus the
     * total and active alert counts, in one STATUS frame.
     */
    private boolean sendStatus(){
        SRJson msg=new SRJson();
        ConcurrentHashMap<Integer,SAPSystem> systems=manager.systems.getSystems();

        SRJsonNode nsystems=msg.addArray("systems");

        for(Map.Entry<Integer, SAPSystem> entry: systems.entrySet()){
            SAPSystem system=entry.getValue();
            SRJsonNode s=new SRJsonNode();
            s.add("id", system.id);
            s.add("code", system.getCode());
            s.add("name", system.name);
            s.add("ok", system.healthy);
            nsystems.addToArray(s);
        }

        msg.add("alerts", manager.alerts.size());
        msg.add("activealerts", manager.alerts.activeAlerts());

        String out="STATUS|"+msg.toString();
        send(out);
     


        return true;
    }

	
	/**
	 * connect sends this as the first frame right after the streams are created.
	 */
	private void sendHello(){
        Map<String,String> msg=new HashMap<>();
        msg.put("CMD","hello");
        msg.put("apiKey", apiKey);
        msg.put("version", manager.version);

		send("HELLO|"+JsonUtils.fromStringMap(msg, true));
	}

	/**
	 * Each frame is a four-byte big-endian length followed by UTF-8 bytes, so "PING|5" goes out as
	 * the length 6 and then six bytes. A failure clears connected so that run reconnects.
	 */
	private boolean send(String message){

        try {
            byte[] messageByte = message.getBytes(StandardCharsets.UTF_8);
            out.writeInt(messageByte.length);
            out.write(messageByte);
            out.flush();
            return true;
        }catch (Exception e){
            Debugger.exception(e);
            connected=false;
        }
        return false;
	}
	

		
	private boolean connect(){
		try {

			// Uses the default SSL socket factory, and with it the JVM's default trust settings.
			socket=(SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
            socket.setEnabledProtocols(protocols);
            socket.setEnabledCipherSuites(cipher_suites);

			Debugger.print("RemoteConnector.connect",Translate.t("Connected to server") + " : " + host + " : " + port);
            
			boolean ok=createStreams();
			if(!ok){return false;}
			
			sendHello();
	        
			return true;
		}catch(Exception ex){Debugger.error("Cannot connect Remote server:" + host + " : " + port);}
		return false;
	}

    /**
     * Closes any previous link before the five-second wait, so each failed attempt costs about 5.1
     * seconds plus the 500 ms back-off in run.
     */
    private void reconnect(){
        Utils.sleep(100);
        disconnect();
        Utils.sleep(5000);
        connected=connect();
        if(connected){
            Debugger.info("Connected to remote server ["+this.host+"] - "+Utils.date());
        }else{
            Debugger.error("Cannot connect to remote server ["+this.host+"] - "+Utils.date());
        }
    }
	
	/**
	 * Lets other threads poll the link state.
	 */
	public synchronized boolean isConnected(){
		return this.connected;
	}
	
	/**
	 * The socket and the streams are closed in separate try blocks, so a failure closing one does
	 * not stop the other from closing; the fields are left set.
	 */
	private synchronized void disconnect(){
		try{
            if(socket!=null){socket.close();}
			}catch(Exception ex){
           Debugger.debug(ex);
        }
		try{
            if(in!=null){in.close();}
            if(out!=null){out.close();}
			}catch(Exception ex){
           Debugger.debug(ex);
        }

	}
	
	/**
	 * Closing the socket makes a blocked readUTF throw, and clearing running then lets the loop in
	 * run exit.
	 */
	public synchronized void dispose(){
		try{
            disconnect();
            socket=null;
            in=null;
            out=null;
            interrupt();
            running=false;
			}catch(Exception ex){
           Debugger.exception(ex);
        }
	}
	
	/**
	 * Returns false on any failure, and connect then reports the attempt as failed without sending
	 * the hello.
	 */
	private boolean createStreams() {
	        try {
	           this.in = new DataInputStream(socket.getInputStream());
               this.out= new DataOutputStream(socket.getOutputStream());
	           Debugger.print("RemoteConnector.createStreams", Translate.t("Streams are created"));
	           return true;
	            } catch (IOException e) {Debugger.debug(e);
	            } catch (Exception e) {Debugger.debug(e);
	            }
	            return false;
	}
	

}
