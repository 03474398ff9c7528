/*
 * One command for a probe and the way its answer is delivered. A request either has a listener,
 * which receives the parsed JSON, or an HTTP container that is sent the raw text; HTTP-backed
 * requests switch the servlet request to async unless remote. ProbeHandler sets id, message and
 * host, and calls timeout and completed from its thread.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.statics.Timeouts;

public class ProbeRequest 
{
	public long id=0;
	public String command;
	public RequestContainer httpRequest;
	public String response="";
	private ProbeRequestListener listener=null;
	
	public boolean error=false;
	public String errorText="";
	
	public JsonNode json;
	public String key="";
	public Host host;
	
	public long responseID=0;
	public long requestSent=0;
	public long created=0;
	
	public String commandType="";
	public String data="";
	
	public String message="";
	public boolean cancelled=false;
	public boolean cancellable=false;
	
	
	/**
	 * The key is command plus source, so a cancellable request repeated from the same source is
	 * deduplicated by addRequest.
	 */
	public ProbeRequest(String cmd,String source,ProbeRequestListener listener)
	{
		command=cmd;
		key=cmd+"_"+source;
		this.listener=listener;
		created=System.currentTimeMillis();
	}
	public ProbeRequest(String commandText,RequestContainer httpRequest)
	{
		create(commandText,httpRequest,null);
	}
	public ProbeRequest(String commandText,RequestContainer httpRequest,ProbeRequestListener listener)
	{
		create(commandText,httpRequest,listener);
	}
	private void create(String commandText,RequestContainer httpRequest,ProbeRequestListener listener)
	{
		this.listener=listener;
		command=commandText;
		// The key includes the current millisecond, so HTTP-backed requests with the same command
		// rarely share a key.
		key=commandText+"_"+System.currentTimeMillis();
		
		this.httpRequest=httpRequest;
		this.httpRequest.async=true;;
		created=System.currentTimeMillis();
		// Remote containers skip async mode. The async timeout is the probe timeout plus 10000 ms,
		// so the probe-side timeout fires first.
		if (httpRequest.remote) return;
		
		httpRequest.asyncContext=httpRequest.request.startAsync(httpRequest.request, httpRequest.response);
		httpRequest.asyncContext.setTimeout(Timeouts.probeRequestTimeout+10000);
		
	
	}
	/**
	 * host must already be set, since its name is logged.
	 */
	public void cancel()
	{
		Debugger.error("Cancelled "+command+" - "+key+" ["+host.name+"]");
		error=true;
		errorText="Request cancelled.";
		cancelled=true;
		if (httpRequest!=null) httpRequest.cancel();
	}
	/**
	 * Two limits: age since creation against the queue lifespan, and, once sent, time since
	 * sending against the response timeout; an unsent request can only expire by age.
	 */
	public boolean timeout() 
	{
		
		if (System.currentTimeMillis()-created>Timeouts.probeRequestQueueLifespan) return true;
		
		if (requestSent<1) return false;
		
		return System.currentTimeMillis()-requestSent>Timeouts.probeRequestTimeout;
		
	}
	
	public ProbeRequest response(String resp)
	{
		response=resp;
		return this;
	}
	
	/**
	 * With a listener, the response is parsed before the listener runs and the async context is
	 * completed afterwards; without one, the raw text goes to the HTTP request if present. Always
	 * returns true.
	 */
	public boolean  completed(String resp)
	{
		response=resp;
		if (listener!=null)
		{
			parse();
			listener.completed(this);
			close();
			
		}
		else
		{
			if (httpRequest!=null) sendHttpResponse();
		}
		
		return true;
		
		
	}
	
	public void sendHttpResponse() 
	{ 
		httpRequest.responseText=response;
		httpRequest.sendResponse(response);
		close();
		
	}
	private void close()
	{
		if (httpRequest==null) return;
		if (httpRequest.asyncContext==null) return;
		try
		{
			httpRequest.asyncContext.complete();
		}catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Sets error only when success is false and an error field exists; a success of false without
	 * error leaves error false. Bad JSON sets "Parse Error". host must be set to build errorText.
	 */
	public void parse()
	{
		ObjectMapper mapper=new ObjectMapper();
		try
		{
			json=mapper.readTree(response);
			if (json.has("success")) if (!json.get("success").asBoolean())
			{
				if (json.has("error")) 
				{
					error=true;
					errorText=json.get("error").asText()+" To:"+host.name+" Request:"+command;
				}
			} 
		}catch(Exception e) {e.printStackTrace(); error=true; errorText="Parse Error";}
		
	}
	public long getLong(String key) { return Jackson.readLong(json, key);  }

	
}
