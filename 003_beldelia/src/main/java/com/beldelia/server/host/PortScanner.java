/*
 * Background thread that periodically tries a TCP connection to every port registered on every
 * host and records whether each one is open. Each scan takes hosts through Hosts.all() and submits
 * one task per port to a fresh 20-thread pool. A successful connect stores the latency, clears the
 * failure start time and records a positive availability entry; a failure goes to createAlert.
 * createAlert measures how long the port has been down since its first failure and either records
 * a negative availability entry or queues an alert. dispose only sets a flag that run checks
 * between scans.
 */
package com.beldelia.server.host;

import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRThreadFactory;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.network.SRPort;
import com.beldelia.server.statics.Timeouts;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PortScanner extends Thread
{
    private Hosts hosts;
    private SRThreadFactory tf;
    /**
     * Volatile so a dispose call from another thread is seen by the run loop; it is only read
     * after each sleep and scan.
     */
    private volatile boolean exited = false;
    private ExecutorService es;

    public PortScanner(Hosts hs)
    {
        super("BeldeLia-PortScanner");
        hosts = hs;
        tf = new SRThreadFactory("BeldeLia-PortScannerPool");
    }

 
    public synchronized void dispose() { exited = true; } 
    
    
    public void run()
    {
        Utils.sleep(2000);
        scan();
        // The flag is checked after each scan, so a dispose during the sleep still allows one more
        // scan to run.
        while ( !exited )
        {
            Utils.sleep( Periods.HOST_PORT_SCAN.time );
            scan();
        }
    }

    private void scan()
    {
        // Skips this scan if the previous pool was shut down but still has port checks running.
        if(es != null )
            if ( es.isShutdown() && !es.isTerminated() ) return;

        int checkTimeout = Timeouts.HOST_PORT_CHECK;

        final List<Future<Boolean>> list = new ArrayList<Future<Boolean>>();
        es = Executors.newFixedThreadPool(20, tf);

        for ( Map.Entry<Integer, Host> entry : hosts.all().entrySet() )
        {
            
            Host h = entry.getValue();
            
            for ( Map.Entry<?, SRPort> pentry : h.ports().entrySet() )
            {
                SRPort port = pentry.getValue();
                list.add( portIsOpen(es, h, port, checkTimeout ) );
            }
        }

        try
        {
            // The pool is not shut down yet, so this waits the full second; shutdown then lets the
            // submitted checks finish without waiting for them.
            es.awaitTermination(1*1000, TimeUnit.MILLISECONDS);
            es.shutdown();
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    // connects to the port and records the result; lastScan is updated either way
    private Future<Boolean> portIsOpen(ExecutorService es, final Host h, final SRPort p, final long checkTimeout)
    {
        return es.submit(new Callable<Boolean>() {
            public Boolean call() throws Exception 
            {  
                Thread.currentThread().setName("BeldeLia-PortScannerPool - "+h.name +" "+p.name);
                try
                {
                    Socket socket = new Socket();
                    long p0 = System.currentTimeMillis();
                    // Connects by host name, not ip; the timeout is cast to int milliseconds as
                    // Socket.connect requires.
                    socket.connect( new InetSocketAddress( h.name, p.number) , (int)checkTimeout );
                    socket.close();
                    
                    p.open = true;
                    p.lastScan = System.currentTimeMillis();
                    p.ping = ( p.lastScan - p0 );
                    // A 0 clears the failure start, so the next failure starts a new downtime
                    // period.
                    p.timeError = 0;

                    hosts.manager().availability.add( p.lastScan, (byte) 7, p.id, true, 0L);

                    return true;
                }
                catch(Exception e) 
                { 
                    // lastScan is set before createAlert because that method records it in the
                    // availability entry.
                    p.lastScan = System.currentTimeMillis();
                    p.open = false;
                    createAlert(h, p);
                }

                return false;
            }

        });
    }

    private void createAlert( Host host, SRPort port)
    {
        long now = System.currentTimeMillis();
        // The first failure stamps the start of downtime; later failures keep that start until a
        // successful connect clears it.
        if ( port.timeError < 1 ) port.timeError = now;

        AlertSetting setting = AlertSettings.get(host, 17);
        // Severity comes from the downtime in milliseconds, e.g. a first failure at T and another
        // at T+300,000 passes 300000 to getType for alert setting 17.
        byte alertType = setting.getType( now - port.timeError);

        // Below the alert threshold only a negative availability entry is recorded; once an alert
        // is raised, the alert carries the port's availability type and id instead.
        if ( alertType < 1 ) 
        {
            hosts.manager().availability.add( port.lastScan, (byte) 7, port.id, false, 0L);
            return;
        }
        // Label is the port number, plus the name in parentheses when one is set, e.g. "8080
        // (web)".
        String item = ""+port.number +(port.name.isEmpty()? "" : " ("+port.name+")");
        SRAlert alert = host.createAlert(alertType, 17, "Port is not reachable", item, "", "");
        alert.availabilityType = 7;
        alert.itemID = (int)port.id;
        alert.port = port.number;
        hosts.manager().alerts.queue(alert);
    }

   
}
