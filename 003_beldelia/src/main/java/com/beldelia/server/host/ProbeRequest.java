/*
 * Represents one command sent to a probe and carries its reply back to the requester, which is
 * either a listener callback or an HTTP request held open asynchronously. completed stores the raw
 * reply, parses it as JSON when parse is set, and flags error when the reply reports success
 * false. When beginCheck has attached a checklist run, completed also records success, partial or
 * failure in that run and always closes it. Otherwise it only hands the reply to the listener or
 * writes the HTTP response. timeout limits both the time spent queued and the time spent waiting
 * after the command was sent.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.RequestContainer;
import com.beldelia.server.checklist.CheckMeasurement;
import com.beldelia.server.checklist.CheckResult;
import com.beldelia.server.checklist.CheckRun;
import com.beldelia.server.reporting.ReportFacts;
import com.beldelia.server.statics.Timeouts;

public class ProbeRequest {
	public long id=0;
	public String command;
	public RequestContainer httpRequest;
	public String response = "";
	private ProbeRequestListener listener = null;
	public boolean error=false;
	public String errorText="";
	public JsonNode json;
	public String key="";
	public Host host;
	public long responseID=0;
	public long requestSent = 0;
	public long created = 0;
	public String commandType = "";
	public String data = "";
	public String message = "";
	public boolean cancellable = false;
	public boolean parse = true;
	private CheckRun checklistRun;
	private CheckResult checklistResult;

	void beginCheck(CheckRun run) {
		checklistRun = run;
	}

	public void checkSuccess(String message) {
		// A success never replaces a partial result. Once a measurement has failed, the run can
		// only complete as partial, even if the listener later calls checkSuccess.
		if(checklistRun != null
		&& (checklistResult == null || !"partial".equals(checklistResult.state))) {
			checklistResult = CheckResult.success(message);
		}
	}

	public void checkPartial(String message) {
		if(checklistRun != null) {
			// A partial result replaces anything set earlier, including a success.
			checklistResult = CheckResult.partial(message);
		}
	}

	public void measure(String key, String labelCode, double value) {
		if(checklistRun == null) return;
		try {
			checklistRun.measure(new CheckMeasurement(key, ReportFacts.label(labelCode), value));
		}
		catch(IllegalArgumentException ignored) {
			checkPartial("A reporting measurement was invalid.");
		}
	}

	public void measureEvent(String key, String labelCode, double value,
		String partitionKey, String occurrenceKey) {
		if(checklistRun == null) return;
		try {
			checklistRun.measure(new CheckMeasurement(key, ReportFacts.label(labelCode),
				value, partitionKey, occurrenceKey));
		}
		catch(IllegalArgumentException ignored) {
			checkPartial("A reporting event was invalid.");
		}
	}

	public void checkFailure(String message) {
		if(checklistRun != null) checklistRun.failure(message);
	}
	
	public ProbeRequest(String command,String id,ProbeRequestListener listener) {
		this.command = command;
		// The key joins the command and the caller's id, e.g. "services" and "UnitServices" give
		// "services_UnitServices". The other constructors use the current millisecond instead.
		this.key = command + "_" + id;
		this.listener = listener;
		created = System.currentTimeMillis();
	}
	
	public ProbeRequest(String command,ProbeRequestListener listener) {
		this.command = command;
		this.key = command + "_" + System.currentTimeMillis();
		this.listener = listener;
		created = System.currentTimeMillis();
	}
	
	public ProbeRequest(String command,RequestContainer request) {
		create(command,request,null);
	}
	
	public ProbeRequest(String command,RequestContainer request,ProbeRequestListener listener) {
		create(command,request,listener);
	}
	
	private void create(String command,RequestContainer request,ProbeRequestListener listener) {
		this.listener = listener;
		this.command = command;
		this.key = command + "_" + System.currentTimeMillis();
		this.httpRequest = request;
		this.httpRequest.async = true;
		this.created = System.currentTimeMillis();
		
		// A remote request has no servlet request to suspend, so no async context is started for
		// it.
		if(request.remote) return;
		
		this.httpRequest.asyncContext = request.request.startAsync(request.request, request.response);
		// The container timeout is set 10 seconds past the probe timeout, so the probe-side
		// timeout fires first.
		this.httpRequest.asyncContext.setTimeout(Timeouts.probeRequestTimeout + 10000);
	}
	
	public boolean timeout() {
		// The queue lifespan is counted from creation and applies even if the request was never
		// sent.
		if(System.currentTimeMillis()  - created > Timeouts.probeRequestQueueLifespan) {
			return true;
		}
		
		// A requestSent of 0 means the request has not been sent yet, so only the queue lifespan
		// applies.
		if(requestSent < 1) return false;
		
		return System.currentTimeMillis()  - requestSent > Timeouts.probeRequestTimeout;
	}
	
	public ProbeRequest response(String response) {
		this.response = response;
		return this;
	}
	
	public boolean completed(String response) {
		this.response = response;
		
		if(checklistRun != null) {
			try {
				if(parse)
					parse();

				// parse flags an error only when an "error" field is present. This catches a
				// success false reply that has no such field.
				if(json != null && json.has("success") && !json.get("success").asBoolean() && !error) {
					error = true;
					errorText = "The agent reported that the request failed.";
				}

				if(error) {
					checkFailure(errorText);

					// The listener is still told about a failed reply, but its answer is ignored
					// and the request counts as failed.
					if(listener != null)
						listener.completed(this);

					return false;
				}

				// A missing listener, or a listener that returns false, is treated as a failure of
				// the check.
				if(listener == null || !listener.completed(this)) {
					checkFailure(errorText.isBlank() ? "The agent response could not be processed completely." : errorText);
					return false;
				}

				// If the listener never called checkSuccess or checkPartial, the run is closed
				// below without being completed.
				if(checklistResult != null)
					checklistRun.complete(checklistResult);

				return true;
			}
			catch(Exception error) {
				checkFailure("Cannot process the agent response: " + error.getMessage());
				return false;
			}
			finally {
				// Runs on every path, including exceptions, so the run and any async HTTP context
				// are always released.
				checklistRun.close();
				close();
			}
		}

		// Without a checklist run, the listener's return value is ignored and completed reports
		// true.
		if(listener != null) {
			if(parse)
				parse();
			listener.completed(this);
			close();
		}
		else if(this.httpRequest != null) {
			sendHttpResponse();
		}
		
		return true;
	}
	
	public void sendHttpResponse() {
		this.httpRequest.responseText = response;
		this.httpRequest.sendResponse(response);
		
		close();
	}
	
	private void close() {
		// Without an async context, for example for remote or listener-only requests, there is
		// nothing to complete.
		if(httpRequest == null) return;
		if(httpRequest.asyncContext == null) return;
		
		try {
			this.httpRequest.asyncContext.complete();
		}
		catch(Exception err) {
			err.printStackTrace();
		}
	}
	
	private void parse() {
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			json = mapper.readTree(response);
			
			if(json.has("success") && !json.get("success").asBoolean()) {
				if(json.has("error")) { 
					error = true;
					errorText = json.get("error").asText() + (host==null ? "" : " To:" + host.name) + " Request:" + this.command;
				}
			}
		} catch(Exception err) {
			// An unparseable reply is marked as an error carrying the exception text. json keeps
			// whatever value it had before.
			error = true;
			errorText = "ProbeRequest Parse Error - " + Utils.exception(err);
		}
	}

	public long getLong(String prop) {
		return Jackson.readLong(json,prop);
	}
}
