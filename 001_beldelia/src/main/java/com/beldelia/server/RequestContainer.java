package com.beldelia.server;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.statics.Timeouts;
import com.beldelia.server.user.User;
import com.beldelia.server.user.UserRights;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Per-request state shared by the servlet, the Jetty handler and API routes. The reply goes out
 * directly, through asyncContext, or is left in responseText for remote requests.
 */
public class RequestContainer
{	
	public Manager manager = null;
	public DatabaseSQLite db = null;	
	public Request baseRequest = null;
	public HttpServletRequest request;
	public HttpServletResponse  response;
	public long id;
	private User user = null;
	
	public boolean async=false;
	public AsyncContext asyncContext;	
	private boolean probeReply=false;
	
	public String responseText;
	
	/**
	 * Local ids count up from 0 per constructed container. Remote containers take the caller's id
	 * instead.
	 */
	public volatile static long NextID = 0;
	
	public boolean remote=false;
	public long time;
	public final long TIMEOUT = 30000; 
	
	public RequestContainer() 
	{
		id=NextID++;		
		time=System.currentTimeMillis();
	}
	
	//--remote
	public RequestContainer(long id)
	{
		this.id=id;	
		remote=true;
		time=System.currentTimeMillis();
	}
	
	public boolean timeout()
	{
		// True once more than TIMEOUT (30,000 ms = 30 s) has passed since construction.
		return System.currentTimeMillis()-time>TIMEOUT;
	}
	
	public boolean sendResponse(String text)
	{		
		// Stored before anything else so the remote path can read the text after returning.
		responseText=text;
		if (remote)//--remote requests should be handled by result processor
			return true;		
		
		try
		{					
			HttpServletResponse r = null;
			
			boolean isAsyncSend=false;		
			
			if (asyncContext != null)
			{
				// SRServlet puts the id in both a request attribute and a response header. If
				// either differs, the async context belongs to another request and nothing is
				// written.
				r= (HttpServletResponse) asyncContext.getResponse();
				
				// -- asynch object must be exactly the same...
				if (Utils.toInt(asyncContext.getRequest().getAttribute("id"))!=id || Utils.toInt(r.getHeader("id"))!=id)
					return false;
				
				isAsyncSend=true;
			}
			else
			{
				r = response;
			}				
			
			if (r==null)
				return false;
			
			r.setContentType("text/html;charset=utf-8");
			r.addHeader("Access-Control-Allow-Origin", "*");    
		    r.setStatus(HttpServletResponse.SC_OK);
		    
		    r.getWriter().print(text);
		    r.getWriter().flush();
		    
		    // baseRequest is set only by ServerAPIHandlerJetty. Async sends never mark it handled.
		    if (!isAsyncSend && baseRequest!=null)
		    	baseRequest.setHandled(true);
		    // the one reply of a probe request ends it
		    if (isAsyncSend && probeReply)
		    	close();
		    	    
		    return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * The reply of a probe request is sent later through sendResponse.
	 */
	public void asyncProbeRequest()
	{
		// The async context outlives probeRequestTimeout by 10 seconds.
		async(Timeouts.probeRequestTimeout + 10000);
		probeReply=true;
	}
	
	/**
	 * The reply is sent later through sendResponse; the request waits at most timeout ms.
	 * Remote requests are answered through responseText and need no async context.
	 */
	public void async(int timeout)
	{
		async=true;
		if (remote)return;
		
		asyncContext = request.startAsync(request, response);
		asyncContext.setTimeout(timeout);
	}
	
	/**
	 * Ends an async request after its reply was sent.
	 */
	public void close()
	{
		cancel();
	}
	
	public void cancel()
	{
		// Does nothing for non-async requests.
		if (asyncContext == null)return;
		
		try
		{    		
	    	asyncContext.complete();
		}
		catch(Exception e)
		{				
			e.printStackTrace();
		}
	}
	
	public String userName() 
	{
		User user = getUser();
		if (user == null)
			return "unknown";
		else
			return user.name;
	}
	
	public void setUser(User user) 
	{
		this.user = user;
	}
	
	public User getUser()
	{
		return user;
	}
	
	public boolean adminUser()
	{
		return user!=null && user.admin();
	}
	
	public boolean superUser()
	{
		return user!=null && user.supervisor();
	}
	
	public boolean opAllowed(UserRights op)
	{
		if (user==null)
			return false;
		
		return user.opAllowed(op);
	}
}
