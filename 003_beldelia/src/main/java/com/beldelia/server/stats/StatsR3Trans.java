/*
 * Runs one background thread per host that keeps a rolling history of r3trans check results. After
 * a ten-second delay it loads the host's stored rows from srs_r3trans into an in-memory deque. It
 * then asks the host's probe for an r3trans run every minute. Each outcome, success or error, goes
 * through add, which appends it to the deque and queues an insert to the stats database. getGraph,
 * last and getResult serve that history to callers while the thread keeps appending.
 */
package com.beldelia.server.stats;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.R3Trans;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Manager;
import com.beldelia.server.host.Host;
import com.beldelia.server.host.ProbeHandler;
import com.beldelia.server.host.ProbeRequest;
import com.beldelia.server.host.ProbeRequestListener;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public class StatsR3Trans extends Thread  {

	/**
	 * Ordered oldest first, because readFromDB loads rows by tm and add appends at the tail; the
	 * thread, probe callbacks and readers all share it.
	 */
	private ConcurrentLinkedDeque<R3Trans> stats = new ConcurrentLinkedDeque<R3Trans>();
	private Manager manager;
	private Host host;
	/**
	 * Trimming starts only above 1.5 times this value and then cuts back to it, so deletes happen
	 * in batches rather than on every insert.
	 */
	private int maxCache = 1200;

	public StatsR3Trans(Manager manager, Host host) {
		super("BeldeLia-StatsR3Trans-"+host.id);
		this.manager = manager;
		this.host = host;
		// The thread starts from the constructor, so run begins as soon as the object exists.
		start();
	}

	/**
	 * Always returns true, so _check and the probe listener can return its result directly.
	 */
	private boolean add(R3Trans stat) {
		stats.add(stat);
		SRQuery q = new SRQuery("insert into srs_r3trans (tm,hostid,status,responsetime,output) values (?,?,?,?,?)",stat.time,host.id,stat.status,stat.duration,stat.output);
		manager.dbStats.queue(q);
		// With maxCache 1200 the limit is 1800, so the 1801st entry triggers freeCache, which
		// drops the 601 oldest entries.
		int maxLimit = (int)(maxCache*1.5);
		if (stats.size() > maxLimit) freeCache();
		return true;
	}
	
	private void freeCache() {
		Iterator<R3Trans> i = stats.iterator();
		try {
			// The count is taken once from the size at the start, and the iterator walks from the
			// head, which removes the oldest entries first.
			for (int x=0,count=stats.size()-maxCache; x<count && i.hasNext();x++) {
				i.next();
				i.remove();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// After trimming, the head is the oldest kept entry, and rows older than it are deleted so
		// the table keeps the same window as the cache.
		R3Trans oldestStat = stats.peek();
		if (oldestStat == null) return; 
		manager.dbStats.queue(new SRQuery("delete from srs_r3trans where hostid=? and tm<?",host.id,oldestStat.time));
		
	}
	
	public String getGraph(long time) {
		SRJson json = new SRJson();
		// Walks newest first and stops at the first entry not newer than time, so only entries
		// strictly after time are returned, in descending order.
		Iterator<R3Trans> i = stats.descendingIterator();
		// This local array shadows the field, which is why the code below uses this.stats.
		SRJsonNode node,stats = json.addArray("stats");
		R3Trans stat;
		while (i.hasNext()) {
			stat = i.next();
			if (stat.time <= time) break;
			node = new SRJsonNode();
			// Times are sent in seconds, the same unit that getResult takes when it looks up one
			// entry's output.
			node.add("t", stat.time/1000);
			node.add("s", stat.status);
			node.add("d", stat.duration);
			stats.addToArray(node);
		}
		json.add("hostid",host.id);
		json.add("hostname",host.name);
		json.add("hostalias",host.alias);
		json.add("total",this.stats.size());
		stat = this.stats.peekLast();
		// An empty history is reported through a placeholder R3Trans(0L), so the last* fields are
		// still present.
		if (stat == null) stat = new R3Trans(0L);
		json.add("lasttime",stat.time);
		json.add("lastduration",stat.duration);
		json.add("laststatus",stat.status);
		json.add("lastsuccess",stat.success);
		json.add("lastresult",stat.output);
		String jsonText = json.toString();
		String debugJson = jsonText;
		if (debugJson.length() > 500) debugJson = debugJson.substring(0, 500);
		Debugger.print(debugJson);
		return jsonText;
	}


	public R3Trans last() {
		// Returns a blank R3Trans instead of null when there is no history yet.
		if (stats.isEmpty()) return new R3Trans();
		return stats.peekLast();
	}


	private boolean _check() {
		final R3Trans trans = new R3Trans();
		// A local copy so the asynchronous listener uses the host that was current when the
		// request was made.
		final Host host = this.host;
		if (host == null) return add(trans.error("Host is not defined"));
		ProbeHandler probeHandler = host.getProbeIfConnected();
		if (probeHandler == null) return add(trans.error("Probe is not connected"));
		// The request is asynchronous, so _check returns true at once and the result is recorded
		// later when the listener runs.
		probeHandler.addRequest(new ProbeRequest("r3trans","r3trans",new ProbeRequestListener() {
			@Override
			public boolean completed(ProbeRequest request) {
				if (request.error || request.json == null) return add(trans.error(host.name+" "+request.errorText));
				JsonNode node,json;
				try {
					json = request.json;
					node = json.get("ok");
					// A reply without an ok field is treated as unrecognised; the raw response is
					// logged and an error is recorded.
					if (node == null || node.isNull()) {
						Debugger.print("R3Trans:"+request.response);
						return add(trans.error("Probe error"));						
					}
					trans.success = node.asBoolean();
					node = json.get("duration");
					// If duration or result is absent, get returns null and the resulting
					// exception is caught below and recorded as an error with its message.
					trans.duration = node.asLong();
					trans.output = json.get("result").asText();
					trans.status = (trans.success? R3Trans.StatusOK : R3Trans.StatusError);
				} catch (Exception e) {
					return add(trans.error(e.getMessage()));
				}
				return add(trans);
			}					
		}));
		return true;
	}

	/**
	 * Catches exceptions so that one failed check cannot end the run loop.
	 */
	private void check() {
		try {
			_check();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getResult(long time) {
		// time is in seconds and is compared with tm/1000, so time 12 matches a row stored with tm
		// 12000 to 12999.
		GenericTable table = manager.dbStats.getData("select output from srs_r3trans where hostid=? and tm/1000=?",host.id,time);
		if (table.error) return JsonUtils.error(table.errorMessage);
		if (table.isEmpty()) return JsonUtils.error("Nothing is returned");
		// Only the first matching row is used.
		table.next();
		String data = table.getString("output");
		return JsonUtils.success("output",data,"time",time);
	}

	private void readFromDB() {
		final GenericTable table = manager.dbStats.getData("select tm,status,responsetime,output from srs_r3trans where hostid=? order by tm",host.id);
		// A read error is only logged, and the loop below then finds no rows.
		if (table.error) Debugger.error("Statsr3Trans ["+host.name+" - "+host.alias+"] DB cannot be read");
		R3Trans trans;
		while (table.next()) {
			trans = new R3Trans();
			try {
				trans.duration = table.getLong("responsetime");
				trans.time = table.getLong("tm");
				trans.status = table.getByte("status");
				trans.output = table.getString("output");
				// Loaded rows are not queued to the database again and are not trimmed here.
				stats.add(trans);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		// The first check comes about seventy seconds after start: ten seconds before the load,
		// then sixty before each check.
		Utils.sleep(10000);
		readFromDB();
		while (true) {
			Utils.sleep(60000);
			check();
		}

	}

}
