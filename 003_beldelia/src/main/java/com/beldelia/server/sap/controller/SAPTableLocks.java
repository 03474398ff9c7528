/*
 * Monitors the instance's table locks on two independent timers. The count check reads only the
 * lock total, alerts on it and stores nonzero totals. The age check first re-runs the count check,
 * then reads every lock row. It writes each row to a per-instance upsert batch and raises one
 * combined alert for non-allowlisted locks past the configured age thresholds. Both checks call
 * ENQUE_READ through the shared connector with wildcard filters. Failures go through error, which
 * marks the check failed and yields -1.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.PairStringLong;
import com.beldelia.common.data.Periods;
import com.beldelia.common.data.TopNList;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.SAPTime;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;

import java.util.Comparator;
import java.util.PriorityQueue;

public class SAPTableLocks extends RFCCaller {

	/**
	 * Latest lock total. It is -1 before the first check and after a failed one. Both checks write
	 * it, and it is volatile so readers on other threads see the newest value.
	 */
	public volatile long count = -1;
	/**
	 * Separate timers let the count check and the age check run on their own periods.
	 */
	private Time timeTableLockCount = new Time();
	private Time timeTableLockElapsed = new Time();
	/**
	 * Built from system code and instance number, so each instance's lock rows go to their own
	 * batch.
	 */
	private final String batchKey;
	/**
	 * ENQ columns copied into the log table. The order must match the column list written in save,
	 * because values are bound by position at index i + 7. All of them also feed the row hash.
	 */
	private final String[] fields = {"GUSE", "GUNAME", "GUSRVB", "GMODE", "GTARG", "GTUSEC", "GTWP", "GTSYSNR", "GUSETXT", "GUSR", "GARG", "GUSEVB",
			"GUSEVBT", "GOBJ", "GTMARK", "GCLIENT", "GTTIME", "GBCKTYPE", "GTHOST", "GTDATE", "GTCODE", "GNAME"};

	public SAPTableLocks(SAPRFCController instance) {
		super("TableLocks", instance);
		defineCheck("sap.table-lock-count", "Table lock count", () -> {
			return Periods.SAP_TABLE_LOCK_COUNT.time;
		});
		defineCheck("sap.table-lock-age", "Table lock duration", () -> {
			return Periods.SAP_TABLE_LOCK_DATE.time;
		});
		batchKey = "SAPTableLocks_" + this.system.getCode() + "_" + this.instance.nr;
	}

	/**
	 * Returns 1 and error returns -1, so callers can hand either result straight back as a status.
	 */
	private int log(String str) {
		SRFileLogger.logDaily("SM12-TableLocks", "RFC " + system.getCode() + " - " + str);
		return 1;
	}

	private int error(String line) {
		checkFailure(line);
		SRFileLogger.logDaily("SM12-TableLocks", "RFC ERROR:" + system.getCode() + " - " + line);
		return -1;
	}

	@Override
	public boolean execute() {
		if (timeTableLockCount.elapsed(Periods.SAP_TABLE_LOCK_COUNT)) {
			collectCheck("sap.table-lock-count", "Table lock count evaluated.", () -> {
				this.count = checkCount(true);
				if (this.count >= 0) {
					measure("lock_count", "", this.count);
				}
				checkSummary("Table lock count checked: " + this.count + " locks.");
				return this.count >= 0;
			});
		}
		if (timeTableLockElapsed.elapsed(Periods.SAP_TABLE_LOCK_DATE)) {
			collectCheck("sap.table-lock-age", "Table lock durations evaluated.", () -> checkDate() >= 0);
		}
		return true;
	}

	/**
	 * Returns the NUMBER export, or -1 on any connection or RFC failure. With alert false it only
	 * counts, which is how checkDate uses it as a cheap pre-check.
	 */
	public int checkCount(boolean alert) {
		CallResult connected = connector.connected();
		if (connected.error) {
			return error(connected.message);
		}
		SAPRFCFunction f = connector.function(SAPRFCFunctions.ENQUE_READ);
		f.read();
		f.param("GUNAME", "*");
		f.param("GARG", "*");
		f.param("GCLIENT", "*");
		f.param("GNAME", "*");

		if (f.error) {
			return error("Cannot read table locks from RFC:" + f.errorText);
		}
		// Only the NUMBER total is needed here, so the ENQ table is disabled before executing.
		f.disableTable("ENQ");
		f.execute();
		if (f.error) {
			return error("Cannot read table locks from RFC:" + f.errorText);
		}
		log(f.json());

		int numner = f.getInt("NUMBER");
		// Alert setting 62 maps the total to a severity type. A type of 0 or less raises nothing.
		AlertSetting a = AlertSettings.get(system, 62);
		if (alert) {
			byte type = a.getType(numner);
			if (type > 0) {
				manager.alerts.creator.queue(system, type, a.code, a.name, "", "Table lock count:" + numner);
			}
			// A total of zero is not stored, so the counts table only gets rows when locks exist.
			if (numner > 0) {
				saveCount(numner);
			}
		}
		log("Check Count:" + numner);
		return numner;
	}

	private void saveCount(long number) {
        SAPTime now = new SAPTime();
		SRQuery q = new SRQuery("insert into sr_sap_table_lock_counts(sid,day,tm,locks) values(?,?,?,?)", system.id, now.dayLong(),
				System.currentTimeMillis(), number);
		manager.dbSAPTableLocks.queue(q);
	}

	/**
	 * Returns the number of non-allowlisted locks past an age threshold, or -1 on failure.
	 */
	public int checkDate() {
		count = checkCount(false);
		if (count < 0) {
			return -1;
		}
		// For example, a total of 1500 skips the row read entirely and returns -1 through error.
		if (count > 1000) {
			return error("Date check skipped. Too many locks [" + count + "]");
		}
		CallResult connected = connector.connected();
		if (connected.error) {
			return error(connected.message);
		}
		SAPRFCFunction f = connector.function(SAPRFCFunctions.ENQUE_READ);
		f.read();
		f.param("GUNAME", "*");
		f.param("GARG", "*");
		f.param("GCLIENT", "*");
		f.param("GNAME", "*");

		if (f.error) {
			return error("Cannot read table locks from RFC:" + f.errorText);
		}
		f.execute();
		if (f.error) {
			return error("Cannot read table locks from RFC:" + f.errorText);
		}
		JCoTable enq = f.table("ENQ");
		if (enq == null) {
			return error("Cannot read table ENQ from RFC:" + f.errorText);
		}
		int numnerExpired = 0;
		SAPTableLock rec = new SAPTableLock();

		JCOTableReader reader = new JCOTableReader(enq);

		long now = System.currentTimeMillis();
		long[] expCount = new long[5];
		byte maxExpType = 0;
		long longestAge = 0;

		AlertSetting a = AlertSettings.get(system, 63);

		// Keeps the five oldest alerting locks by age in seconds for the alert text.
		TopNList<PairStringLong> topn = new TopNList<PairStringLong>(5, new Comparator<PairStringLong>() {
			@Override
			public int compare(PairStringLong arg0, PairStringLong arg1) {
				return (int) (arg0.value - arg1.value);
			}
		});
		SRQueryBatch aBatch = new SRQueryBatch(batchKey);
		for (int i = 0; i < enq.getNumRows(); i++) {
			enq.setRow(i);
			rec.gname = enq.getString("GNAME");
			rec.user = enq.getString("GUNAME");
			rec.client = enq.getString("GCLIENT");
			rec.object = enq.getString("GOBJ");
			rec.mode = enq.getString("GMODE");
			rec.garg = enq.getString("GARG");
			rec.gtarg = enq.getString("GTARG");
			rec.instanceNR = enq.getString("GTSYSNR");
			rec.gtDate = enq.getString("GTDATE");
			rec.gtTime = enq.getString("GTTIME");
			rec.miliseconds = enq.getString("GTUSEC");
			// The record object is reused for every row, so its age is reset. If parsing fails,
			// the lock counts as 0 seconds old.
			rec.secondsPassed = 0;
			try {
				rec.secondsPassed = rec.secondsPassed();
			} catch (Exception e) {
				error(Utils.exception(e));

			}
			checkWhiteList(rec);
			longestAge = Math.max(longestAge, rec.secondsPassed);
			// Saved before the allowlist and threshold filters, so every lock row is logged,
			// allowlisted ones included.
			save(reader, rec, now, aBatch);
			if (rec.inWhiteList) {
				continue;
			}
			byte type = a.getType(rec.secondsPassed);
			if (type < 1) {
				continue;
			}
			topn.add(new PairStringLong(rec.gname, rec.secondsPassed));
			// Counts are indexed by severity type, and maxExpType tracks the worst type seen for
			// the single alert.
			expCount[(type)]++;
			if (type > maxExpType) {
				maxExpType = type;
			}
			log("ALERT - " + rec);
			numnerExpired++;
		}
		measure("lock_oldest_seconds", "", longestAge);
		measure("lock_aged_count", "outside configured allowlist", numnerExpired);
		if (maxExpType > 0) {
			StringBuilder vals = new StringBuilder();
			// Writes one line per severity that had locks, each showing that severity's threshold
			// from a.get(i).
			for (byte i = 0; i < expCount.length; i++) {
				if (expCount[i] < 1)
					continue;
				vals.append(expCount[i] + " table locked for more than " + Utils.secondToBiggest(a.get(i)) + "\n");
			}
			StringBuilder tops = new StringBuilder();
			PriorityQueue<PairStringLong> topPairs = topn.getElements();
			for (PairStringLong pair : topPairs) {
				tops.append(pair.key + " : " + Utils.secondToBiggest(pair.value));
			}
			String info = tops + "\n" + vals;
			manager.alerts.creator.queue(system, maxExpType, a.code, a.name, "More than " + Utils.secondToBiggest(a.get(maxExpType)), info);
			log("ALERT INFO:" + info);
		}

		log("Count:" + enq.getNumRows() + " Expired:" + numnerExpired);
		// The whole batch is queued once, after all rows are added.
		manager.dbSAPTableLocks.queue(aBatch);
		return numnerExpired;
	}

	private boolean checkWhiteList(SAPTableLock rec) {
		rec.inWhiteList = system.whiteListTableLock.isIn(rec);
		return rec.inWhiteList;
	}

	private void save(JCOTableReader reader, SAPTableLock rec, long tm, SRQueryBatch aBatch) {
		// Removes dashes and colons so the date and time join into one number. For example,
		// yyyy-MM-dd with HH:mm:ss becomes yyyyMMddHHmmss.
		long dateTm = Utils.toLong(rec.gtDate.replace("-", "") + rec.gtTime.replace("-", "").replace(":", ""));
		// The SQL is written into the batch only on its first row. Later rows reuse it and bind
		// values only.
		String q = aBatch.sql;
		if (q.isBlank()) {
			q = "insert into sr_sap_table_lock_logs(sid,day,hash,gtdatetime,tm,seconds,inwhitelist,";
			q += "GUSE,GUNAME,GUSRVB,GMODE,GTARG,GTUSEC,GTWP,GTSYSNR,GUSETXT,GUSR,GARG,GUSEVB,GUSEVBT,GOBJ,GTMARK,GCLIENT,GTTIME,GBCKTYPE,GTHOST,GTDATE,GTCODE,GNAME";
			// A lock read again on the same day with the same hash updates seconds and tm only
			// when its new age is larger. Its oldest observed age is therefore kept.
			q += ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON CONFLICT(sid,day, hash) DO UPDATE SET  seconds = excluded.seconds, tm=excluded.tm  WHERE excluded.seconds > sr_sap_table_lock_logs.seconds;";
			aBatch.sql = q;
		}
		Object[] row = new Object[fields.length + 7];
		row[0] = system.id;
		row[1] = Utils.dayInt();
		row[3] = dateTm;
		row[4] = tm;
		row[5] = rec.secondsPassed;
		row[6] = rec.inWhiteList ? 1 : 0;
		String hashData = "";
		for (int i = 0; i < fields.length; i++) {
			String value = reader.getString(fields[i]);
			row[i + 7] = value;
			hashData += value + "_";
		}
		// The hash covers all ENQ column values joined with underscores. The same lock seen in
		// later reads keeps the same key unless a column changes.
		row[2] = Utils.hash(hashData);
		aBatch.add(new SRQuery("", row));
	}

}
