/*
 * Probes every table listed by SAPRFCTables by reading at most one row from it over RFC, so that
 * tables the connection cannot read are found. Each execute call takes one SAPRFCTableCheck from a
 * queue. The queue is refilled from the map once a day, or sooner after force() is called, so a
 * round of N tables spans N calls. Results are written back into the shared check objects by each
 * request's listener. status() reports those objects as JSON, and autoStatus turns failures into
 * an alert every five minutes.
 */
package com.beldelia.server.rfc;

import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCTableName;
import com.beldelia.common.sap.rfc.SAPRFCTableReader;
import com.beldelia.common.sap.rfc.SAPRFCTables;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.sap.controller.RFCCaller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class SAPRFCTableChecker extends RFCCaller {
	private Time timerRFCTableCheck;
	private Time timerStatusControl;
	
	/**
	 * Keyed by table name and filled once in init; the queue, the request listeners and status()
	 * all work on these same check objects.
	 */
	private ConcurrentHashMap<String,SAPRFCTableCheck> map;
	/**
	 * Holds the checks still pending in the current round; an empty queue means no round is
	 * running, which both autoCheck and force() rely on.
	 */
	private Queue<SAPRFCTableCheck> queue;
	
	/**
	 * Set by force(), possibly from another thread, and cleared by autoCheck when it starts the
	 * next round.
	 */
	private volatile boolean force;
	
	public SAPRFCTableChecker(SAPRFCController controller) {
		super(SAPRFCTableChecker.class.getSimpleName(),controller);
		timerRFCTableCheck=new Time();
		timerStatusControl=new Time();
		force=false;
		map=new 				ConcurrentHashMap<String,SAPRFCTableCheck>();
		queue=new 				ArrayDeque<SAPRFCTableCheck>();
		this.controller=		controller;
		connector=				controller.connector();
		system=					controller.instance().system();
		init();
	}
	private void init() {
		for(SAPRFCTableName name:SAPRFCTables.getAll()) {
			SAPRFCTableCheck tc=new SAPRFCTableCheck(name);
			map.put(name.name, tc);
		}
	}
	
	@Override
	public boolean execute() {
		// Each step has its own try, so an exception while checking does not skip the status step.
		try {autoCheck();						}catch(Exception e) {log("ERROR - "+Utils.exception(e));}
		// The interval is 1000*60*5 = 300000 ms, or five minutes.
		try {if(timerStatusControl.elapsed(1000*60*5)) autoStatus();}catch(Exception e) {log("ERROR - "+Utils.exception(e));}
		return true;
	}
	private boolean autoCheck() {
		// A new round starts only after the previous one has drained; 1000*60*60*24 = 86400000 ms,
		// one day, unless force is set.
		if(queue.isEmpty() && (timerRFCTableCheck.elapsed(1000*60*60*24)||force)) {
			force=false;
			for(SAPRFCTableCheck tc:map.values()) {
				queue.add(tc);
			}
			log("AutoCheck started - Count:"+queue.size());
		}
		// Only one table is started per call, so checks never pile up in one execute.
		SAPRFCTableCheck tc=queue.poll();
		if(tc==null) return false;
		request(tc);
		return true;
	}

	
	private void autoStatus() {
		ArrayList<SAPRFCTableCheck> list=new ArrayList<SAPRFCTableCheck>();
		for(SAPRFCTableCheck tc:map.values()) {
			// A finished value below 1 means the table was never completed or is being read now,
			// since request resets it to 0.
			if(tc.finished<1) continue;
			// Status 3 is what the listener sets on a failed read.
			if(tc.status==3 || tc.status==4) list.add(tc);
		}
		if(list.isEmpty()) {
			log("AutoStatus ALL OK");
			return;
		}
		log("AutoStatus "+list.size()+" tables cannot be read.");
		String message="";
		for(SAPRFCTableCheck tc:list) {
			message+=tc.table.name+":"+tc.statusText+"\n";
		}
		// Alert setting 231 decides the alert type; a type of zero or less suppresses the alert.
		AlertSetting s=AlertSettings.get(instance,231);
		byte atype=s.getType(1L);
		if(atype>0) {
			instance.manager().alerts.creator.queue(instance,atype,s.code,"RFC Read Table Error","Some tables can not be read by RFC_READ_TABLE",message);
		}
	}
	/**
	 * Refuses with a JSON error when the connector reports no connection or a round is still
	 * queued; otherwise the next autoCheck starts a round without waiting for the daily timer.
	 */
	public String force() {
		CallResult cr=connector.connected();
		if(cr.error) return JsonUtils.error(error(cr.message));
		if(!queue.isEmpty()) return JsonUtils.error(error("Already started"));
		force=true;
		log("Forced check started");
		return JsonUtils.success("message","Started");
	}
	private void request(SAPRFCTableCheck tc) {
		
		// Status 1 with finished 0 marks the check as in flight, which autoStatus skips and
		// status() reports with duration 0.
		tc.status=		1;
		tc.started=		System.currentTimeMillis();
		tc.finished=	0;
		tc.statusText=	"Reading...";
		
		SAPRFCTableReader reader=new SAPRFCTableReader(connector);
		reader.table(tc.table);
		// One row is enough to show whether the table can be read; the configured fields are split
		// on commas when present.
		reader.maxRows(1);
		if(!tc.table.fields.isBlank()) {
			reader.fields(tc.table.fields.split(","));
		}
		new RFCRequest(reader,new RFCRequestListener() {
			
			@Override
			public boolean completed(RFCRequest r) {
				// Status 2 with the row count on success, or status 3 with the error text on
				// failure.
				tc.finished=System.currentTimeMillis();
				if(r.error) {
					tc.statusText=r.errorText;
					tc.status=3;
				}else {
					tc.status=2;
					tc.statusText="Success";
					tc.responseLength=r.tableReader.rowCount();
				}
				log("Checked "+tc.table.name+" : "+tc.statusText);
				return true;
			}
		}).execute(connector);
	}
	private void log(String s) {
		SRFileLogger.logDaily("rfctablechecker",system.getCode()+" - "+s);
	}
	private String error(String s) {
		SRFileLogger.logDaily("rfctablechecker",system.getCode()+" - ERROR - "+s);
		return s;
	}
	public String status() {
		SRJson json=new SRJson();
		SRJsonNode table;
		SRJsonNode tables=json.addArray("tables");
		for(SAPRFCTableCheck tc:map.values()) {
			table=new SRJsonNode();
			long dur=0;
			// For example, started 1000 and finished 1450 gives a duration of 450 ms.
			if(tc.finished>0) dur=tc.finished-tc.started;
			table.add("nm",tc.table.name);
			table.add("ds",tc.table.description);
			table.add("st",tc.status);
			table.add("stt",tc.statusText);
			table.add("end",tc.finished);
			table.add("dur",dur);
			table.add("len",tc.responseLength);
			tables.addToArray(table);
		}
		return json.toString();
		
	}
}
