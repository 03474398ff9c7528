/*
 * Describes one RFC call, either of a named function or through a SAPRFCTableReader, together with
 * any HTTP exchange waiting on it. Callers configure it with chained methods such as param, logon,
 * enableTables and importTableParameters, then call execute(). execute() runs the call and reports
 * the outcome to the listener through error() or success(). When an HTTP request is given, the
 * constructors put it into servlet async mode so a response can be sent later by
 * sendHttpResponse(), which completes the async context through close().
 */
package com.beldelia.server.rfc;

import com.beldelia.common.sap.rfc.RFCImportTableParameters;
import com.beldelia.common.sap.rfc.RFCParameter;
import com.beldelia.common.sap.rfc.SAPRFCConnector;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctionName;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.statics.Timeouts;

import java.util.ArrayList;

public class RFCRequest {

	public SAPRFCFunctionName functionName;
	public SAPRFCTableReader tableReader = null;
	public RFCRequestListener listener = null;
	public RequestContainer httpRequest = null;
	public ArrayList<RFCParameter> params = new ArrayList<>();
	public ArrayList<RFCImportTableParameters> importTableParameters = new ArrayList<>();
	public String[] exportTables = null;

	public boolean error = false;
	public String errorText = "";
	public String debug = "";
	public SAPRFCFunction function = null;
	public int limit = 0;
	private String logonInterface = "";
	public SAPRFCConnector connector;

	/**
	 * These are volatile so that timestamps written by the executing thread are visible to other
	 * threads that read them.
	 */
	public volatile long executionStart = 0;
	public volatile long executionEnd = 0;
	public long created = 0;
	private RFCRequestAttachment attachment = null;
	public String data = "";
	
	/**
	 * When true, _execute_protected ignores an error the connector has recorded for this function,
	 * so a check can call it again.
	 */
	public boolean rfc_check = false;

	public RFCRequest(SAPRFCFunctionName functionName, RFCRequestListener listener) {
		this.functionName = functionName;
		this.listener = listener;
		this.created = System.currentTimeMillis();
	}

	public RFCRequest(SAPRFCFunctionName functionName, RequestContainer httpRequest, RFCRequestListener listener) {
		this.listener = listener;
		this.functionName = functionName;
		this.created = System.currentTimeMillis();
		async(httpRequest);
	}

	public RFCRequest(SAPRFCTableReader tableReader, RequestContainer httpRequest, RFCRequestListener listener) {
		this.listener = listener;
		this.httpRequest = httpRequest;
		this.tableReader = tableReader;
		this.created = System.currentTimeMillis();
		async(httpRequest);
	}

	public RFCRequest(SAPRFCTableReader tableReader, RFCRequestListener listener) {
		this.listener = listener;
		this.tableReader = tableReader;
		this.created = System.currentTimeMillis();
	}

	/**
	 * Remote requests are only flagged as async. Local ones start a servlet AsyncContext whose
	 * timeout is Timeouts.RFCRequestTimeout plus 10,000 ms. If the RFC timeout were 60,000 ms, the
	 * context would expire after 70,000 ms.
	 */
	private void async(RequestContainer httpRequest) {
		this.httpRequest = httpRequest;
		httpRequest.async = true;

		if(httpRequest.remote){
			return;
		}
		
		httpRequest.asyncContext = httpRequest.request.startAsync(httpRequest.request, httpRequest.response);
		httpRequest.asyncContext.setTimeout(Timeouts.RFCRequestTimeout + 10000);
	}
	
	/**
	 * Overrides the async timeout. It does nothing when there is no HTTP request or async context,
	 * and a failure is only logged, so the chain always continues.
	 */
	public RFCRequest timeout(long milis){
		if(this.httpRequest == null){
			return this;
		}
		
		if(this.httpRequest.asyncContext==null){
			return this;
		}
		
		try {
			this.httpRequest.asyncContext.setTimeout(milis);
		} catch (Exception e) {
			Debugger.print(e.getMessage());
			return this;
		}
		return this;
	}

	public RFCRequest param(String key, Object value) {
		params.add(new RFCParameter(key, value));
		debug += "Param:"+key+"="+value;
		return this;
	}

	public RFCRequest logon(String interfaceName) {
		this.logonInterface = interfaceName;
		return this;
	}

	public RFCRequest attach(RFCRequestAttachment a){
		this.attachment = a;
		return this;
	}
	
	public RFCRequestAttachment attachment(){
		return this.attachment;
	}

	/**
	 * Builds "key:value," for each parameter whose key is not null. Parameters (A,1) and (B,null)
	 * give "A:1,B:,".
	 */
	public String parameterList() {
		String list = "";
		for (RFCParameter p : this.params) {
			if (p.key == null){
				continue;
			}
			
			list += p.key + ":";
			
			if (p.low!=null){
				list+=p.low.toString();
			}
			list += ",";
		}
		return list;
	}

	public RFCRequest importTableParameters(RFCImportTableParameters importParams) {
		importTableParameters.add(importParams);
		return this;
	}

	public RFCRequest enableTables(String... selectibleTables) {
		this.exportTables = selectibleTables;
		return this;
	}

	/**
	 * Records the start time, refuses to run when the connector is not connected, and then routes
	 * to readTable() or _execute_protected(). Any exception is turned into an error() call
	 * carrying its message.
	 */
	public boolean execute(SAPRFCConnector connector) {
		
		this.connector = connector;
		
		this.executionStart = System.currentTimeMillis();
		
		try {
			if (!connector.connected) {
				return error("RFC is not connected.");
			}
			
			if (tableReader != null) {
				return readTable();
			}
			
			return _execute_protected(connector);
		} catch (Exception e) {
			return error(e.getMessage());
		}
	}
	
	/**
	 * The optional logon session opens before the function is fetched. Parameters and import
	 * tables are applied only after read() succeeds, and errors are checked once after setup and
	 * again after execute(). endSession() runs on success here, while error() ends the session
	 * only when a logon interface was set.
	 */
	private boolean _execute_protected(SAPRFCConnector connector){
		String functionError = connector.functionError(functionName.name);
		if (!functionError.isBlank() && !rfc_check) {
			return error("RFCRequest.execute Function Execution is aborted - " + functionError);
		}

		if (!this.logonInterface.isBlank()) {
			CallResult result = connector.startSession(this.logonInterface);

			if (result.error == true) {
				return error("XMI Logon Error:" + result.message);
			}
		}

		function = connector.function(functionName);
		function.read();
		
		debug += "Read Completed\n";

		if (function.error == true) {
			return error(function.errorText);
		}

		if (this.exportTables != null) {
			function.enableTables(this.exportTables);
		}

		for (RFCParameter p : this.params) {
			function.param(p.key,p.low);
		}

		for (RFCImportTableParameters ip : this.importTableParameters) {
			function.importTableParams(ip);
		}

		if (function.error == true) {
			return error(function.errorText);
		}

		function.execute();

		debug += "Execution Completed\n";

		if (function.error == true) {
			return error(function.errorText);
		}

		connector.endSession();

		success();
		return true;
	}

	private boolean readTable() {
		this.tableReader.read();

		if (this.tableReader.error) {
			return error(this.tableReader.errorText);
		}

		success();
		return true;
	}

	/**
	 * Stamps the end time and ends any logon session, then records the message and calls the
	 * listener. With no listener it returns without setting the error fields. If the listener
	 * throws, the exception message is sent to the HTTP caller as a JSON error. The method always
	 * returns false.
	 */
	public boolean error(String error) {
		
		this.executionEnd = System.currentTimeMillis();
		
		if (!this.logonInterface.isBlank()) {
			if(this.connector != null){
				this.connector.endSession();
			}
		}

		if (listener == null) {
			return false;
		}

		this.error = true;
		this.errorText = error;
		
		try {
			listener.completed(this);
		} catch (Exception e) {
			sendHttpResponse(JsonUtils.error(e.getMessage()));
			Debugger.error(e.getMessage());
		}

		return false;
	}

	/**
	 * The finally clause clears function only after the listener returns, so a listener must read
	 * f.function inside completed(). Returns false only when no listener is set.
	 */
	public boolean success() {
		
		this.executionEnd = System.currentTimeMillis();

		if (listener == null) {
			return false;
		}

		this.error = false;
		this.errorText = "";

		try {
			listener.completed(this);
		} catch (Exception e) {
			sendHttpResponse(JsonUtils.error(e.getMessage()));
			e.printStackTrace();
			return true;
		} finally {
			function = null;
		}
		return true;
	}

	/**
	 * When close() completes the async context it also clears httpRequest. After that, this method
	 * returns false without sending anything.
	 */
	public boolean sendHttpResponse(String text) {
		if (this.httpRequest == null) {
			return false;
		}
		
		this.httpRequest.responseText = text;
		this.httpRequest.sendResponse(text);
		this.close();
		return true;
	}

	public boolean sendError(String text) {
		this.sendHttpResponse(JsonUtils.error("RFCE:" + text));
		return false;
	}

	public void close() {
		
		if(this.httpRequest==null){
			return;
		}
		
		if (this.httpRequest.asyncContext == null) {
			return;
		}

		try {
			this.httpRequest.asyncContext.complete();
			this.httpRequest = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * execute() does not read this value; it is only stored on the request.
	 */
	public RFCRequest limit(int limit){
		this.limit = limit;
		return this;
	}
	
}
