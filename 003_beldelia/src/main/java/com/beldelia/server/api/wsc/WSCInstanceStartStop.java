/*
 * Handles a request to start, stop or restart an instance through a SAP web-service client.
 * execute checks the caller, reads the "id" and "type" request parameters, looks up the instance
 * and its host, then passes control to start, stop or restart. Each of these calls
 * api.asyncProbeRequest, builds a client for the instance and pipes one named operation. The
 * listener then sends either a success JSON holding the instance id or an error JSON through
 * api.sendResponse, so in those paths the answer is sent from the callback.
 */
package com.beldelia.server.api.wsc;

import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.sapcontrol.RestartInstanceResponse;
import com.beldelia.common.sapcontrol.StartResponse;
import com.beldelia.common.sapcontrol.StopResponse;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.Web;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.user.UserRights;

public class WSCInstanceStartStop 
{
	/**
	 * Set by execute before any of the three operation methods run; the listeners read its id when
	 * they answer.
	 */
	private Instance instance;
	private RequestContainer api;
	/**
	 * A new client is built for each operation and kept here.
	 */
	private SAPWSClient wsc;
	
	public WSCInstanceStartStop(RequestContainer api)
	{
		this.api = api;
	}
	
	public String execute()
	{
		// The request is refused unless the caller is an admin and Debugger.debug is on; if either
		// fails, the same privilege error is returned.
		if(!api.adminUser() || !Debugger.debug)  return(JsonUtils.error("Insufficient user privileges"));
		
		int id = Web.getParameterInteger(api.request, "id");
		String type = Web.getParameterString(api.request, "type");
		
		// The lookup is checked for null, and the instance must have a host before a client is
		// built from it.
		instance = api.manager.instances.get(id);
		if(instance==null)  return(JsonUtils.error("Incorrect instance id"));
		if(instance.host()==null)  return(JsonUtils.error("No host is defined for this instance"));
		
		// Only the three listed values dispatch; any other type gets an "Incorrect operation type"
		// error.
		switch(type)
		{
			case "start":		if(!api.opAllowed(UserRights.START))  return(JsonUtils.error("Insufficient user privileges"));
								start();
								break;
			case "stop":		if(!api.opAllowed(UserRights.START))  return(JsonUtils.error("Insufficient user privileges"));
								stop();
								break;
			case "restart":		if(!api.opAllowed(UserRights.START))  return(JsonUtils.error("Insufficient user privileges"));
								restart();
								break;
			default:			return(JsonUtils.error("Incorrect operation type"));
		}
		return(JsonUtils.error("WSCInstanteStartStop incorrect code block"));
	}
	
	private void start()
	{
		// asyncProbeRequest is called before the pipe is opened; the listener then replies through
		// api.sendResponse.
		api.asyncProbeRequest();
		wsc = new SAPWSClient(instance);
		wsc.pipe("Start", StartResponse.class, null, new CallListener()
		{
			@Override
			public boolean completed(CallResult result)
			{
				// On failure the listener returns the false from error() after that method has
				// sent the error JSON; on success it returns true.
				if(result.error)  return(error("PIPE - "+result.message+" "+result.exception));

				api.sendResponse(JsonUtils.success("id", instance.id));
				return(true);
			}
		});		
	}
	
	private void stop()
	{
		api.asyncProbeRequest();
		wsc = new SAPWSClient(instance);
		wsc.pipe("Stop", StopResponse.class, null, new CallListener()
		{
			@Override
			public boolean completed(CallResult result)
			{
				if(result.error)  return(error("PIPE - "+result.message+" "+result.exception));

				api.sendResponse(JsonUtils.success("id", instance.id));
				return(true);
			}
		});
	}
	
	private void restart()
	{
		api.asyncProbeRequest();
		wsc = new SAPWSClient(instance);
		wsc.pipe("RestartInstance", RestartInstanceResponse.class, null, new CallListener()
		{
			@Override
			public boolean completed(CallResult result)
			{
				if(result.error)  return(error("PIPE - "+result.message+" "+result.exception));

				api.sendResponse(JsonUtils.success("id", instance.id));
				return(true);
			}
		});
	}
	
	/**
	 * Sends the message as a JSON error and returns false, so a listener can return the call
	 * directly.
	 */
	private boolean error(String msg) 
	{
		api.sendResponse(JsonUtils.error(msg));
		return(false);
	}	
}
