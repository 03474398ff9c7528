/*
 * Holds one alert and derives its identity and state from its fields. hash() builds messageHash
 * from the item and texts, then hash from messageHash plus the level, so two alerts that differ
 * only in level share messageHash but not hash. The activation key in the alert's SRAlertStatus is
 * set by activate() or generateStatusHash(). active() combines that status with permanent,
 * lastActivity and the setting's period. clone(byte) copies every field for another level and
 * rehashes, and the ignore fields drive ignoreEnded() and ignoreRemaining().
 */
package com.beldelia.common.host;

import com.beldelia.common.utils.Utils;

import java.util.HashMap;
import java.util.stream.Collectors;

/**
 * One alert: the item it belongs to (system, host, instance, database), its level and code, its
 * texts and times (epoch milliseconds), and the notification and ignore state kept with it in the
 * alerts table.
 */
public class SRAlert {

	/**
	 * An alert counts as active while it was seen within twice its check period, and never for
	 * less than this.
	 */
	private static final long MIN_ACTIVE_WINDOW = 10 * 60 * 1000L;

	public long id = 0;
	/** Level: 0 unknown, 1 info, 2 warning, 3 critical, 4 fatal. */
	public byte type = 0;
	public int code = 0;
	public AlertSetting setting;
	/**
	 * Each alert starts with its own status object, inactive and without a key, until activate()
	 * sets one.
	 */
	public SRAlertStatus status = new SRAlertStatus();

	public int templateID = 0;
	public String templateName = "";

	public int SID = 0;
	public String scode = "";
	/** Group ids of the alert, used as a set; values are not used. */
	public HashMap<Integer, Long> gids = new HashMap<>();
	public int hostID = 0;
	public String hostName = "";
	public String hostIP = "";
	public int instanceID = 0;
	public String instanceNr = "";
	public int dbID = 0;
	public int port = 0;
	/** Id of the item for availability records. */
	public int itemID = 0;
	/** Availability type (2 host, 3 instance, 4 database, 7 port ...); below 1 means none. */
	public byte availabilityType = 0;

	public String message = "";
	public String details = "";
	public String info = "";
	public String exceptionMessage = "";
	public String stackTrace = "";
	public String traceFile = "";

	public long createTime = 0;
	public long eventTime = 0;
	public long statusChangeTime = 0;
	/**
	 * Volatile so that a reader on another thread, such as active(), sees the latest time written.
	 */
	public volatile long lastActivity = 0;
	/** Last time a probe reported the alert (probe alerts only). */
	public long updated = 0;

	/** Identifies the alert at its level; alerts with the same hash are one alert. */
	public String hash = "";
	/** Identifies the alert's item and message, whatever the level. */
	public String messageHash = "";

	/**
	 * All three notification channels are on by default.
	 */
	public boolean sendMail = true;
	public boolean sendSMS = true;
	public boolean sendCall = true;
	public long mailSent = 0;
	public long mailCreated = 0;
	public long smsSent = 0;
	public long callSent = 0;
	public long notified = 0;

	/** Time the alert was ignored, 0 if not ignored. */
	public long ignored = 0;
	/** How long the ignore lasts in milliseconds; 0 for no end. */
	public long ignoreDuration = 0;

	public boolean maintenance = false;
	public boolean permanent = false;
	public boolean fromProbe = false;

	public SRAlert(int code, AlertSetting setting) {
		this.code = code;
		this.setting = setting;
	}

	/**
	 * Computes messageHash from the item and texts (code, SID, host, instance, database, port,
	 * message, details) and hash from messageHash and the level. Returns hash.
	 */
	public String hash() {
		// Every field in this string changes messageHash, and type is left out so the level only
		// enters hash below; changing the fields or their order changes every hash computed from
		// them.
		messageHash = Utils.hash(code + "_" + SID + "_" + hostID + "_" + instanceID + "_" + dbID + "_" + port
				+ "_" + message + "_" + details);
		// Example: the same item and message at levels 2 and 3 give one messageHash and two
		// different hashes.
		hash = Utils.hash(messageHash + "_" + type);
		return hash;
	}

	/**
	 * Gives the alert an activation key: it stays active until deactivated by that key.
	 */
	public void activate(String key) {
		status.setHash(key);
	}

	/**
	 * Uses the message hash as activation key.
	 */
	public void activate() {
		// Hashes are computed only when none exist yet, so a messageHash computed earlier is used
		// even if the texts have changed since.
		if (messageHash == null || messageHash.isBlank()) hash();
		status.setHash(messageHash);
	}

	/**
	 * Computes the hashes and makes the message hash the activation key; returns that key.
	 */
	public String generateStatusHash() {
		// Unlike activate(), this always recomputes, so the key reflects the current texts.
		hash();
		status.setHash(messageHash);
		return status.hash;
	}

	/**
	 * Permanent alerts are always active. Others are active while their status is on and they
	 * were seen within twice the check period of their setting (at least 10 minutes).
	 */
	public boolean active() {
		if (permanent) return true;
		if (!status.active) return false;
		// A missing setting or period counts as 0, which leaves only the 10-minute minimum.
		long period = setting == null || setting.period == null ? 0 : setting.period.time;
		// Example: a 15-minute period gives a 30-minute window, while a 2-minute period gives 4
		// minutes, which is raised to 10.
		long window = Math.max(2 * period, MIN_ACTIVE_WINDOW);
		// With lastActivity still 0 the difference is far larger than any window, so an alert
		// never marked active stays inactive.
		return System.currentTimeMillis() - lastActivity <= window;
	}

	/**
	 * Key of the item the alert is shown under: its database, else instance, else host, else
	 * system.
	 */
	public String groupKey() {
		// Checks go from the most specific item down, so an alert with both a database and a host
		// gets the database key; hostID is tested with != 0 while the other ids need > 0.
		if (dbID > 0) return "d_" + dbID;
		if (instanceID > 0) return "i_" + instanceID;
		if (hostID != 0) return "h_" + hostID;
		return "s_" + SID;
	}

	public String typeName() {
		switch (type) {
			case 1: return "Info";
			case 2: return "Warning";
			case 3: return "Critical";
			case 4: return "Fatal";
			default: return "Unknown";
		}
	}

	public String lastActivityDate() {
		return Utils.date(lastActivity);
	}

	/**
	 * Group ids as comma separated text, e.g. "1,4".
	 */
	public String gids() {
		// Order follows the HashMap's iteration, not insertion, and an empty map gives empty text.
		return gids.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * Replaces the group ids with those in a comma separated text; invalid parts are skipped.
	 */
	public void setGIDs(String csv) {
		gids.clear();
		if (csv == null) return;
		// Example: " 1,,x,4" keeps 1 and 4, because the blank part and x are skipped.
		for (String part : csv.split(",")) {
			try {
				// Null is stored as the value because only the keys are read.
				if (!part.isBlank()) gids.put(Integer.parseInt(part.trim()), null);
			} catch (NumberFormatException e) {
				// not a group id
			}
		}
	}

	/**
	 * True when the alert is ignored for a limited time and that time has passed.
	 */
	public boolean ignoreEnded() {
		// Example: ignored at 1000 with a duration of 500 counts as ended from 1500 on; a duration
		// of 0 never ends.
		return ignored > 0 && ignoreDuration > 0 && System.currentTimeMillis() >= ignored + ignoreDuration;
	}

	/**
	 * Milliseconds until the ignore ends: 0 when not ignored or already ended, -1 for an ignore
	 * without end.
	 */
	public long ignoreRemaining() {
		if (ignored <= 0) return 0;
		if (ignoreDuration <= 0) return -1;
		// Clamped at 0, so an ignore that has run out but is still set reads as ended rather than
		// negative, and -1 stays reserved for the no-end case.
		return Math.max(0, ignored + ignoreDuration - System.currentTimeMillis());
	}

	/**
	 * A copy of this alert at another level, rehashed for it. The copy has its own status with
	 * the same activation key, and its own group ids.
	 */
	public SRAlert clone(byte type) {
		// The constructor gives the copy a new SRAlertStatus; only the key is copied below, so the
		// copy's status starts inactive whatever this alert's state is.
		SRAlert a = new SRAlert(code, setting);
		a.id = id;
		a.type = type;
		a.templateID = templateID;
		a.templateName = templateName;
		a.SID = SID;
		a.scode = scode;
		// putAll copies the entries, so changing the copy's group ids does not touch this alert.
		a.gids.putAll(gids);
		a.hostID = hostID;
		a.hostName = hostName;
		a.hostIP = hostIP;
		a.instanceID = instanceID;
		a.instanceNr = instanceNr;
		a.dbID = dbID;
		a.port = port;
		a.itemID = itemID;
		a.availabilityType = availabilityType;
		a.message = message;
		a.details = details;
		a.info = info;
		a.exceptionMessage = exceptionMessage;
		a.stackTrace = stackTrace;
		a.traceFile = traceFile;
		a.createTime = createTime;
		a.eventTime = eventTime;
		a.statusChangeTime = statusChangeTime;
		a.lastActivity = lastActivity;
		a.updated = updated;
		a.sendMail = sendMail;
		a.sendSMS = sendSMS;
		a.sendCall = sendCall;
		a.mailSent = mailSent;
		a.mailCreated = mailCreated;
		a.smsSent = smsSent;
		a.callSent = callSent;
		a.notified = notified;
		a.ignored = ignored;
		a.ignoreDuration = ignoreDuration;
		a.maintenance = maintenance;
		a.permanent = permanent;
		a.fromProbe = fromProbe;
		a.status.setHash(status.hash);
		// Rehashing gives the copy a hash for its own level, while its messageHash equals this
		// alert's because the same fields are copied.
		a.hash();
		return a;
	}
}
