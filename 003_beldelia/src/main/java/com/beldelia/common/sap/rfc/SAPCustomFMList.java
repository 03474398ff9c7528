/*
 * Schedules named functions for one system, loaded at construction from the rfc_custom_fm rows for
 * its id. A name-keyed map rejects duplicates, and a priority queue ordered by next call time
 * yields the earliest due entry. Both are changed together under synchronized(this). runNext takes
 * a due entry, runs it through the given connector and stores severity, message, details and run
 * time on it, and json reports all entries.
 */
package com.beldelia.common.sap.rfc;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class SAPCustomFMList {
	private ConcurrentHashMap<String, RFCCustomFM> map = new ConcurrentHashMap();
	private final PriorityBlockingQueue<RFCCustomFM> queue = new PriorityBlockingQueue<>();
	private SAPSystem system;

	public SAPCustomFMList(SAPSystem system){
		this.system = system;
		read();
	}

	public void add(String fmName, long period){
		synchronized (this){
			if(map.containsKey(fmName))return;
			RFCCustomFM fm = new RFCCustomFM(fmName, period);
			map.put(fmName, fm);
			queue.add(fm);
		}
	}

	public void remove(String fmName){
		synchronized (this){
			RFCCustomFM object = map.remove(fmName);
			if(object != null){
				queue.remove(object);
			}
		}
	}

	public boolean exist(String fmName){
		return map.containsKey(fmName);
	}

	public void changePeriod(String fmName, long period){
		synchronized (this){
			RFCCustomFM existingObject = map.get(fmName);
			if(existingObject != null){
				// The queue orders entries only on insertion, so the entry is removed before its
				// time changes and added back afterwards to keep its place.
				queue.remove(existingObject);
				existingObject.setNewPeriod(period);
				queue.add(existingObject);
			}
		}

	}

	public RFCCustomFM getNext(){
		synchronized (this){
			RFCCustomFM object = queue.peek();
			if(object == null) return null;
			// Only the head is checked, because if the earliest entry is not due, no other entry
			// is.
			if (System.currentTimeMillis() >= object.getNextCallTime()) {
				queue.poll();
				// The entry is rescheduled from now before it runs, so even a failing call waits a
				// full period.
				object.updateNextCallTime();
				queue.add(object);
				return object;
			}
		}

		return null;
	}

	/**
	 * Runs the next due FM, if any, and keeps the outcome on it: severity 0 with its exports and
	 * tables as details, or severity 1 with the error as message; info is the time of the run.
	 */
	public void runNext(SAPRFCConnector connector){
		RFCCustomFM fm = getNext();
		if(fm == null) return;
		SAPRFCFunction f = connector.function(new SAPRFCFunctionName(fm.name));
		f.force = true;
		f.read().execute();
		fm.severity = (byte)(f.error ? 1 : 0);
		fm.message = f.error ? f.errorText : "";
		fm.details = f.error ? "" : f.json(50);
		fm.info = "" + System.currentTimeMillis();
	}
	public SRJson json(){
		synchronized (this){
			SRJson json = new SRJson();
			SRJsonNode array = json.addArray("fms");
			List<RFCCustomFM> sortedList = new ArrayList<>(queue);
			Collections.sort(sortedList);
			long currentTime = System.currentTimeMillis();
			int ind = 0;
			for (RFCCustomFM fm : sortedList) {
				// Integer division floors to whole seconds, and an overdue entry shows 0, so 2500
				// ms ahead shows 2.
				long remainSeconds = Math.max(0, (fm.getNextCallTime() - currentTime) / 1000);
				SRJsonNode fmItem = new SRJsonNode();
				fmItem.add("name", fm.getName());
				fmItem.add("period", fm.getPeriod());
				fmItem.add("nct", fm.getNextCallTime());
				fmItem.add("rem", remainSeconds);
				fmItem.add("ind", ind++);
				fmItem.add("sev", fm.severity);
				fmItem.add("msg", fm.message);
				fmItem.add("det", fm.details);
				fmItem.add("info", fm.info);
				array.addToArray(fmItem);
			}
			return json;
		}
	}

	private void read(){
		GenericTable data = system.manager().database.getData("select name,period,created from rfc_custom_fm where sid=?", system.id);
		while(data.next()){
			add(data.getString("name"), data.getLong("period"));
		}
	}
}
