/*
 * Accepts TCP connections from probes on one port and keeps at most one ProbeHandler per remote
 * host address. The constructor binds the server socket and starts the thread only if binding
 * succeeded. The run loop then prunes inactive handlers before each accept. If a connection
 * arrives from an address that already has a handler, both the old handler and the new socket are
 * closed, so the probe's next attempt starts clean. dispose sets the exit flag and closes the
 * socket, which makes a blocked accept throw and lets the loop end.
 */
package com.beldelia.server.host;

import com.beldelia.common.SRVersion;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeListener extends Thread implements Disposable {
	int port = 0;
	
	private ServerSocket serverSocket;
	private Manager manager;
	private boolean exited = false; 
	/**
	 * Keyed by the textual IP address, so two probes behind the same address compete for one slot.
	 */
	private ConcurrentHashMap<String,ProbeHandler> handlers = new ConcurrentHashMap<String,ProbeHandler>();
	
	public ProbeListener(Manager manager,int port) {
		this.port = port;
		this.manager = manager;
		
		super.setName("BeldeLia-ProbeListener - " + port);
		// If the port cannot be bound, the thread is never started and this listener accepts
		// nothing.
		if(createSocket())
			start();
	}
	
	private boolean createSocket() {
		try {
			serverSocket = new ServerSocket(port);	
			Debugger.print("ProbeListener is running on port : " + port + " V:" + SRVersion.version);

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void run() {
		
		Utils.sleep(2000);
		
		while(!exited) {
			try {
				clearClosedHandlers();
					
				// Pruning runs only just before a blocking accept, so a handler that goes inactive
				// stays in the map until the next connection arrives.
				Thread.sleep(500);
				Thread.yield();
				
				Socket accepted = serverSocket.accept();
				String key = accepted.getInetAddress().getHostAddress();

				// Only one handler per remote address; a second connection drops both
				ProbeHandler current = handlers.get(key);
				if(current != null) {
					current.close("Probe is trying to connect while there is handler");
					handlers.remove(key);
					SRCloser.close(accepted);
					
					Debugger.error("Probe is trying to connect while there is handler:" + accepted.getRemoteSocketAddress().toString() + " Current Handler:" + current.address + " HN:" + current.hostName() + " LA:" + Utils.date(current.lastActivity) + " LAD:" + (System.currentTimeMillis() - current.lastActivity));
					
					continue;
				}
				
				ProbeHandler handler = new ProbeHandler(accepted,manager);
				handlers.put(key,handler);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	private void clearClosedHandlers() {
		Iterator<Map.Entry<String,ProbeHandler>> it = handlers.entrySet().iterator();
		while(it.hasNext()) {
			ProbeHandler current = it.next().getValue();
			if(!current.active()) {
				current.close("ProbeListener - CLEAR CLOSED");
				// Removing through the iterator is allowed on a ConcurrentHashMap while it is
				// being iterated.
				it.remove();
			}
		}
	}
	
	/**
	 * The count can include handlers that are no longer active but have not been pruned yet.
	 */
	public int handlerCount() {
		return this.handlers.size();
	}
	
	public synchronized void dispose() {
		exited = true;
		
		try {
			
			if(this.serverSocket != null) {
				this.serverSocket.close();
			}
		} catch(Exception err) {
			Debugger.debug(err + " ProbeListener.dispose");
		}
	}
}
