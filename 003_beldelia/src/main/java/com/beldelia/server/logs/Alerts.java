/*
 * Tracks alerts in memory, keyed by their hash, in two maps: one for alerts that are not ignored
 * and one for ignored alerts. Producers hand alerts to queue(), which filters them and enqueues
 * them. The background thread drains that queue every five seconds through consume, consumeNext
 * and add, which merges each alert into an existing one or creates a new one. distributeAlerts
 * then recomputes the active counts and highest alert types for hosts, databases, instances,
 * systems and groups. Every database write goes through manager.database.queue. init must run
 * first: it seeds the id counter from the table and only then starts the thread, which begins by
 * reloading the ignored alerts.
 */
package com.beldelia.server.logs;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.host.SRAlert;
import com.beldelia.common.host.SRAlertCount;
import com.beldelia.common.host.SRAlertStatus;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.Data;
import com.beldelia.server.Manager;
import com.beldelia.server.Settings;
import com.beldelia.server.host.Host;
import com.beldelia.server.sap.Instance;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.system.SAPSystem;
import com.beldelia.server.system.SRGroup;
import com.beldelia.server.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs as its own named thread; the constructor only builds state and the AlertCreator, and init
 * is what starts the loop.
 */
public class Alerts extends Thread {

	/**
	 * Seeded with max(id) by getLastID; add increments before assigning, so when the stored
	 * maximum is 41 the next new alert gets id 42.
	 */
	private final AtomicLong nextID = new AtomicLong();

	private Manager manager;

	/**
	 * An alert is held in alerts or in ignoreds: ignore moves it across, and remove drops it from
	 * both.
	 */
	private ConcurrentHashMap<String, SRAlert> alerts;
	public ConcurrentHashMap<String, SRAlert> ignoreds;
	/**
	 * Filled by queue() from any thread and drained only by consume on the alert thread.
	 */
	private ConcurrentLinkedQueue<SRAlert> queue = new ConcurrentLinkedQueue<SRAlert>();

	/**
	 * Counts loop passes; updateDB runs on every tenth pass, which is about every 50 seconds at
	 * the 5 second sleep.
	 */
	private long tick = 0;

	/**
	 * Refreshed from a database count by calculateRemoved rather than counted in memory.
	 */
	private volatile long removedCount = 0;
	/**
	 * add increments it for each new alert, and distributeAlerts overwrites it with a full
	 * recount.
	 */
	private volatile int activeAlertCount = 0;

	/**
	 * Scratch tables rebuilt on every distributeAlerts: counters keyed by prefix and id, such as
	 * "s_12", and the highest alert type seen per key.
	 */
	private HashMap<String, Integer> map = new HashMap<String, Integer>();
	private HashMap<String, Byte> mapMaxType = new HashMap<String, Byte>();

	/**
	 * Maps a status hash to its status object; activate fills it and deactivate empties it.
	 */
	public ConcurrentHashMap<String, SRAlertStatus> actives = new ConcurrentHashMap<>();
	public SRAlertCount activeCounts = new SRAlertCount();

	/**
	 * Interval timers that gate the periodic work in run and saveAlertTotals.
	 */
	private Time timeClearOld = new Time();
	private Time timeSaveTotals = new Time();
	private Time timeCheckIgnoreDurations = new Time();

	public AlertCreator creator;

	/**
	 * The maps and the creator are ready after construction, but no alert is consumed until init
	 * starts the thread.
	 */
	public Alerts(Manager manager) {
		this.manager = manager;
		super.setName("BeldeLia-Alerts");
		alerts = new ConcurrentHashMap<String, SRAlert>();
		ignoreds = new ConcurrentHashMap<String, SRAlert>();

		creator = new AlertCreator(this);
	}

	/**
	 * If the last id cannot be read the thread is never started; queue() still accepts alerts, but
	 * nothing drains them.
	 */
	public void init() {
		manager.systems.healthy();

		if (!getLastID()) {
			log("[FATAL] Cannot get last id from alerts database");
			return;
		}

		start();
	}

	@Override
	public void run() {
		// Reloading and distributing before the first sleep makes the counts include the restored
		// ignored alerts right away.
		readFromDB();
		distributeAlerts();

		while (true) {
			Utils.sleep(5000);

			tick++;

			//Bir kazaya ihtimal verip try catch koymadım. Hata olursa artık patlasın.
			consume();

			// Runs after consume so that the counters include the alerts just merged.
			distributeAlerts();

			// Old inactive alerts are cleared every ten minutes, and expired ignores are checked
			// hourly.
			if (timeClearOld.elapsed(600000)) {
				clearOld();
			}


			if (timeCheckIgnoreDurations.elapsed(3600000)) {
				checkIgnoreDurations();
			}


			if (tick % 10 == 0) {
				updateDB();
			}

		}
	}

	/**
	 * Returns false only when nothing was queued. poll can still yield null if the queue empties
	 * between the check and the poll. The counter caps one pass: the check fails up to count 1000,
	 * so at most 1002 alerts are handled and the rest wait for the next five second pass.
	 */
	private boolean consume() {
		log("Consume");
		if (queue.isEmpty()) {
			return false;
		}

		int count = 0;

		while (!queue.isEmpty()) {
			SRAlert a = queue.poll();

			if (a == null) {
				return true;
			}

			consumeNext(a);

			if (count++ > 1000) {
				break;
			}
		}

		log("Consume finished");

		return true;
	}

	/**
	 * Zero timestamps fall back to createTime and null texts become empty strings before the
	 * insert. The id is concatenated into the SQL, and the other 28 values are bound in the same
	 * order as the column list, so columns, placeholders and arguments must change together.
	 */
	private void addToDB(SRAlert a) {

		if (a.lastActivity <= 0) {
			a.lastActivity = a.createTime;
		}

		if (a.statusChangeTime <= 0) {
			a.statusChangeTime = a.createTime;
		}

		if (a.eventTime <= 0) {
			a.eventTime = a.createTime;
		}

		if (a.details == null) {
			a.details = "";
		}

		if (a.exceptionMessage == null) {
			a.exceptionMessage = "";
		}

		if (a.stackTrace == null) {
			a.stackTrace = "";
		}

		if (a.info == null) {
			a.info = "";
		}

		String sql = ""
				+ "insert into alerts("
				+ "id,"
				+ "type, "
				+ "typename, "
				+ "sid,"
				+ "gids,"
				+ " scode, "
				+ "hostid, "
				+ "hostname, "
				+ "hostip, "
				+ "instanceid, "
				+ "inr, "
				+ "dbid,"
				+ "port, "
				+ "message, "
				+ "details, "
				+ "info, "
				+ "exceptionmessage, "
				+ "stacktrace,  "
				+ "tracefile, "
				+ "createtime, "
				+ "eventtime,"
				+ "statuschangetime,"
				+ "statushash,"
				+ "lastactivity, "
				+ "mailsent, "
				+ "mailcreated, "
				+ "notified, "
				+ "hash,"
				+ "code "
				+ ") "

				+ "values("
				+ a.id + ","
				+ "?,?,?,?,?,"
				+ "?,?,?,?,?,"
				+ "?,?,?,?,?,"
				+ "?,?,?,?,?,"
				+ "?,?,?,?,?,"
				+ "?,?,?)";

		SRQuery q = new SRQuery(
				sql,
				a.type, a.typeName(), a.SID, a.gids(), a.scode,
				a.hostID, a.hostName, a.hostIP,
				a.instanceID, a.instanceNr,
				a.dbID,a.port,
				a.message, a.details, a.info,
				a.exceptionMessage, a.stackTrace, a.traceFile, a.createTime, a.eventTime, a.statusChangeTime, a.status.hash, a.lastActivity,
				a.mailSent, a.mailCreated, a.notified,
				a.hash, a.code
		);

		log(q.query);
		// The insert is only queued here, so the row can appear after the alert is already in
		// memory.
		manager.database.queue(q);
	}

	/**
	 * Alerts that arrive with ignored set, as rows reloaded by readFromDB do, go straight into
	 * ignoreds and keep their stored id without being inserted again. Otherwise an alert whose
	 * hash is already ignored is dropped. New alerts take the host's mail, SMS and call flags,
	 * default their status hash to the message hash, and get the next id. Other alerts sharing
	 * that status are deactivated before this one is activated.
	 */
	private void add(SRAlert a) {
		SRFileLogger.logDaily("AlertAdd", "Q.Size:"+queue.size()+" NextID:"+nextID.get()+" SID:"+a.scode+" Host:"+a.hostName+" Code:"+a.code+" Type:"+a.type+" Message:"+a.message);

		if (a.ignored > 0) {
			ignoreds.put(a.hash, a);
			return;
		}


		if (ignoreds.containsKey(a.hash)) {
			return;
		}

		Host host = manager.hosts.get(a.hostID);
		if (host != null) {
			a.sendMail = host.sendMail;
			a.sendSMS = host.sendSMS;
			a.sendCall = host.sendCall;
		}

		if(a.status.hash == null || a.status.hash.isBlank())a.status.hash = a.messageHash;

		a.id = nextID.incrementAndGet();

		deactivateOtherLevels(a);

		alerts.put(a.hash, a);

		// Probe alerts keep their own activity time; all others are stamped with the current time.
		a.lastActivity = a.fromProbe?a.lastActivity:System.currentTimeMillis();
		addAvailability(a, a.id);
		activate(a);

		alerts.put(a.hash, a);
		addToDB(a);

		// This count is provisional until the next distributeAlerts recounts it.
		activeAlertCount++;
	}

	/**
	 * checkWait runs first because it can change the type and hash used for the lookups below.
	 * Alerts with a type below 1 are dropped. If the hash matches an ignored alert, only that
	 * stored alert is refreshed and activated, and the incoming object is discarded. If it matches
	 * a live alert, the activity time and info are merged into it, and permanent is only ever set,
	 * never cleared. Returns true when an alert was added or merged.
	 */
	private boolean consumeNext(SRAlert a) {

		long now = System.currentTimeMillis();

		checkWait(a);

		if (a.type < 1) {
			return false;
		}

		SRAlert x = ignoreds.get(a.hash);

		if (x != null) {
			a.ignored = x.ignored;
			x.lastActivity = a.lastActivity>0?a.lastActivity:now;
			addAvailability(a, x.id);
			activate(x);
			return false;
		}

		SRAlert A = alerts.get(a.hash);
		if (A == null) {
			add(a);
		} else {

			A.lastActivity = a.lastActivity>0?a.lastActivity:now;
			A.info = a.info;

			if (a.permanent) {
				A.permanent = true;
			}

			addAvailability(a, A.id);
			activate(A);
		}

		return true;
	}

	/**
	 * For settings with wait, the type comes from how long the same message hash has already been
	 * present. For example, if the oldest matching alert has an eventTime ten minutes ago,
	 * setting.getType receives 600000 and eventTime becomes that older time. With no match, min
	 * stays at now and the duration is 0.
	 */
	private void checkWait(SRAlert alert) {
		if (!alert.setting.wait) {
			return;
		}

		long now = System.currentTimeMillis();
		long min = now;
		int found = 0;

		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			if (!a.messageHash.equals(alert.messageHash)) {
				continue;
			}

			if (a.eventTime < min) {
				min = a.eventTime;
			}

			found++;
		}

		long duration = now - min;
		alert.type = alert.setting.getType(duration);
		alert.eventTime = min;
		// Rehashed so that the hash reflects the new type and eventTime before consumeNext looks
		// it up.
		alert.hash();

		SRFileLogger.logDaily("alertwait", alert.message + " Type:" + alert.type + " Duration:" + duration + " Found:" + found);
	}

	/**
	 * Returns false and drops the alert during global maintenance, when the alert itself is marked
	 * for maintenance, when its setting is disabled, or when its host is in maintenance, unless
	 * the code is 200. Accepted alerts are only enqueued, and the alert thread processes them
	 * within about five seconds.
	 */
	public boolean queue(SRAlert a) {
		SRFileLogger.logDaily("AlertQueue", "Size:"+queue.size()+" SID:"+a.scode+" Host:"+a.hostName+" Code:"+a.code+" Type:"+a.type+" Message:"+a.message+" AlertMaintenance:"+a.maintenance);
		if (Data.maintenance) {
			return false;
		}

		if (a.maintenance) {
			return false;
		}

		if (a.setting.disabled) {
			return false;
		}

		Host host = manager.hosts.get(a.hostID);
		if (host != null) {
			if (host.maintenance > 0 && a.code != 200) {
				return false;
			}
		}

		if (a.SID > 0 && a.scode.isEmpty()) {
			a.scode = manager.systems.code(a.SID);
		}

		// Probe alerts keep the hash they arrived with; all others are hashed here.
		if(!a.fromProbe)a.hash();

		if (a.eventTime < 1) {
			a.eventTime = a.createTime;
		}

		queue.add(a);
		return true;
	}

	/**
	 * Clears only the active flag and leaves alerts in their maps, so the counts change at the
	 * next distributeAlerts.
	 */
	public void deactivateByHost(long hostID) {
		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			if (a.hostID != hostID) {
				continue;
			}

			a.status.active = false;

		}

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert a = me.getValue();
			if (a.hostID != hostID) {
				continue;
			}

			a.status.active = false;
		}

	}

	/**
	 * Same as deactivateByHost, matching on the system id.
	 */
	public synchronized void deactivateBySystem(long SID) {
		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			if (a.SID != SID) {
				continue;
			}

			a.status.active = false;

		}

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert a = me.getValue();
			if (a.SID != SID) {
				continue;
			}

			a.status.active = false;
		}

	}

	/**
	 * Same again, matching on the alert code.
	 */
	public synchronized void deactivateByCode(int code) {
		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			if (a.code != code) {
				continue;
			}

			a.status.active = false;
		}

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert a = me.getValue();
			if (a.code != code) {
				continue;
			}

			a.status.active = false;
		}
	}

	/**
	 * Does nothing when the hash is not in actives. Otherwise it removes the status from actives
	 * and then clears the flag on alerts in both maps whose status compares equal to the hash.
	 */
	public void deactivate(String hash) {
		SRAlertStatus s = actives.get(hash);

		if (s == null) {
			return;
		}

		actives.remove(hash);
		s.active = false;


		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			if (!a.status.equals(hash)) {
				continue;
			}
			
			a.status.active = false;
		}

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert a = me.getValue();
			if (!a.status.equals(hash)) {
				continue;
			}

			a.status.active = false;
		}
	}

	/**
	 * status.check() decides whether the alert may become active. Other alerts sharing the status
	 * hash are switched off only when this status goes from inactive to active, which keeps one
	 * active alert per status hash.
	 */
	private void activate(SRAlert a) {
		if (!a.status.check()) {
			return;
		}

		actives.put(a.status.hash, a.status);

		if (!a.status.active) {
			a.status.active = true;
			deactivateOtherLevels(a);
		}

		a.status.active = true;
	}

	/**
	 * Matching is by status hash, and the alert itself is skipped by identity.
	 */
	private void deactivateOtherLevels(SRAlert a) {
		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert A = me.getValue();
			if (A == a) {
				continue;
			}

			if (!A.status.equals(a.status.hash)) {
				continue;
			}

			A.status.active = false;
		}

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert A = me.getValue();
			if (A == a) {
				continue;
			}

			if (!A.status.equals(a.status.hash)) {
				continue;
			}

			A.status.active = false;
		}
	}

	/**
	 * Drops the alert from both maps, clears its ignore time and records the removal time and user
	 * in the table. It then refreshes the removed count and the distributed counts.
	 */
	public CallResult remove(SRAlert a, String removedby) {
		alerts.remove(a.hash);
		ignoreds.remove(a.hash);
		a.ignored = 0;

		long removed = System.currentTimeMillis();

		SRQuery q = new SRQuery("update alerts set removed=?, ignored=0,removedby=? where id=?", removed, removedby, a.id);
		manager.database.queue(q);

		calculateRemoved();
		distributeAlerts();
		return CallResult.success();
	}

	/**
	 * A negative duration is clamped to 0. ignored holds the moment ignoring began, and
	 * ignoreEnded later uses it with ignoreDuration to expire the ignore.
	 */
	public CallResult ignore(SRAlert a, long duration) {
		alerts.remove(a.hash);
		ignoreds.put(a.hash, a);

		long now = System.currentTimeMillis();

		if (duration < 0) {
			duration = 0;
		}

		a.ignored = now;
		a.ignoreDuration = duration;

		distributeAlerts();

		SRQuery q = new SRQuery("update alerts set ignored=?,ignoreduration=? where id=?", now, duration, a.id);
		manager.database.queue(q);

		return CallResult.success();
	}

	/**
	 * Removes only inactive alerts in groups the user may see. Removing from a ConcurrentHashMap
	 * while iterating it is allowed, because its iterators are weakly consistent. The removal time
	 * is concatenated into the SQL, and the user name is bound.
	 */
	public CallResult clearInactive(User u) {
		ArrayList<SRAlert> removeds = new ArrayList<SRAlert>();

		long now = System.currentTimeMillis();
		ArrayList<Long> removedids = new ArrayList<>();

		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert A = me.getValue();

			if (A.active()) {
				continue;
			}
			
			if (!u.groupAllowed(A.gids.keySet())) {
				continue;
			}

			removeds.add(A);
			removedids.add(A.id);
			alerts.remove(A.hash);
		}

		if (removeds.isEmpty()) {
			return CallResult.success();
		}

		String sql = "update alerts set removed=" + now + ",removedby=?, ignored=0 where id in(" + Utils.join(",", removedids) + ")";

		Debugger.error("Alerts.clearInactive " + sql);
		
		SRQuery q = new SRQuery(sql, u.name);
		manager.database.queue(q);

		distributeAlerts();
		calculateRemoved();

		return CallResult.success();
	}

	/**
	 * Removes inactive alerts whose last activity is older than the auto-remove timeout plus the
	 * alert's own period. For example, with a one day timeout and a one hour period, an alert goes
	 * once its lastActivity is 25 hours or more in the past. The removal is recorded under the
	 * fixed user name.
	 */
	public CallResult clearOld() {

		String user = "beldelia";

		long now = System.currentTimeMillis();

		long remove = now - Settings.getLong("param-timeout-alert-autoremove");

		ArrayList<Long> removedids = new ArrayList<>();

		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert A = me.getValue();

			if (A.active()) {
				continue;
			}

			long alertperiod = A.setting.period.time;
			if (A.lastActivity > remove - alertperiod) {
				continue;
			}

			removedids.add(A.id);
			alerts.remove(A.hash);
		}

		if (removedids.isEmpty()) {
			return CallResult.success();
		}

		String sql = "update alerts set removed=?,removedby=?, ignored=0 where id in(" + Utils.join(",", removedids) + ")";

		SRQuery q = new SRQuery(sql, now, user);

		Debugger.error("Alerts.clearOld " + sql);
		
		manager.database.queue(q);

		distributeAlerts();
		calculateRemoved();

		return CallResult.success();
	}

	/**
	 * Catches and logs any exception so that an expiry error cannot end the alert thread.
	 */
	private void checkIgnoreDurations() {
		try {
			_checkIgnoreDurations();
		} catch (Exception x) {
			Debugger.error(Utils.exception(x));
		}
	}

	/**
	 * Expired ignores are marked removed in the table and dropped, not returned to the live map.
	 * Returns true when at least one expired.
	 */
	private boolean _checkIgnoreDurations() {
		ArrayList<Long> removeIDs = new ArrayList<>();

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert A = me.getValue();

			if (!A.ignoreEnded()) {
				continue;
			}

			removeIDs.add(A.id);
			A.ignored = 0;
			ignoreds.remove(A.hash);
		}

		if (removeIDs.isEmpty()) {
			return false;
		}

		String ids = Utils.join(",", removeIDs);
		distributeAlerts();
		
		Long now = System.currentTimeMillis();
		String sql = "update alerts set removed=?,ignored=0 where id in(" + ids + ")";
		manager.database.queue(new SRQuery(sql, now));

		calculateRemoved();
		return true;
	}

	/**
	 * Like an expiry, but only for alerts in groups the user may see, and the user is recorded as
	 * the remover.
	 */
	public CallResult clearIgnoreds(User u) {
		ArrayList<Long> ids = new ArrayList<>();

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert a = me.getValue();

			if (!u.groupAllowed(a.gids.keySet())) {
				continue;
			}

			ids.add(a.id);
			a.ignored = 0;
			ignoreds.remove(a.hash);
		}
		
		if (ids.isEmpty()) {
			return CallResult.success();
		}

		String ids_string = Utils.join(",", ids);

		distributeAlerts();

		Long now = System.currentTimeMillis();
		String sql = "update alerts set removed=?,ignored=0,removedby=? where id in(" + ids_string + ")";
		SRQuery q = new SRQuery(sql, now, u.name);
		manager.database.queue(q);

		calculateRemoved();

		return CallResult.success();
	}

	/**
	 * Skipped when availabilityType is below 1. The record uses the incoming alert's createTime
	 * but the id of the alert that is kept, so merged repeats are attributed to the stored alert.
	 */
	private void addAvailability(SRAlert alert, long alertID) {
		if (alert.availabilityType < 1) {
			return;
		}

		manager.availability.add(alert.createTime, alert.availabilityType, alert.itemID, false, alertID);
	}

	/**
	 * Writes the current time as lastactivity for every alert in either map that was active within
	 * the last 30 seconds. The separator starts as a space, so ids 5 and 9 produce " 5,9". Returns
	 * false when no id qualifies.
	 */
	private boolean updateDB() {
		long now = System.currentTimeMillis();

		int count = 0;
		char q = ' ';
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert a = me.getValue();

			if (a.lastActivity < now - 30000) {
				continue;
			}

			sb.append(q).append(a.id);
			count++;

			q = ',';
		}

		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			if (a.lastActivity < now - 30000) {
				continue;
			}

			sb.append(q).append(a.id);
			count++;

			q = ',';
		}

		if (count <= 0) {
			return false;
		}

		String sql = "update alerts set lastactivity=? where id in(" + sb.toString() + ")";
		SRQuery query = new SRQuery(sql, now);
		manager.database.queue(query);
		return true;
	}

	public long removedCount() {
		return removedCount;
	}

	/**
	 * Runs a synchronous count query, so it waits on the database.
	 */
	private boolean calculateRemoved() {
		removedCount = manager.database.selectID("select count(id) from alerts where removed!=0");

		return true;
	}

	/**
	 * Fails on a query error, an empty result or a negative value from getFirstLongNegativeOnFail,
	 * and init then does not start the thread.
	 */
	private boolean getLastID() {

		String sql = "select max(id) as maxid from alerts";
		GenericTable t = manager.database.getData(sql);

		if (t.error || t.isEmpty()) {
			return false;
		}

		long next = t.getFirstLongNegativeOnFail();

		if (next < 0) {
			return false;
		}

		nextID.set(next);
		log("Next ID:" + nextID.get());
		return true;
	}

	/**
	 * Codes below 1 are stored as 1, and each row gets a default AlertSetting. Because ignored is
	 * above 0 for every row, add places them straight into ignoreds under their stored ids. An
	 * exception stops loading the remaining rows, and the method returns false.
	 */
	private boolean readFromDB() {
		calculateRemoved();

		//Load only ignored alerts that have not been removed.
		String sql = "select id,type,typename,sid,scode,hostid,hostname,hostip,instanceid,inr,dbid,port,message,details,info,exceptionmessage,stacktrace,tracefile,createtime,eventtime,statuschangetime,mailsent,mailcreated,notified,ignored,hash,lastactivity,code,smssent,callsent,published,statushash,gids,ignoreduration,templateid "
				+ " from alerts"
				+ " where removed=0 and ignored>0";

		GenericTable t = manager.database.getData(sql);

		if (t.error) {
			SRFileLogger.logDaily("AlertRead", "ERROR - Alerts cannot be read from DB");
			return Debugger.error("Alerts cannot be read from DB");
		}

		try {
			while (t.next()) {

				int code = t.getInt("code");
				if (code < 1) {
					code = 1;
				}

				AlertSetting alertSetting = new AlertSetting();

				SRAlert a = new SRAlert(code, alertSetting);

				a.id = t.getLong("id");
				a.message = t.getString("message");
				a.type = t.getByte("type");

				a.SID = t.getInt("sid");
				a.scode = t.getString("scode");
				a.hostID = t.getInt("hostid");
				a.hostName = t.getString("hostname");
				a.hostIP = t.getString("hostip");
				a.instanceID = t.getInt("instanceid");
				a.instanceNr = t.getString("inr");
				a.templateID = t.getInt("templateid");
				a.dbID = t.getInt("dbid");
				a.port = t.getInt("port");

				a.message = t.getString("message");
				a.details = t.getString("details");
				a.info = t.getString("info");
				a.exceptionMessage = t.getString("exceptionmessage");
				a.stackTrace = t.getString("stacktrace");
				a.traceFile = t.getString("tracefile");
				a.createTime = t.getLong("createtime");
				a.eventTime = t.getLong("eventtime");
				a.statusChangeTime = t.getLong("statuschangetime");
				a.mailSent = t.getLong("mailsent");
				a.mailCreated = t.getLong("mailcreated");
				a.smsSent = t.getLong("smssent");
				a.callSent = t.getLong("callsent");
				a.notified = t.getLong("notified");

				a.hash = t.getString("hash");

				a.ignored = t.getLong("ignored");
				a.ignoreDuration = t.getLong("ignoreduration");

				a.lastActivity = t.getLong("lastactivity");

				a.status.setHash(t.getString("statushash"));

				a.setGIDs(t.getString("gids"));

				// Recomputes the hash from the loaded fields, replacing the stored hash read
				// above.
				a.hash();

				SRFileLogger.logDaily("AlertRead", "ADD [ "+a.id+" ] "+a.message);
				add(a);
			}

			return true;
		} catch (Exception x) {
			SRFileLogger.logDaily("AlertRead", "ERROR - "+Utils.exception(x));
			Debugger.error("Alerts.readFromDB " + Utils.exception(x));
		}

		return false;
	}

	/**
	 * Looks in the live map first and falls back to the ignored map.
	 */
	public SRAlert get(String hash) {
		SRAlert a = alerts.get(hash);

		if (a == null) {
			a = ignoreds.get(hash);
		}

		return a;
	}

	/**
	 * Linear scan of both maps, because they are keyed by hash and not by id.
	 */
	public SRAlert get(long id) {
		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			if (a.id == id) {
				return a;
			}
		}

		for (Map.Entry<String, SRAlert> me : ignoreds.entrySet()) {
			SRAlert a = me.getValue();
			if (a.id == id) {
				return a;
			}
		}

		return null;
	}

	private void log(String t) {
		SRFileLogger.logDaily("Alerts", t);
	}

	/**
	 * Counts only the live map, including inactive alerts but not ignored ones.
	 */
	public int size() {
		return alerts.size();
	}

	public int activeAlerts() {
		return activeAlertCount;
	}

	/**
	 * Counts only active alerts in the live map that are not ignored. "ht_" keys count every alert
	 * of a host, while "h_" keys count only alerts tied to the host alone, with no instance or
	 * database. Hosts are filled before systems, and systems before groups, because each level
	 * sums the one below it.
	 */
	private void distributeAlerts() {
		log("Distribute alerts");
		int active = 0;
		map.clear();
		mapMaxType.clear();

		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();

			if (a.ignored > 0) {
				continue;
			}

			if (!a.active()) {
				continue;
			}

			active++;

			map.put("total_"+a.type, map.getOrDefault("total_"+a.type, 0)+1);
			map.put("i_"+a.instanceID, map.getOrDefault("i_"+a.instanceID, 0)+1);
			map.put("d_"+a.dbID, map.getOrDefault("d_"+a.dbID, 0)+1);
			map.put("s_"+a.SID, map.getOrDefault("s_"+a.SID, 0)+1);
			map.put("ht_"+a.hostID, map.getOrDefault("ht_"+a.hostID, 0)+1);

			if (a.instanceID < 1 && a.dbID < 1 && a.hostID > 0) {
				map.put("h_"+a.hostID, map.getOrDefault("h_"+a.hostID, 0)+1);
				
				if(mapMaxType.getOrDefault("hmax_"+a.hostID, (byte)0) < a.type)mapMaxType.put("hmax_"+a.hostID, a.type);
			}
			
			if(a.hostID > 0) {}
				
			byte imax = mapMaxType.getOrDefault("imax_"+a.instanceID, (byte)0);
			byte dmax = mapMaxType.getOrDefault("dmax_"+a.dbID, (byte)0);
			byte smax =mapMaxType.getOrDefault("smax_"+a.SID, (byte)0);
			byte htmax = mapMaxType.getOrDefault("htmax_"+a.hostID, (byte)0);
			
			if(imax < a.type)mapMaxType.put("imax_"+a.instanceID, a.type);
			if(dmax < a.type)mapMaxType.put("dmax_"+a.dbID, a.type);
			if(smax < a.type)mapMaxType.put("smax_"+a.SID, a.type);
			if(htmax < a.type)mapMaxType.put("htmax_"+a.hostID, a.type);

		}

		// Types 0 to 4 fill the five severity counters; other types count only toward the active
		// total.
		activeCounts.unknown = map.getOrDefault("total_0",0);
		activeCounts.info = map.getOrDefault("total_1", 0);
		activeCounts.warning = map.getOrDefault("total_2", 0);
		activeCounts.critical = map.getOrDefault("total_3", 0);
		activeCounts.fatal = map.getOrDefault("total_4",0);
		
		for (Map.Entry<Integer, Host> me : manager.hosts.all().entrySet()) {
			Host h = me.getValue();
			h.activeAlerts = map.getOrDefault("h_"+h.id, 0);
			h.maxAlertType =mapMaxType.getOrDefault("hmax_"+h.id, (byte)0);
			h.totalActiveAlerts = map.getOrDefault("ht_"+h.id, 0);
			h.totalMaxAlertType = mapMaxType.getOrDefault("htmax_"+h.id, (byte)0);
		}

		for (Map.Entry<Integer, SRDatabase> me : manager.databases.list().entrySet()) {
			SRDatabase db = me.getValue();
			db.activeAlerts = map.getOrDefault("d_"+db.id, 0);
			db.maxAlertType = mapMaxType.getOrDefault("dmax_"+db.id, (byte)0);
		}

		for (Map.Entry<Integer, Instance> me : manager.instances.all().entrySet()) {
			Instance i = me.getValue();
			i.activeAlerts = map.getOrDefault("i_"+i.id, 0);
			i.maxAlertType = mapMaxType.getOrDefault("imax_"+i.id, (byte)0);
		}

		for (Map.Entry<Integer, SAPSystem> me : manager.systems.getSystems().entrySet()) {
			SAPSystem s = me.getValue();
			// A system's count is its own "s_" count plus each host's host-only count. For
			// example, 2 alerts tagged with the system and 1 host-only alert on one of its hosts
			// give 3. The highest type is taken across both.
			int count = map.getOrDefault("s_"+s.id, 0);
			
			byte maxAlertType = mapMaxType.getOrDefault("smax_"+s.id, (byte)0);

			for (Map.Entry<Integer, Host> me2 : s.getHosts().entrySet()) {
				Host h = me2.getValue();
				count += h.activeAlerts;
				if(h.maxAlertType > maxAlertType)maxAlertType = h.maxAlertType;
			}

			s.activeAlerts = count;
			s.maxAlertType = maxAlertType;
		}
		
		for(Map.Entry<Integer, SRGroup> me:manager.groups.list().entrySet()){
			SRGroup g = me.getValue();
			int count = 0;
			byte maxAlertType = 0;
			
			for(Map.Entry<Integer, SAPSystem> me2:g.systems().entrySet()){
				SAPSystem s = me2.getValue();
				count += s.activeAlerts;
				if(s.maxAlertType>maxAlertType)maxAlertType = s.maxAlertType;
			}
			
			g.activeAlerts = count;
			g.maxAlertType = maxAlertType;
		}
		
		activeAlertCount = active;
		
		saveAlertTotals();
		
		log("Distribute alerts finished");
	}
	
	/**
	 * Writes at most one snapshot per timer interval to the statistics database. total is the
	 * whole live map, inactive alerts included.
	 */
	private void saveAlertTotals(){
		if(!timeSaveTotals.elapsed(60000)){
			return;
		}
		
		SRQuery q = new SRQuery(
				"insert into srs_total_alerts(tm,total,active,unknown,info,warning,critical,fatal,datetime) "
						+ "                      values(?,?,?,?,?,?,?,?,?)",
				System.currentTimeMillis(),
				alerts.size(),
				activeAlerts(),
				activeCounts.unknown,activeCounts.info,activeCounts.warning,activeCounts.critical,activeCounts.fatal,
				Utils.sapTimeNow()
		);
		
		manager.dbStats.queue(q);
	}

	/**
	 * Uses OR logic over the live map only: an alert matches on the first positive argument that
	 * equals its field. Non-positive arguments are ignored, so passing all zeros returns an empty
	 * list.
	 */
	public ArrayList<SRAlert> filter(int sid, long hid, int iid, int dbid) {
		ArrayList<SRAlert> list = new ArrayList<>();

		for (Map.Entry<String, SRAlert> me : alerts.entrySet()) {
			SRAlert a = me.getValue();
			boolean b = false;

			if (sid > 0 && a.SID == sid) {
				b = true;
			} else {
				if (hid > 0 && a.hostID == hid) {
					b = true;
				} else {
					if (iid > 0 && a.instanceID == iid) {
						b = true;
					} else {
						if (dbid > 0 && a.dbID == dbid) {
							b = true;
						}
					}
				}
			}

			if (b) {
				list.add(a);
			}
		}

		return list;
	}

	/**
	 * Returns a new list, so later changes to the map do not alter it.
	 */
	public ArrayList<SRAlert> asArrayList() {
		ArrayList<SRAlert> list = new ArrayList<>();
		list.addAll(alerts.values());
		return list;
	}

	/**
	 * Returns the live map itself, not a copy.
	 */
	public ConcurrentHashMap<String, SRAlert> alerts() {
		return alerts;
	}

        /**
         * Lists the ignored alerts in groups the user may see.
         */
        public ArrayList<SRAlert> ignoreds(User u){
            ArrayList<SRAlert> list = new ArrayList<>();
            
            for(Map.Entry<String, SRAlert> me:ignoreds.entrySet()){
            	SRAlert a = me.getValue();
            	
                if(!u.groupAllowed(a.gids.keySet())){
                    continue;
                }
                
                list.add(a);
            }
            
            return list;
        }

	/**
	 * Counts the same ignored alerts that ignoreds(User) lists.
	 */
	public int ignoredTotal(User u){
		int total = 0;
		for(Map.Entry<String, SRAlert> me:ignoreds.entrySet()){
			SRAlert A = me.getValue();
			if(!u.groupAllowed(A.gids.keySet())){
				continue;
			}
			total++;
		}
		return total;
	}
	
	public Manager manager(){
		return manager;
	}
}
