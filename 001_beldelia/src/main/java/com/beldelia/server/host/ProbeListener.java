/*
 * Accepts probe connections on one TCP port and keeps at most one ProbeHandler per remote IP. The
 * constructor binds the server socket and starts the accept thread only if binding succeeds. A new
 * connection is dropped while the existing handler for its IP is still active; an inactive handler
 * is closed with "Reconnect" and replaced.
 */
package com.beldelia.server.host;

import com.beldelia.common.SRVersion;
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

public class ProbeListener extends Thread 
{
	int port=0;
	
	private ServerSocket serverSocket;
	
	private Manager manager;
	private boolean exited=false;
	/**
	 * Keyed by remote IP only, so connections from one address share a single entry regardless of
	 * port.
	 */
	private ConcurrentHashMap<String,ProbeHandler> handlers=new ConcurrentHashMap<String,ProbeHandler>();
	
	
	
	public  ProbeListener(Manager manager, int prt) 
	{
		port=prt;
		this.manager=manager;
		super.setName("BeldeLia-ProbeListener - "+port);
		if (createSocket()) start();
	}

	
	private boolean createSocket() 
	{
  			  
	        try 
	        {
	          
	            serverSocket = new ServerSocket(port);
	            
	            Debugger.print("ProbeListener is running on port : " + port+" V:"+SRVersion.version);
	        }catch (IOException e) 
	        {
	            e.printStackTrace();
	            return false;
	        }
	        return true;
	}
	
	public void run()
	{
		Utils.sleep(2000);
		while(!exited)
		{
			try 
			{
				
				Thread.sleep(500);
				Thread.yield();
				// Runs before each blocking accept, so closed handlers stay in the map until the
				// next connection arrives.
				clearClosedHandlers();
				Socket client = serverSocket.accept();
				String key=client.getInetAddress().getHostAddress();
		
				ProbeHandler probe=handlers.get(key);
				if (probe!=null)
				{
					
					if (probe.active()) 
					{
						Debugger.error("Probe is trying to connect while there is handler:"+client.getRemoteSocketAddress().toString() +" Current Handler:"+probe.address+" HN:"+probe.hostName()+" LA:"+Utils.date(probe.lastActivity)+" LAD:"+(System.currentTimeMillis()-probe.lastActivity));
						SRCloser.close(client);
						client=null;
						
						continue;
					}
					probe.close("Reconnect");
					
				}
				
				
				
				probe=new ProbeHandler(client,manager);
				handlers.put(key,probe);
				client=null;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
			
		}
		
	}
	private void clearClosedHandlers()
	{
		Iterator<Map.Entry<String, ProbeHandler>> it=handlers.entrySet().iterator();
		while(it.hasNext()) if (it.next().getValue().closed()) it.remove();
		
	}
	

	/**
	 * Closing the server socket makes the blocked accept throw; the exception is printed and the
	 * loop then sees exited.
	 */
	public synchronized void dispose() 
	{
		exited=true;
		try
		{
			if (serverSocket!=null) serverSocket.close();
			
		}catch(Exception e) { Debugger.debug(e+" ProbeListener.dispose");}
		
	}
}
