/*
 * Fetches the newest system log entries of an instance through a chain of three asynchronous SAP
 * web-service calls. The constructor builds the client, calls asyncProbeRequest and starts the
 * chain. The first call reads the "rslg/local/file" parameter into logFileParam and the second
 * reads "DIR_INSTANCE" into instanceDir. The third, ReadLogFile, uses a file name derived from
 * both fields. Each step is started only from the success branch of the previous callback. Any
 * failure sends an error response and ends the chain.
 */
package com.beldelia.server.api.wsc;

import com.beldelia.common.interfaces.CallListener;
import com.beldelia.common.sapcontrol.ParameterValueResponse;
import com.beldelia.common.sapcontrol.ReadLogFileResponse;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRParameters;
import com.beldelia.common.utils.StringUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.network.SAPWSClient;
import com.beldelia.server.sap.Instance;

import java.util.List;

public class WSCSystemLogs 
{
	private RequestContainer api;
	private SAPWSClient wsc;
	
	/**
	 * Filled by the first callback and read when the ReadLogFile request is built.
	 */
	private String logFileParam = "";
	/**
	 * Filled by the second callback and removed from logFileParam to form the relative file name.
	 */
	private String instanceDir = "";
	
	public WSCSystemLogs(Instance instance, RequestContainer api)
	{
		this.api = api;
		wsc = new SAPWSClient(instance);
		api.asyncProbeRequest();
		loadLogFileParam();
	}
	
	/**
	 * Returns true at once because the result arrives in the callback, so the return value does
	 * not show whether the parameter was read.
	 */
	private boolean loadLogFileParam()
	{
		wsc.pipe("ParameterValue", ParameterValueResponse.class, new SRParameters("parameter", "rslg/local/file"), new CallListener()
		{
			@Override
			public boolean completed(CallResult result)
			{
				if(result.error)  return(error("PIPE - "+result.message+" "+result.exception));

				try
				{
					ParameterValueResponse resp = (ParameterValueResponse)result.value;
					String val = resp.getValue();
					// A null or empty value ends the chain with "Cannot get parameter 1", and
					// loadInstanceDir is never started.
					if(val==null || val.isEmpty())  return(error("Cannot get parameter 1"));
					
					logFileParam = val;
					// The next request starts only after logFileParam is set, because _loadLogs
					// needs it.
					loadInstanceDir();
					return(true);
				}
				catch(Exception e)
				{
					return(error("PIPE - "+Utils.exception(e)));
				}
			}
		});
		
		return(true);
	}
	
	private boolean loadInstanceDir()
	{
		wsc.pipe("ParameterValue", ParameterValueResponse.class, new SRParameters("parameter", "DIR_INSTANCE"), new CallListener()
		{
			@Override
			public boolean completed(CallResult result)
			{
				if(result.error)  return(error("PIPE - "+result.message+" "+result.exception));

				try
				{
					ParameterValueResponse resp = (ParameterValueResponse)result.value;
					String val = resp.getValue();
					// An empty instance directory ends the chain before any log read.
					if(val==null || val.isEmpty())  return(error("Cannot get parameter 2"));
					
					instanceDir = val;
					loadLogs();
					return(true);
				}
				catch(Exception e)
				{
					return(error("PIPE - "+Utils.exception(e)));
				}
			}
		});
		
		return(true);
	}	
	
	/**
	 * Wraps _loadLogs so that an exception thrown while the request is built becomes an error
	 * response rather than escaping the callback.
	 */
	private boolean loadLogs()
	{
		try
		{
			return(_loadLogs());
		}
		catch(Exception e)
		{
			return(error(Utils.exception(e)));
		}
	}
	
	private boolean _loadLogs()
	{
		// For example, if logFileParam is "X:\dir\log\file" and instanceDir is "X:\dir", replacing
		// "X:\dir\" leaves "log\file", which is then passed to StringUtils.ltrim with a backslash.
		// If instanceDir is not in the path, the value goes to ltrim unchanged. String.replace
		// removes every occurrence, not only a leading one.
		String filename = StringUtils.ltrim( logFileParam.replace(instanceDir+"\\", ""), "\\" );
		
		SRParameters params = new SRParameters("filename", filename, "maxentries", "-50", "statecookie", "EOF");
		wsc.pipe("ReadLogFile", ReadLogFileResponse.class, params, new CallListener()
		{
			@Override
			public boolean completed(CallResult result)
			{
				if(result.error)  return(error("PIPE - "+result.message+" "+result.exception));

				try
				{
					ReadLogFileResponse resp = (ReadLogFileResponse)result.value;
					List<String> fields = resp.getFields().getItem();
					// The fields are added to the client's own SRJson object, and that object is
					// what gets sent.
					SRJson out = wsc.json;
					
					out.add("format", resp.getFormat());
					out.add("startcookie", resp.getStartcookie());
					out.add("endcookie", resp.getEndcookie());
					SRJsonNode logs = out.addArray("logs");
					
					for(int i=0; i<fields.size(); i++)
					{
						String field = fields.get(i);
						SRJsonNode log = new SRJsonNode();
						// The id is the entry's zero-based position in the returned fields list.
						log.add("id", i);
						log.add("field", field);
						logs.addToArray(log);
					}
					api.sendResponse(out.toString());
					return(true);
				}
				catch(Exception e)
				{
					return(error("PIPE - "+Utils.exception(e)));
				}
			}
		});
		return(true);
	}
	
	private boolean error(String msg) 
	{
		api.sendResponse(JsonUtils.error(msg));
		return(false);
	}
}
