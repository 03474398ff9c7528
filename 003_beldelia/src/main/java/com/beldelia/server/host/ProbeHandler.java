/*
 * Runs one thread per connected host agent socket, started by its own constructor. It does a
 * handshake first: a "hello" frame is checked, then bound to an existing or newly created host,
 * and settings are queued. After that it loops every 100 ms, writing at most one queued request
 * and then reading every framed response that is already buffered. Responses are matched to
 * requests by id. The requests map, ordered by id, and the sending map, keyed by request key, are
 * the shared state that addRequest fills, the loop drains and close() clears.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.app.Hello;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.SRPing;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.Settings;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.statics.Timeouts;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class ProbeHandler extends Thread
{
    private Socket socket;
    private DataInputStream in= null;
    private DataOutputStream out= null;
    /**
     * Sorted by ascending id, so iterating the values visits requests in the order they were
     * queued.
     */
    private ConcurrentSkipListMap<Long,ProbeRequest> requests = new ConcurrentSkipListMap<>();
    /**
     * Holds the key of each request still queued or in flight; cancellable requests with a key
     * already present are dropped instead of queued twice.
     */
    private ConcurrentHashMap<String,Boolean> sending = new ConcurrentHashMap<>();
    public int id = 0;
    public String address = "";
    public String ip = "";
    private Host host;
    public Manager manager;
    private volatile boolean exited = false;
    public volatile long connectionTime = 0;
    /**
     * Counts consecutive failed writes; any successful write resets it to 0, and the run loop
     * closes the connection once it reaches 5.
     */
    private volatile long writeTry = 0;
    public String version="";
    private static final int BUFFER_SIZE = 16*1024;
    private static final  int MAX_BUFFER = 2*1024*1024;
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Request ids start at 100, while handshake replies from send() carry id 0, so a reply to a
     * handshake message never matches a queued request.
     */
    private long nextRequestID = 100;
    private String from ="";
    public volatile long lastActivity = 0L;
    public volatile long lastUpdateRequestTime = 0L;
    /**
     * Time of the last request timeout, used to clear the timeout alert once a later write
     * succeeds within the hour.
     */
    private long timeLastTimeout =0L;
    private Time timerSaveStatus = new Time();

    public ProbeHandler(Socket socket, Manager manager)
    {
        this.manager = manager;
        this.socket =socket;
        var name = socket.getInetAddress();
        ip = name.getHostAddress();
        // Kept for log lines and the thread name; the ip field is later replaced by the address
        // the agent reports in its hello.
        address= name.getHostName()+" "+socket.getRemoteSocketAddress().toString();
        from = name.getHostName()+" "+name.getHostAddress();
        this.setName("BeldeLia-ProbeHandler - "+address);
        // The thread starts here, so every field the thread reads must already be assigned above
        // this call.
        start();
    }

    private boolean setSoTimeout(int ms)
    {
        try {
            socket.setSoTimeout(ms);
            return true;
        }catch (Exception e)
        {
            error(Utils.exception(e));
        }
        return false;
    }

    private boolean createStreams()
    {
        try {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // This timeout is replaced by the 60 s set in run() right after, and nothing shown
            // resets it afterwards.
            setSoTimeout(Timeouts.probeRequestTimeout);
            return true;
        }catch(Exception e)
        {
            error(Utils.exception(e));
        }
        return false;
    }

    public void run() {
        if(!createStreams()) {
            close("Streams cannot be created");
            return;
        }
        // Blocking reads, the first frame included, fail after 60 s without data rather than
        // hanging the thread forever.
        setSoTimeout(60000);
        // readFirst returns true only when a hello was accepted; a "check" probe or any invalid
        // first frame ends the thread here.
        exited = !readFirst();
        if(exited) {
            close("Cannot connect");
            return;
        }

        Time tLastActivity = new Time();
        var i = 0;
        while(!exited)
        {
            try {
                Thread.yield();

                // send() raises writeTry without closing, so repeated handshake or reply write
                // failures end the connection here. Closing sets exited, and the loop stops after
                // the current pass.
                if(writeTry >= 5)
                    close("Write error");

                sleepMS(100);
                // Status logging and the activity save run when their timers report 60 s elapsed,
                // so database writes stay rare compared with the 100 ms polling pace.
                if(timerSaveStatus.elapsed(60000))
                    logStatus();
                if(tLastActivity.elapsed(60000))
                    saveLastActivity();

                var sendMore = true;
                // At most one request is written per pass, but the inner loop then consumes every
                // complete response already waiting.
                if (!requests.isEmpty())
                    sendNextRequest();
                while(sendMore)
                    sendMore = readResponse();
            }catch(Exception e)
            {
                error("ProbeHandler.Unhandled Exception:"+e.getMessage());
            }
        }
        Utils.sleep(1000);
        error("Probe Closed");
    }

    public int requestCountInQueue()
    {
        return requests.size();
    }

    /**
     * Reports the check as unavailable when there is no connection, so a check is never left
     * started with no request behind it. The dedupe test is repeated before beginCheck so that a
     * duplicate does not mark the check as started.
     */
    public synchronized void addCheckRequest(ProbeRequest request, CheckDefinition definition) {
        if (exited || !connected()) {
            manager.checklist.unavailable(definition, "blocked", "The host agent is not connected.");
            return;
        }
        if (request.cancellable && sending.containsKey(request.key))
            return;
        request.beginCheck(manager.checklist.checkStarted(definition));
        addRequest(request);
    }

    /**
     * Synchronized so that concurrent callers get distinct ids and a consistent pair of map
     * entries; the wire message is "id|command".
     */
    public synchronized void addRequest(ProbeRequest request)
    {
        if(exited)
            return;
        if(!connected())
            return;
        if (request.cancellable && sending.containsKey(request.key))
            return;
        request.host = host;
        sending.put(request.key, true);
        request.id = nextRequestID++;
        request.message = request.id + "|" + request.command;
        requests.put(request.id, request);
    }

    private boolean sendNextRequest()
    {
        ProbeRequest next = null;
        var now = System.currentTimeMillis();
        // Expired requests are removed and failed in the same pass that picks the lowest-id
        // request not yet sent. Earlier requests that are sent but unanswered do not block later
        // ones, so several can be in flight at once.
        for (var request:requests.values())
        {
            if(request.timeout())
            {
                error("Request Timeout:"+getName()+ " >"+request.message + " Sent:"+request.requestSent);
                // Removal comes before completed() so that the key is free again in the sending
                // map while the completion runs.
                removeRequest(request);
                request.completed(JsonUtils.error("Probe Request Timeout:"+request.message));
                var alert = manager.alerts.creator.create(host, (byte) 1, 34, "Probe request timeout", host.name, request.message);
                // A fixed hash per host (code 34) makes repeated timeouts update one alert, and
                // deactivate() below can target it.
                alert.status.setHash("h_" + host.id + "_34");
                manager.alerts.queue(alert);
                timeLastTimeout = now;
                continue;
            }
            if (request.requestSent > 0 || next != null)
                continue;
            next = request;
        }
        if(next == null)
            return false;
        if(!connected()) {
            error(getName()+ " Probe is not connected");
            removeRequest(next);
            next.completed(JsonUtils.error("Connection is closed"));
            return false;
        }
        try{
            out.writeUTF(next.message);
            writeTry = 0;
            next.requestSent = System.currentTimeMillis();
            // For example, with a timeout at 10:00 and a successful write at 10:40, the last
            // timeout is within 3,600,000 ms, so the alert is deactivated; a first write after
            // 11:00 leaves it alone.
            if (timeLastTimeout > now - 3600000 )
                manager.alerts.deactivate("h_" + host.id + "_34");
            return true;
        }catch (Exception e)
        {
            error(e.getMessage()+" "+getName()+" Try:"+writeTry+" "+ next.message);
            ++writeTry;
            // A failed write closes the whole connection, which fails the other pending requests,
            // and this request gets the close reason as its error text.
            String errorText = close("Read/write error on getData");
            removeRequest(next);
            next.completed(JsonUtils.error(errorText));
            return false;
        }
    }

    private void removeRequest(ProbeRequest request)
    {
        requests.remove(request.id);
        sending.remove(request.key);
    }

    private boolean readResponse()
    {
        if(!connected())
            return false;
        try {
            // A response header is an 8-byte request id plus a 1-byte compression flag. Waiting
            // until 9 bytes are buffered keeps the loop from blocking when idle, though the body
            // reads that follow may still block up to the socket timeout.
            if (in.available() < 9)
                return false;
            var requestID =in.readLong();
            var compress = in.readByte();
            String json = "";
            // A flag of 0 means the body is a readUTF string, which carries its own 2-byte length.
            // Any other flag means a 4-byte length followed by raw UTF-8 bytes.
            if(compress == 0) {
                json = in.readUTF();
            }else {
                // length-prefixed UTF-8 payload
                var length =in.readInt();
                // An oversized body, for example 3 MB against the 2 MiB limit, is skipped so the
                // next frame header lines up, and the request gets an error JSON instead.
                if(length < 0 || length > MAX_BUFFER){
                    json = JsonUtils.error("Message is too big");
                    in.skipNBytes(length);
                }else {
                    var remain = length;
                    var PIC = new ByteArrayOutputStream(BUFFER_SIZE);
                    // Reads in chunks of at most 16 KiB until length bytes are collected; for
                    // 40,000 bytes that is typically 16,384 + 16,384 + 7,232. End of stream
                    // mid-body raises EOFException, which closes the connection.
                    while (remain > 0) {
                        var counter = in.read(buffer, 0, Math.min(BUFFER_SIZE, remain));
                        if (counter < 0)
                            throw new EOFException();
                        remain -= counter;
                        PIC.write(buffer, 0, counter);
                    }
                    json = PIC.toString(StandardCharsets.UTF_8);
                }
            }
            // Activity is stamped for any well-formed frame, even one whose id is unknown.
            lastActivity = host.lastProbeActivity = System.currentTimeMillis();
            ProbeRequest ar = requests.get(requestID);
            // Returning false on an unknown id stops the inner read loop for this pass; remaining
            // buffered frames are read on the next pass.
            if (ar == null)
            {
                error("ProbeHandler[" + hostName() + "] RequestID does not exist:"+requestID+ " Response:"+json);
                return false;
            }
            removeRequest(ar);
            ar.completed(json);
            return true;
        }
        catch (Exception e)
        {
            error(Utils.exception(e));
            close("ReadError - "+Utils.exception(e));
            return false;
        }
    }

    private boolean readFirst()
    {
        String message = "";
        try {
            // The first frame uses the same header as responses, but its id and flag are
            // discarded, and the body is always read as a readUTF string.
            in.readLong();
            in.readByte();
            message = in.readUTF();
            JsonNode json = Jackson.create(message);
            if(json == null)
                return false;
            String CMD = Jackson.read(json,"CMD");
            if(CMD.equals("hello"))
            {
                log("Hello:"+message);
                return hello(json);
            }
            if(CMD.equals("check"))
            {
                // A "check" connection only gets an "ok" reply; returning false makes run() close
                // it.
                check(json);
                return false;
            }
            return false;
        }catch (Exception e)
        {
            if(message != null && message.length() > 50)
                message = message.substring(0,50);
            error("Invalid probe connection:"+message + " >"+ e.getMessage());
            return false;
        }
    }

    private boolean hello(JsonNode json)
    {
        String hostname = Jackson.read(json,"hostname");
        if(hostname.isEmpty() || hostname.equalsIgnoreCase("null"))
            return rejected("Cannot read hostname from :"+from);
        // Rejects a hello whose requesttime is further from server time than probeHelloTimeSkew.
        // This also limits how long a captured token can be replayed.
        if(Math.abs(System.currentTimeMillis() - Jackson.readLong(json,"requesttime")) > Timeouts.probeHelloTimeSkew)
            return rejected("Probe request time is out of range");

        ip = Jackson.read(json,"ip");
        version = Jackson.read(json,"version");
        // An unknown hostname is created and validated in addHost; a known one has its token
        // checked here. Either way, the handler then binds to the host and replies "accepted"
        // before queueing the settings requests.
        Host newHost = manager.hosts.getByName(hostname);
        if(newHost == null) {
            CallResult result = addHost(json, hostname, from);
            if(result.error)
                return rejected(result.message);
            newHost = (Host)result.value;
            manager.hosts.add(newHost);
        } else if (!validToken(json, hostname)) {
            return rejected("Incorrect probe token");
        }
        log("new Probe ["+newHost.id+"] is connected:" + address);
        id = newHost.id;
        this.host = newHost;
        this.host.setProbe(this);
        this.host.lastActivity = System.currentTimeMillis();
        this.lastActivity = this.host.lastProbeActivity = System.currentTimeMillis();
        this.connectionTime = System.currentTimeMillis();
        // An empty reason tells the host the probe is up; close() passes its reason through the
        // same call once a handshake has completed.
        this.host.checkProbe("");
        accepted();
        sendSettings();
        return true;
    }

    private boolean validToken(JsonNode json, String hostName) {
        long time = Jackson.readLong(json, "requesttime");
        // The token must equal the encryption of "hostname_ip_os_username_time" salted with the
        // bytes of requesttime plus a fixed offset, so any changed field or timestamp gives a
        // mismatch.
        String source = hostName + "_" + Jackson.read(json, "ip") + "_" + Jackson.read(json, "os") + "_" + Jackson.read(json, "username") + "_" + time;
        byte[] bSalt = Utils.longtoBytes(time + 1381579);
        return new Crypto().encrpyt(bSalt, source).equals(Jackson.read(json, "token"));
    }

    private CallResult addHost(JsonNode json, String hostName, String from) {
        // A live unit matching either the name pattern or the ip blocks creation, so a renamed
        // agent on a known ip is rejected.
        if (manager.database.doesExist("select id from units where (name like ? or ip=?) and removed=0", hostName, ip))
            return CallResult.error("Host is already defined:" + hostName);
        var hello = new Hello();
        hello.hostName = hostName;
        hello.ip = Jackson.read(json, "ip");
        hello.os = Jackson.read(json, "os");
        hello.userName = Jackson.read(json, "username");
        hello.token = Jackson.read(json, "token");
        hello.time = Jackson.readLong(json, "requesttime");
        hello.vm = Jackson.read(json, "vm");
        String source = hello.hostName + "_" + hello.ip + "_" + hello.os + "_" + hello.userName + "_" + hello.time;
        byte[] bSalt = Utils.longtoBytes(hello.time + 1381579);
        if (!new Crypto().encrpyt(bSalt, source).equals(hello.token))
            return CallResult.error("Incorrect probe token");

        long now = System.currentTimeMillis();
        // The insert time is reused as created, last activity and maintenance start, so the new
        // host begins in maintenance mode. The same value identifies the inserted row in the
        // lookup below.
        var result = manager.database.executeBlocked("insert into units(name,ip,created,lastactivity,maintenancemode) values(?,?,?,?,?)",
                hostName, ip, now, now, now);
        if (result.error)
            return CallResult.error("Cannot add new host to database:" + from);
        var newHostID = manager.database.selectID("select id from units where name=? and ip=? and created=? and removed=0", hostName, ip, now);
        if (newHostID < 1)
            return CallResult.error("Error while adding new host:" + from);

        var newHost = new Host(manager, (int) newHostID, ip);
        newHost.name = hostName;
        newHost.maintenance = now;
        newHost.os.all = hello.os;
        // A non-blank "vm" field in the hello marks the machine virtual, a blank one physical, but
        // only while the type is still unknown.
        if (newHost.machine == HostType.UNKNOWN) {
            newHost.setMachineType(hello.vm.isBlank() ? HostType.PHYSICAL : HostType.VIRTUAL);
        }
        return CallResult.success(newHost);
    }

    private boolean check(JsonNode json)
    {
        send("ok");
        return false;
    }

    public synchronized String getVersion()
    {
        return version;
    }

    private void accepted()
    {
        var json = new SRJson();
        json.add("id",host.id);
        send("accepted|"+json.toString());
    }

    private boolean rejected(String message)
    {
        error("Probe connection is rejected:"+message + " From:"+from + " address:"+address+ " ip:"+ip);
        // Alert code 18 is raised against the server's own host only when its alert settings give
        // a level above 0; the rejection reply is sent either way.
        var type = AlertSettings.get(manager.appHost(), 18).getType(0);
        if (type > 0)
            createAlert(18, "Probe connection is rejected", message, message, type);
        send("rejected|"+message);
        return false;
    }

    private void sendSettings()
    {
        var settingsJSON = Settings.getJSON(id);
        // Three settings requests are queued behind the handshake. Their listeners only log
        // failures, which does not close the connection.
        addRequest(new ProbeRequest("settings|"+settingsJSON,
                "probehandler",new ProbeRequestListener(){
            public boolean completed(ProbeRequest ProbeRequest)
            {
                if(ProbeRequest.error || ProbeRequest.json == null)
                    return error(ProbeRequest.errorText);
                return true;
            }
        }));

        var parametersJSON = Settings.params();
        addRequest(new ProbeRequest("settings|"+parametersJSON,
                "parameters",new ProbeRequestListener(){
            public boolean completed(ProbeRequest ProbeRequest)
            {
                if(ProbeRequest.error || ProbeRequest.json == null)
                    return error(ProbeRequest.errorText);
                return true;
            }
        }));


        var itemSettingsJSON = manager.itemSettings.getJSON(id);
        addRequest(new ProbeRequest("itemsettings|"+itemSettingsJSON.toString(),
                "itemsettings",new ProbeRequestListener(){
            public boolean completed(ProbeRequest ProbeRequest)
            {
                if(ProbeRequest.error || ProbeRequest.json == null)
                    return error(ProbeRequest.errorText);
                return true;
            }
        }));
    }

    private boolean send(String s)
    {
        if(!connected())
            return false;
        // Prefixing id 0 marks an unsolicited message that the agent does not pair with a queued
        // request.
        s = "0|"+s;
        try{
            out.writeUTF(s);
            writeTry = 0;
            return true;
        }catch (Exception e)
        {
            error(e.getMessage()+" "+getName()+" Try:"+writeTry+" "+ s);
            ++writeTry;
        }
        return false;
    }

    /**
     * Writes the raw string without an id and reads a 4-byte-length reply straight from the
     * stream, blocking up to the socket timeout rather than going through the request queue.
     */
    public synchronized CallResult wsCall(String s)
    {
        if(!connected())
            return CallResult.error("Connection is closed");
        try {
            out.writeUTF(s);
        }catch (Exception e)
        {
            return CallResult.error(e.getMessage());
        }
        try
        {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return CallResult.success(new String(data, StandardCharsets.UTF_8));
        }catch (Exception e)
        {
            return CallResult.error(e.getMessage());
        }
    }


    public void readPings()
    {
        addRequest(new ProbeRequest("pings","probehandler", new ProbeRequestListener() {
            public boolean completed(ProbeRequest ProbeRequest){
                if(ProbeRequest.error || ProbeRequest.json == null)
                    return false;
                var pingsIterator = ProbeRequest.json.get("pings");
                if (pingsIterator == null ||!pingsIterator.isArray()) {
                    Debugger.print(ProbeRequest.response);
                    return error("Cannot read pings from probe:"+hostName());
                }
                // Each entry's "id" selects or creates the host's ping record, and "p" overwrites
                // its value; pings not in the reply keep their old values.
                for (var ping : pingsIterator){
                    int id = ping.get("id").asInt();
                    SRPing srPing = host.getPing(id);
                    if(srPing == null)
                    {
                        srPing = new SRPing();
                        srPing.id = id;
                        host.setPing(srPing);
                    }
                    srPing.ping = ping.get("p").asInt();
                }
                return true;
            }}));
    }

    private void saveLastActivity()
    {
        if(host == null)
            return;
        try{
            // Queued rather than executed, so the caller is not blocked; any failure while
            // queueing is ignored.
            manager.database.queue(new SRQuery("update units set lastactivity=?, lastprobeactivity=? where id=?",
                    host.lastActivity, host.lastProbeActivity, id));
        }catch (Exception e)
        {
        }
    }

    public synchronized String hostName()
    {
        if(host == null)
            return "";
        return host.name;
    }

    public synchronized boolean connected()
    {
        if(socket == null)
            return false;
        try
        {
            return !socket.isClosed();
        }catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Synchronized with addRequest so that nothing is queued between clearing the maps and
     * detaching from the host. It returns the reason so callers can reuse it as error text.
     */
    public synchronized String close(String reason)
    {
        exited = true;
        error("Closing Probe Connection:"+address +" "+reason);

        SRCloser.close(in);
        SRCloser.close(out);
        SRCloser.close(socket);
        try{
            // connected() tests socket for null, so clearing it makes every later send, read and
            // addRequest return early.
            socket = null;
            buffer = null;
            // Pending requests get checkFailure rather than completed(), and clearing sending
            // frees every key for a future connection.
            for (var request:requests.values())
                request.checkFailure("The host agent connection closed: " + reason);
            requests.clear();
            sending.clear();
            if(host != null)
                host.removeProbe(this);
            saveLastActivity();
        }catch (Exception e)
        {
            error(Utils.exception(e));
        }
        // connectionTime is set only after an accepted hello, so rejected or failed handshakes
        // never report a probe failure to the host.
        if(connectionTime > 0 && host != null)
        {
            host.checkProbe(reason);
        }
        return reason;
    }

    private String createAlert(int code, String message, String details, String exception, byte level)
    {
        // A rejected probe has no host yet: its alert is the server's own (AppHost).
        var alert = manager.alerts.creator.create(host == null ? manager.appHost() : host, level, code, message, details, exception);
        alert.exceptionMessage = exception;
        alert.stackTrace = exception;
        manager.alerts.queue(alert);
        return exception;
    }

    public boolean closed(){
        return exited;
    }

    public boolean active(){
        if (exited)
            return false;
        return true;
    }

    private void sleepMS(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
            error(Utils.exception(e));
        }
    }

    /**
     * Returns false so that callers and listeners can end with "return error(...)".
     */
    private boolean error(String message)
    {
        SRFileLogger.logDaily("ProbeHandler", "ERROR in "+address+" - "+hostName()+" - "+message);
        Debugger.error(message+address+" - "+hostName());
        return false;
    }

    private boolean log(String message)
    {
        SRFileLogger.logDaily("ProbeHandler", "INFO "+address+" - "+hostName()+" - "+message);
        Debugger.print(message+address+" - "+hostName());
        return false;
    }

    private void logStatus(){
        SRFileLogger.logDaily("ProbeHandler", "STATUS - "+address+" - "+hostName()+" - Requests :"+requestCountInQueue());
    }
}
