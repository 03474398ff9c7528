/*
 * Watches a host's monitored scheduled tasks for error events reported by its probe, and turns
 * each one into an alert and a reporting measurement. The monitored names live in the tasks map.
 * It is loaded from the database at construction and kept in step with the table by add and
 * remove. The constructor also registers a checklist definition and restores the last processed
 * event record id from settings. tick marks the check unavailable when no tasks are monitored;
 * otherwise it asks the probe, once per period, for events starting from that record id. The reply
 * handler saves the new record id so the next request continues from there.
 */
package com.beldelia.server.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRWinEvent;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Settings;
import com.beldelia.server.checklist.CheckDefinition;
import com.beldelia.server.checklist.MetricCollector;
import com.beldelia.server.reporting.ReportFacts;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScheduledTasks implements MetricCollector {
	private final CheckDefinition taskCheck;
	/**
	 * Used as a set of task names; every stored value is true.
	 */
	public ConcurrentHashMap<String,Boolean> tasks = new ConcurrentHashMap<String,Boolean>();
	private Host host;
	private Time timeCheck = new Time();
	private long lastRecordID = 0;
	
	public ScheduledTasks(Host host) {
		this.host = host;
		taskCheck = new CheckDefinition("host",host.id,"host.scheduled-tasks",
			"Scheduled task events","Host",() -> Periods.SCHEDULED_TASK.time);
		host.getManager().checklist.register(taskCheck);
		readFromDB();
		// Stored in settings so event processing resumes from the same record after a restart.
		lastRecordID = Settings.getLong(host.id,"last-task-scheduler-error-event-record-id");
	}

	public Collection<CheckDefinition> checks() {
		return Collections.singletonList(taskCheck);
	}
	
	public void add(String name) {
		tasks.put(name, true);
		
		SRQuery query = new SRQuery("insert into scheduled_tasks(hostid,taskname) values(?,?)",host.id,name);
		host.getManager().database.queue(query);
	}
	
	public void remove(String name) {
		tasks.remove(name);
		
		SRQuery query = new SRQuery("delete from scheduled_tasks where hostid=? and taskname=?",host.id,name);
		host.getManager().database.queue(query);
	}
	
	public void tick() {
		// With nothing to monitor, the check is reported unavailable on every tick and no probe
		// request is made.
		if(tasks.isEmpty()) {
			host.getManager().checklist.unavailable(taskCheck,"disabled",
				"No scheduled tasks are configured for monitoring.");
			return;
		}

		if(timeCheck.elapsed(Periods.SCHEDULED_TASK))
			check();
	}
	
	public String json() {
		SRJson json = new SRJson();
		SRJsonNode array = json.addArray("tasks");
		
		for (Map.Entry<String, Boolean> entry : tasks.entrySet()) {
			SRJsonNode js = new SRJsonNode();
			js.add("nm", entry.getKey());
			array.addToArray(js);
		}
		
		return json.toString();
	}
	
	private void check() {
		ProbeHandler handler = host.getProbeIfConnected();
		if(handler==null) {
			// No request is sent, so lastRecordID stays unchanged and the same events are asked
			// for later.
			host.agentCheckUnavailable(taskCheck,"The host agent is not connected.");
			return;
		}
		
		SRJson json = new SRJson();
		// Sends the last saved record id as the starting point for the probe's event query.
		json.add("start", lastRecordID);
		json.add("op", "events");
		
		ProbeRequest request = new ProbeRequest("scheduledtasks|" + json.toString(),"checkscheduledtask",new ProbeRequestListener() {
			public boolean completed(ProbeRequest request) {
				
				if(request.error || request.json == null) return false;
				
				try {
					JsonNode events = request.json.get("events");
					if(events == null || events.isNull() || !events.isArray()) return false;
				
					// Ends up holding the rid of the last event in the array, not the largest one.
					// Events for unmonitored tasks also advance it.
					long rid = 0;
					
					for (Iterator<JsonNode> iterator = events.iterator(); iterator.hasNext();) {
						JsonNode e = iterator.next();
						
						rid = Jackson.readLong(e, "rid");
						String task = Jackson.read(e, "tn");
						boolean create = tasks.containsKey(task);
						
						Debugger.error("Task:" + task + " RID:" + rid + " CreateAlert:" + create);
						
						// Events for tasks that are not monitored are skipped, but their rid is
						// still saved below.
						if(!create) continue;
						
						SRWinEvent wevent = new SRWinEvent();
						wevent.recordID = rid;
						wevent.time = Jackson.readLong(e, "tm");
						wevent.taskName = task;
						wevent.eventID = Jackson.readLong(e, "eid");
						wevent.category = Jackson.read(e, "cat");
						
						// Record the task error as a reporting event
						
						if(wevent.time > 0) {
							request.measureEvent("task_errors","event " + wevent.eventID,1.0,
								"D:" + Instant.ofEpochMilli(wevent.time).atZone(
									ZoneOffset.UTC).toLocalDate(),
								ReportFacts.eventKey(Long.toString(
								wevent.recordID),Long.toString(wevent.time),
								Long.toString(wevent.eventID)));
						}

					
						// Create an alert
						createAlert(wevent);
					}
					
					// An empty event array leaves rid at 0, so the saved position is kept.
					if(rid > 0) saveLastRecordID(rid);
					// The count covers every event returned, including those for tasks that are
					// not monitored.
					request.checkSuccess("Read " + events.size() + " task events and evaluated "
						+ tasks.size() + " configured tasks.");
				} 
				catch(Exception err) {
					err.printStackTrace();
					request.checkFailure("Cannot process scheduled task events: "
						+ err.getMessage());
					return false;
				}
				
				return true;
			}
		});
		request.cancellable = true;
		handler.addCheckRequest(request,taskCheck);
	}
	
	public boolean contains(String taskName) {
		return tasks.containsKey(taskName);
	}
	
	private void createAlert(SRWinEvent wevent) {
		SRAlert alert = host.createAlert((byte)4, 42, "Scheduled task failed", 
				wevent.taskName,
				"Category:" + wevent.category + " EventID:" + wevent.eventID + " Time:" + Utils.date(wevent.time) + " Record:" + wevent.recordID, "");
		alert.eventTime = wevent.time;
		host.getManager().alerts.queue(alert);
		alert.activate();
	}
	
	private void saveLastRecordID(long rid) {
		// Updates the in-memory position and the persisted setting together, so they stay equal.
		lastRecordID = rid;
		Settings.save(host.id,"last-task-scheduler-error-event-record-id",rid + "");
	}
	
	private void readFromDB() {
		GenericTable table = host.getManager().database.getData("select taskname from scheduled_tasks where hostid=?",host.id);
		while(table.next()) tasks.put(table.getString("taskname"), true);
	}

}
