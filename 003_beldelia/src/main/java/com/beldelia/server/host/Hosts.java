/*
 * Keeps the server's in-memory registry of monitored hosts, keyed by id, loaded from the units
 * table, with their ports loaded from sr_ports, and runs a background thread that checks
 * reachability and maintenance. init must be called once: it fills the map, attaches the ports,
 * then starts the PortScanner thread and this thread. run calls scan after a 2-second delay and
 * then from a 2-second loop once HOST_PING has elapsed; scan gives each host one task in a fresh
 * 20-thread pool, an ICMP check for ordinary hosts or a URL call for URL hosts. Each task updates
 * the Host's ping fields, records a CheckRun and calls checkAlert. PortScanner reads the same map
 * through all(), so both threads work on it at once.
 */
package com.beldelia.server.host;

import com.beldelia.common.data.Periods;
import com.beldelia.common.database.DBSelect;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRThreadFactory;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Crypto;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.environment.EnvironmentCode;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.SRPort;
import com.beldelia.server.sap.SRError;
import com.beldelia.server.statics.Timeouts;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/*
    Hosts/Probes communication

*/

public class Hosts extends Thread implements Disposable
{
    /**
     * Live host registry keyed by Host.id; a ConcurrentHashMap so the scan pools, PortScanner and
     * callers can iterate while hosts are added or removed.
     */
    private ConcurrentHashMap<Integer,Host> hosts;
    /**
     * Pool of the most recent scan; scan replaces it each call and checks the previous one to
     * avoid overlapping runs.
     */
    private ExecutorService es;
    private Manager manager;
    private PortScanner ports;

    public Hosts(Manager mgr)
    {
        super("BeldeLia-Hosts");
        manager = mgr;
        hosts = new ConcurrentHashMap<Integer,Host>();
        // The scanner gets this instance so it can reach the host map and the manager; it is only
        // started in init.
        ports = new PortScanner(this);
    }

    /**
     * Hosts must be read before ports, because readPortsFromDB attaches each port to an already
     * loaded host and skips rows whose host is not found.
     */
    public void init() {
        readHostsFromDB();
        readPortsFromDB();
        ports.start();
        start();
    }

    public void add(Host h)
    {
        // The host is initialized before it is put in the map, so other threads never find it in
        // the registry before init has run.
        h.init();
        hosts.put(h.id, h);
    }

    public void remove(int id)
    {
        Host h = hosts.get(id);
        if ( h == null ) return;

        // The host leaves the map before it is disposed, so scans started afterwards no longer
        // pick it up; then any alerts still active for it are deactivated.
        hosts.remove(id);
        h.dispose();
        manager.alerts.deactivateByHost(id);
    }

    // returns true if id is a host id (-99 is always accepted)
    public boolean exist(int id)
    {
        if(id==-99) return true;
        return hosts.containsKey(id);
    }

    public void dispose() { ports.dispose(); }

    public ProbeHandler getProbe(int hostID)
    {
        Host h = hosts.get(hostID);
        if ( h == null ) return null;
        return h.getProbe();
    }


    /**
     * Returns null in three cases: unknown id, host without a probe, or a probe that is not
     * currently connected.
     */
    public ProbeHandler getProbeIfConnected(int hostID)
    {
        Host h = hosts.get(hostID);
        if ( h == null ) return null;
        ProbeHandler p = h.getProbe();
        if (p == null) return null;
        if ( !p.connected() ) return null;
        return p;
    }

    /**
     * Counts hosts whose probe exists and is connected; if iteration throws, the error is logged
     * and the count reached so far is returned.
     */
    public int activeConnections()
    {
        int n=0;
        try
        {
            for ( Map.Entry<Integer, Host> entry : hosts.entrySet() )
            {
                ProbeHandler p = entry.getValue().getProbe();
                if ( p == null ) continue;
                if ( !p.connected() ) continue;
                n++;
            }
        }
        catch(Exception e) { Debugger.error(e.getMessage() ); }
        return n;
    }

    public Host get(int id) { return hosts.get(id); }

    /**
     * Case-insensitive linear search; if several hosts share a name, the first one met in map
     * order wins, and that order is not defined.
     */
    public Host getByName(String name)
    {
        for ( Map.Entry<Integer, Host> entry : hosts.entrySet() )
        {
            Host h = entry.getValue();
            if ( h.name.equalsIgnoreCase(name) )
            {
                return h;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the ip field, found by a linear search over all hosts.
     */
    public Host getByIp(String ip)
    {
        for ( Map.Entry<Integer, Host> entry : hosts.entrySet() )
        {
            Host h = entry.getValue();
            if ( h.ip.equals(ip) ) return h;
        }
        return null;
    }

    public ArrayList<Host> list(boolean sortById)
    {
        ArrayList<Host> result = new ArrayList<Host>();

        for ( Map.Entry<Integer, Host> entry : hosts.entrySet() )
        {
            result.add ( entry.getValue() );
        }

        // Subtracting ids gives ascending id order, e.g. ids 7 and 3 compare as 4, so 3 comes
        // first.
        if ( sortById ) result.sort( new Comparator<Host>  () { @Override  public int compare(Host h1, Host h2) { return h1.id - h2.id; } } );

        return result;
    }

    public ArrayList<Host> listSortedByName()
    {
        ArrayList<Host> result = new ArrayList<>();

        for ( Map.Entry<Integer, Host> entry : hosts.entrySet() )
        {
            result.add ( entry.getValue() );
        }

        // Case-insensitive alphabetical order, so "db01" and "DB02" end up next to each other.
        result.sort( new Comparator<Host>  () { @Override  public int compare(Host h1, Host h2) { return h1.name.compareToIgnoreCase(h2.name); } } );

        return result;
    } 

    // returns the whole host map
    public ConcurrentHashMap<Integer,Host> all() { return hosts; }
    
    // returns true if the host exists and is reachable
    public boolean isReachable(Integer id)
    {
        Host h = hosts.get(id);
        if ( h == null ) return false;
        return h.reachable();
    }

    public void run()
    {
        // The first scan is delayed 2 seconds and runs before the timers are created, so both
        // periods are measured from the end of that scan.
        Utils.sleep(2000);
        scan();
        Time lastHostCheck= new Time();
        Time lastMaintenanceCheck= new Time();
        while(true)
        {
            Utils.sleep(2000); 
            // Checked every 2 seconds, so a check can start up to about 2 seconds after its period
            // has elapsed.
            if ( lastHostCheck.elapsed( Periods.HOST_PING )  ) scan();
            if ( lastMaintenanceCheck.elapsed( Periods.MAINTENANCE) )  checkMaintenance();
        }   

        
    }

    // scans hosts for reachability. not for probes
    private boolean scan()
    {
        // If the previous pool was shut down but its checks are still running, this scan is
        // skipped and false is returned.
        if ( es != null )
            if ( es.isShutdown() && !es.isTerminated() ) return false;

        int delay = Timeouts.HOST_PING;
        // A new 20-thread pool per scan; tf names the worker threads.
        es = Executors.newFixedThreadPool(20, tf);
        final List<Future<Host>> list = new ArrayList<Future<Host>>();

        for ( Map.Entry<Integer, Host> entry : hosts.entrySet() )
        {
            Host h = entry.getValue();
            if ( h.machine == HostType.URL )
            {
                list.add ( urlCheck(es, h, delay) );
            }
            else if ( h.machine == HostType.SAPROUTER )
            {
                // SAPROUTER hosts get no reachability check from this scan.
                continue; // machine type 6 is not scanned here
            }
            else
            {
                list.add ( reachable(es, h, delay ) ); 
            }
        }

        try
        {
            // The pool is not yet shut down at this point, so this waits the full second; shutdown
            // then refuses new tasks while the submitted checks keep running to completion.
            es.awaitTermination(1*1000, TimeUnit.MILLISECONDS);
            es.shutdown();
            return true;
        }
        catch(Exception e) { e.printStackTrace(); return false; }
    }

    // ICMP reachability check for a host
    public Future<Host> reachable(ExecutorService es, final Host host, final int timeout)
    {
        return es.submit(new Callable<Host>() {
            public Host call() throws Exception 
            {
                // Renames the pooled worker after the host so thread dumps show which host is
                // being checked.
                Thread.currentThread().setName("BeldeLia-HostsPool - "+host.name);
                CheckRun mainRun = host.beginReachabilityCheck();
                try
                {
                    // The timestamp is taken before the name lookup, so the reported latency
                    // includes DNS resolution as well as the ICMP reply.
                    long ping = System.currentTimeMillis();

                    // The lookup uses host.name, not host.ip, so the name must resolve for the
                    // check to succeed.
                    InetAddress i = InetAddress.getByName(host.name);
                    boolean r = i.isReachable ( timeout );
                    mainRun.measure(new CheckMeasurement("host_reachable", "ICMP", r ? 1.0 : 0.0, "", "", true));
                    if ( r )
                    {
                        // pingTry counts consecutive failed checks; a success resets it to 0 and
                        // stamps lastActivity, e.g. a reply after 35 ms stores ping=35.
                        host.pingTry = 0;
                        host.lastActivity = System.currentTimeMillis();
                        host.ping = host.lastActivity - ping;
                        mainRun.measure(new CheckMeasurement("host_latency_ms", "ICMP", host.ping));
                        mainRun.success("Host responded in " + host.ping + " ms.");
                    }
                    else
                    {
                        host.pingTry += 1;
                        host.pingError = new SRError("", "", "");
                        // A ping of -1 marks the last check as failed; the error here has empty
                        // fields because the host simply did not answer.
                        host.ping = -1;
                        mainRun.failure("The host did not respond to the reachability check.");
                    }
                }
                catch(Exception e)
                {
                    // Lookup or network exceptions count as a failed attempt like a timeout, but
                    // the error keeps the exception class and message.
                    host.pingTry += 1;
                    host.pingError = new SRError (e.getClass().getSimpleName(), e.getMessage(), "");
                    host.ping = -1;
                    mainRun.failure("Cannot check host reachability: " + e.getMessage());
                }
                finally
                {
                    // The check run is closed in every case before checkAlert, so the recorded
                    // result is complete when alerts are evaluated.
                    mainRun.close();
                }
                // Called after success, failure and exception, so alert state follows the updated
                // pingTry and ping.
                host.checkAlert();
                return host; 
            }
        } );
    }

    /**
     * Same flow as reachable, but host.name is handed to Utils.checkURL as the address, and the
     * CallResult's error flag decides success.
     */
    public Future<Host> urlCheck(ExecutorService es, final Host h, final int timeout)
    {
        return es.submit(new Callable<Host>() 
        {
            public Host call() throws Exception 
            {
                Thread.currentThread().setName("BeldeLia-HostsPool - "+h.name);
                CheckRun mainRun = h.beginReachabilityCheck();
                try
                {
                    long ping = System.currentTimeMillis();
                    CallResult cr = Utils.checkURL( h.name, timeout );
                    mainRun.measure(new CheckMeasurement("host_reachable", "URL", cr.error ? 0.0 : 1.0, "", "", true));


                    if ( !cr.error )
                    {
                        h.pingTry = 0;
                        h.lastActivity = System.currentTimeMillis();
                        h.ping = h.lastActivity - ping;
                        mainRun.measure(new CheckMeasurement("host_latency_ms", "URL", h.ping));
                        mainRun.success("URL responded successfully in " + h.ping + " ms.");
                    }
                    else
                    {
                        h.pingTry += 1;
                        // The CallResult message is kept in pingError and in the failure text, so
                        // the cause of a failed URL shows in both places.
                        h.pingError = new SRError("URL check failed", cr.message, "");
                        h.ping = -1;
                        mainRun.failure("URL availability check failed: " + cr.message);
                    }
                }
                catch(Exception e)
                { 
                    h.pingTry += 1; 
                    h.pingError = new SRError(e.getClass().getSimpleName(), e.getMessage(), ""); 
                    h.ping = -1; 
                    mainRun.failure("Cannot check URL availability: " + e.getMessage());
                }
                finally
                {
                    mainRun.close();
                }
                h.checkAlert();
                return h; 
            }
        });
    }

    /**
     * Raises an alert for production hosts that have stayed in maintenance mode, based on how many
     * minutes ago maintenance started.
     */
    private void checkMaintenance()
    {
        long now = System.currentTimeMillis();
        SRFileLogger.logDaily("maintenance", "Check Started");
        for ( Map.Entry<Integer,Host> entry : hosts.entrySet() )
        {
            Host h = entry.getValue();
            if ( !"PRD".equals( h.environment ) ) continue; // maintenance alerts only apply to production hosts
            // A value below 1 means maintenance is off; otherwise it holds the start time in epoch
            // milliseconds.
            if ( h.maintenance < 1 ) continue;

            // Whole minutes since the start, rounded down, e.g. a start 5,430,000 ms ago gives 90.
            long minutes = ( now - h.maintenance ) / ( 60 * 1000 );

            // The alert type comes from alert setting 200 for this host; getType maps the minutes
            // to a severity, and 0 means no alert yet.
            AlertSetting setting = AlertSettings.get(h, 200);
            byte alertType = setting.getType(minutes);
            if ( alertType > 0 )
            {

                SRAlert alert = manager.alerts.creator.create(h, alertType, setting.code, setting.name, "", minutes + " minutes");
                // The alert is activated with a key built from the host id, so repeated checks
                // refer to the same maintenance alert for that host.
                alert.activate( "hostmaintenance_" + h.id );
                manager.alerts.queue(alert);

                SRFileLogger.logDaily("maintenance", "Alert queued - " + h.name );
                
            }
            

            // Logged for every production host in maintenance, whether or not an alert was queued.
            SRFileLogger.logDaily("maintenance", "M:" + h.maintenance + " D:" + minutes);
            
        }
    }

    private boolean readHostsFromDB()
    {
        return readHostsFromDB(new SRQuery(SELECT_HOSTS));
    }

    /**
     * Only hosts not flagged as removed are loaded; load adds an id filter to this same query.
     */
    private static final String SELECT_HOSTS = "select id,ip,name,lastactivity,lastprobeactivity,alias,machine,hostenvironment,u.osuser,u.ospassword,u.osuserupdated,maintenancemode,sendmail,sendsms,sendcall,smshours,callhours from units u where removed=0";

    /**
     * Loads one host row again (a restored or inserted host), as at start; its ports are not
     * loaded.
     */
    public void load(int id)
    {
        // The id is bound as a query parameter; the host is built and added the same way as during
        // the full load.
        readHostsFromDB(new SRQuery(SELECT_HOSTS + " and id=?", id));
    }

    private boolean readHostsFromDB(SRQuery query)
    {

        manager.database.select( query , new DBSelect()
        {
            public boolean completed(QueryResult result)
            {
                // On a query error the message is logged and the value from Debugger.error is
                // returned.
                if(result.error) return Debugger.error(result.errorMessage);

                long now = System.currentTimeMillis();

                try {
                    // for all the hosts/units
                    while(result.rst.next()) {

                        int id = result.rst.getInt("id");
                        String ip = result.rst.getString("ip");

                        Host host = new Host(manager, id, ip);
                        host.alias = result.rst.getString("alias");
                        host.name = result.rst.getString("name");
                        host.vcenterUser = result.getString("osuser");
                        // The key bytes come from the row's osuserupdated value plus a fixed
                        // offset, so decryption depends on that stored value too.
                        host.vcenterPassword = new Crypto().decrypt(Utils.longtoBytes(result.getLong("osuserupdated") + 147654), result.getString("ospassword"));
                      
    
                        host.lastActivity = result.rst.getLong("lastactivity");
                        host.lastProbeActivity = result.rst.getLong("lastprobeactivity");
    
                        host.machine = result.rst.getByte("machine");
                        host.maintenance = result.getLong("maintenancemode");
                        host.environment = EnvironmentCode.normalize( result.getString("hostenvironment") );
    
                        // A stored value of 1 means maintenance is on but has no start time; it is
                        // replaced by the current time in memory and in the table so minutes can
                        // be counted from now.
                        if ( host.maintenance == 1 ) {
                            host.maintenance = now;
                            manager.database.queue(new SRQuery("update units set maintenancemode=? where id=?", now, host.id) );
                        }
    
                        host.sendMail = result.getBoolean("sendmail");
                        host.sendSMS = result.getBoolean("sendsms");
                        host.sendCall = result.getBoolean("sendcall");
                        host.smsHours = result.rst.getString("smshours");
                        host.callHours = result.rst.getString("callhours");
                        // add initializes the host and puts it in the map under its id, replacing
                        // any entry with the same id.
                        Hosts.this.add(host);


                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A SQL error stops reading at that row; hosts already added stay in the map.
                    return false;
                }

                return true; 
            }

        } );

      
        return true;
    }

    /**
     * Attaches each non-removed port row to its host's port collection.
     */
    private boolean readPortsFromDB()
    {
        String query = "select id,hostid,port,name from sr_ports where removed=0";

        GenericTable data = manager.database.getData(query);
		// On a read error nothing is attached and the value from Debugger.error is returned.
		if ( data.error ) return Debugger.error(data.errorMessage);

        int HID = 0;
        String name = "";
        int number = 0;
        
        while ( data.next() )
        {
            HID = data.getInt("hostid");
            Host host = get(HID);
            // Ports whose host is not loaded, such as a removed host, are skipped.
            if ( host == null ) continue;

            name = data.getString("name");
            number = data.getInt("port");

            SRPort port = new SRPort(number, name);
            port.id = data.getLong("id");
            host.addPort( port );
        }
        return true;
    }

    public Manager manager() { return manager; }

    /**
     * Initialized with the instance, before the constructor body runs, so it is ready when scan
     * creates its first pool.
     */
    SRThreadFactory tf = new SRThreadFactory("BeldeLia-HostPool");

}
