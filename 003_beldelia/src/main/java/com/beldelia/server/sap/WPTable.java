/*
 * Polls an ABAP instance's work-process list over RFC with TH_WPINFO and turns it into per-type
 * utilization and metrics. It also raises runtime, saturation and stopped-process alerts. Each
 * check rebuilds the process snapshot. setStats then computes utilization and saturation alerts
 * and copies them onto each process, and add stores the sample in a bounded in-memory history and
 * merges it into the persisted daily maximum. history() and processes() render that state as JSON.
 */
package com.beldelia.server.sap;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.JCOTableReader;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.controller.RFCCaller;
import com.beldelia.server.system.SAPSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WPTable extends RFCCaller {

	/**
	 * Most recent samples, oldest first; add keeps at most 100.
	 */
	private ConcurrentLinkedDeque<WPStats> history = new ConcurrentLinkedDeque<>();

	private volatile long lastTime = 0;

	/**
	 * Latest total process count per WPType index, UNKNOWN included.
	 */
	public ConcurrentHashMap<Integer, Integer> counts = new ConcurrentHashMap<>();

	/**
	 * Maximum utilization per day number, seeded from or inserted into
	 * srsap_wp_daily_max_utilization on the first sample of each day.
	 */
	private HashMap<Integer,WPStats> mapDailyMax=new HashMap<>();

	/**
	 * Per type index, the time utilization first went above 95%, or 0 while it is at or below;
	 * only indices 1 to 6 are used.
	 */
	private long[] prevtimes = new long[10];

	private ConcurrentLinkedQueue<SRWorkProcess> processes = new ConcurrentLinkedQueue<>();

	public WPTable(SAPRFCController sapRfc) {
		super("WPTable", sapRfc);
		defineCheck("sap.work-processes", "ABAP work processes",
				() -> Periods.SAP_WORKPROCESS_TABLE_CHECK.time);
	}

	@Override
	public boolean execute() {
		// Non-ABAP instances are skipped and report false; a lost RFC connection is reported as a
		// check failure without attempting the call.
		if (!instance.abap)
			return false;
		return collectCheck("sap.work-processes", "Work-process utilization and runtimes evaluated.", () -> {
			if (!controller.connected())
				return checkFailure("RFC is not connected.");
			_fromRFC();
			return true;
		});
	}

	private void add(WPStats stats)
	{
		lastTime = stats.time;

		history.add(stats);
		if (history.size() > 100)
			history.remove();

		checkMax(stats);
	}

	private void checkMax(WPStats stats)
	{
		int day=Utils.dayInt();

		WPStats daymax = mapDailyMax.get(day);

		// First sample of the day: the stored row, if one exists, becomes the in-memory maximum;
		// otherwise this sample is inserted as the first maximum.
		if (daymax==null) {
			WPStats wpstats=insert(stats,day);
			mapDailyMax.put(day,wpstats);
			return;
		}

		boolean moreUtilization=false;

		// Each type's maximum rises independently, so the stored row can combine peaks from
		// different samples; the row is only updated when at least one type rose.
		for (int i = 0; i < stats.utilization.length; i++) {
			if (stats.utilization[i] > daymax.utilization[i]) {
				daymax.utilization[i] = stats.utilization[i];
				moreUtilization=true;
			}
		}

		if (!moreUtilization)
			return;

		update(daymax, day,stats.time);
	}

	private WPStats insert(WPStats stats,int day)
	{
		SAPSystem system=instance.system();
		GenericTable data=instance.manager().dbSAPWP
				.getData(" select id,unk,dia,btc,upd,upd2,sp0,enq from srsap_wp_daily_max_utilization"
				+" where "
				+" day=? and sid=? and hid=? and iid=?",day,system.id,instance.hostID(),instance.id);

		WPStats clone = new WPStats(stats.time);

		// An existing row for this day and instance wins, so a restart continues from the maximum
		// already stored.
		if (data.next()) {
			clone.utilization[WPType.UNKNOWN] = data.getByte("unk");
			clone.utilization[WPType.DIA] = data.getByte("dia");
			clone.utilization[WPType.BACKGROUND] = data.getByte("btc");
			clone.utilization[WPType.UPD] = data.getByte("upd");
			clone.utilization[WPType.UPD2] = data.getByte("upd2");
			clone.utilization[WPType.SP0] = data.getByte("sp0");
			clone.utilization[WPType.ENQ] = data.getByte("enq");
			return clone;
		}

		clone.copyUtilizationFrom(stats);

		SRQuery query = new SRQuery(
		"insert into srsap_wp_daily_max_utilization(sid,hid,iid,scode,inr,day,unk,dia,btc,upd,upd2,sp0,enq,created,lastupdate)"
		+"                                      values(?  ,?  ,?  ,?    ,?  ,?  ,?  ,?  ,?  ,?  ,?   ,?  ,?  ,?      ,?  )",
		system.id,instance.hostID(),instance.id,system.getCode(),instance.nr,day,
		stats.utilization[WPType.UNKNOWN],stats.utilization[WPType.DIA],stats.utilization[WPType.BACKGROUND],
		stats.utilization[WPType.UPD],stats.utilization[WPType.UPD2],stats.utilization[WPType.SP0],stats.utilization[WPType.ENQ],stats.time,stats.time);

		// The insert goes through dbSAPWP's queue, the same path update uses.
		instance.manager().dbSAPWP.queue(query);
		return clone;
	}

	private void update(WPStats stats,int day,long time)
	{
		String sql="update srsap_wp_daily_max_utilization set"
				+" unk=?,dia=?,btc=?,upd=?,upd2=?,sp0=?,enq=?,lastupdate=? "

				+" where day=? and sid=? and hid=? and iid=?";

		SAPSystem system=instance.system();
		SRQuery query=new SRQuery(sql,stats.utilization[WPType.UNKNOWN],stats.utilization[WPType.DIA],stats.utilization[WPType.BACKGROUND],
				stats.utilization[WPType.UPD],stats.utilization[WPType.UPD2],stats.utilization[WPType.SP0],stats.utilization[WPType.ENQ],time,day,
				system.id,instance.hostID(),instance.id);
		instance.manager().dbSAPWP.queue(query);
	}

	/**
	 * Walks newest to oldest and stops at the first sample not newer than time, so only samples
	 * after time are returned, newest first; each u value joins DIA, BTC, UPD, UPD2, SP0 and ENQ
	 * utilization with dashes, for example 38-0-100-0-0-50, and last carries the newest sample
	 * time.
	 */
	public String history(long time)
	{
		SRJson json=new SRJson();
		Iterator<WPStats> it=history.descendingIterator();

		SRJsonNode samples=json.addArray("history");

		while(it.hasNext()) {
			WPStats wp = it.next();
			if (wp.time <= time)
				break;

			SRJsonNode node = new SRJsonNode();
			String utilname = wp.utilization[WPType.DIA] +
			"-" + wp.utilization[WPType.BACKGROUND] +
			"-" + wp.utilization[WPType.UPD] +
			"-" + wp.utilization[WPType.UPD2]+
			"-" + wp.utilization[WPType.SP0] + "-" + wp.utilization[WPType.ENQ];

			node.add("t", wp.time);
			node.add("u", utilname);
			samples.addToArray(node);
		}

		json.add("last",lastTime);
		return json.toString();
	}

	private void stoppedWorkprocess(long percent)
	{

		AlertSetting as=AlertSettings.get(system, 64);
		// Severity comes from the setting's thresholds for the stopped percentage; a value below 1
		// means no alert.
		byte alert=as.getType(percent);
		if (alert<1)return;
		manager.alerts.creator.queue(instance,alert,as.code,"ABAP workprocess stopped","",
				percent+"% of workprocesses stopped");

	}


	private void checkDuration(SRWorkProcess p)
	{
		// index() also sets typeName, which the alert title below uses.
		int index = p.index();

		// runtime alert codes are laid out per work-process type
		AlertSetting as=AlertSettings.get(system, 90 + index);

		// Thresholds are compared against the elapsed time in seconds as read from WP_ELTIME.
		byte alert=as.getType(p.duration);
		if (alert<1)return;


		manager.alerts.creator.queue(instance,alert,as.code,
		"ABAP "+p.typeName+" process exceeds runtime limit",
		"Process ["+p.type+"-"+p.no+"] User:"+p.user+" Client:"+p.client,
		"Running time is "+p.duration+" seconds");


	}

	private void setStats(WPStats stats)
	{
		long now=System.currentTimeMillis();
		counts.put(WPType.UNKNOWN,stats.total[WPType.UNKNOWN]);

		// Starts at 1, so UNKNOWN is counted but gets no utilization, and types with no processes
		// keep 0; for example 3 busy of 8 DIA gives 37.5, rounded to 38.
		for (int i = 1; i < stats.total.length; i++) {

			double total = stats.total[i];
			counts.put(i,stats.total[i]);
			if (total < 1)continue;

			double perc= stats.busy[i];
			perc= perc / total * 100;

			perc = Math.round(perc);
			stats.utilization[i] = (byte)perc;

		}

		for (int i = 1; i < stats.total.length; i++) {

			// The alert level depends on how long the type has stayed above 95%, in milliseconds
			// since prevtimes; dropping to 95 or below resets the timer and clears the alert.
			if (stats.utilization[i] > 95) {

				if (prevtimes[i] < 1)
					prevtimes[i] = now;

				// saturation alert codes are laid out per work-process type
				AlertSetting as=AlertSettings.get(system, 70+i);
				byte alert=as.getType(now-prevtimes[i]);

				stats.alerts[i]=alert;

				if (alert>0){
			 		manager.alerts.creator.queue(instance,alert,as.code,"Workprocesses are full",as.name,
			 		"Utilization:"+stats.utilization[i]);
				}

			} else
			{
				prevtimes[i] = 0;
				stats.alerts[i]=0;
			}

		}

		for (SRWorkProcess p : processes)
		{
			// Processes of unknown type get no type statistics.
			if (p.typeIndex<WPType.DIA || p.typeIndex>WPType.ENQ)
				continue;

			p.typeUtilization=stats.utilization[p.typeIndex];
			p.typeFullStart=prevtimes[p.typeIndex];
			p.typeFullCheckTime=now;
			p.typeFullAlert=stats.alerts[p.typeIndex];

		}

	}

	private void _fromRFC() {
		WPStats wpstats = new WPStats(System.currentTimeMillis());
		SAPRFCFunction f = connector.function(SAPRFCFunctions.TH_WPINFO).read();

		if (f.error)
		{
			checkFailure(f.errorText);
			Debugger.error("Cannot read workprocess information from RFC:" + f.errorText);
			return;
		}

		f.param("WITH_CPU", "1");
		f.execute();

		if (f.error)
		{
			checkFailure(f.errorText);
			Debugger.error("Cannot read workprocess information from RFC:" + f.errorText);
			return;
		}

		JCoTable table = f.table("WPLIST");
		if (table == null)
		{
			checkFailure("RFC did not return WPLIST.");
			Debugger.error("Cannot read workprocess information from RFC");
			return;
		}

		// The snapshot is cleared only after the RFC call succeeded, so a failed call leaves the
		// previous processes in place.
		processes.clear();
		int stopped = 0;
		JCOTableReader r = new JCOTableReader(table);

		for (int i = 0; i < table.getNumRows(); i++) {

			SRWorkProcess wp = new SRWorkProcess();
			table.setRow(i);
			wp.no = r.getStringAsInt("WP_NO");
			wp.type = r.getString("WP_TYP");
			wp.pid = r.getLong("WP_PID");
			wp.program = r.getString("WP_REPORT");
			wp.user = r.getString("WP_BNAME");
			wp.type = r.getString("WP_TYP");
			wp.status = r.getString("WP_STATUS");
			wp.duration = r.getLong("WP_ELTIME");
			wp.client = r.getString("WP_MANDT");
			wp.from="RFC";
			wp.action=r.getString("WP_ACTION");
			wp.cpu=r.getString("WP_CPU");
			wp.error=r.getString("WP_DUMPS");
			wp.reason=r.getString("WP_WAITING");
			wp.semStat=r.getString("WP_SEMSTAT");
			wp.start=r.getString("WP_RESTART");
			wp.table=r.getString("WP_TABLE");

			// Anything but Waiting counts as busy for utilization, stopped processes included.
			boolean busy= !wp.status.equals("Waiting");

			if (wp.status.equals("Stop") || wp.status.equals("Stopped"))
				stopped++;

			int index = wp.index();

			wpstats.total[index]++;

			if (busy)
				wpstats.busy[index]++;

			checkDuration(wp);

			processes.add(wp);
		}

		// Per type code in sorted order: agg[0] total, agg[1] busy, agg[2] waiting, agg[3]
		// stopped, agg[4] longest duration; unlike the utilization counts above, stopped processes
		// are not counted as busy here.
		Map<String, long[]> types = new TreeMap<>();
		for (SRWorkProcess wp : processes)
		{
			long[] agg=types.computeIfAbsent(wp.type, k -> new long[5]);
			agg[0]++;
			if (wp.status.equals("Waiting"))
				agg[2]++;
			else if (wp.status.equals("Stop") || wp.status.equals("Stopped"))
				agg[3]++;
			else
				agg[1]++;
			agg[4]=Math.max(agg[4],wp.duration);
		}
		// With no rows, zeroed metrics are still emitted under the key all, and wp_used_pct is
		// skipped because the total is 0.
		if (types.isEmpty())
			types.put("all",new long[5]);
		for (Map.Entry<String, long[]> e : types.entrySet())
		{
			String key=e.getKey();
			long[] agg=e.getValue();
			measure("wp_total",key,agg[0]);
			measure("wp_busy",key,agg[1]);
			measure("wp_waiting",key,agg[2]);
			measure("wp_stopped",key,agg[3]);
			measure("wp_longest_seconds",key,agg[4]);
			if (agg[0]>0)
				measure("wp_used_pct",key,100.0*agg[1]/agg[0]);
		}

		setStats(wpstats);

		add(wpstats);

		// Percent of stopped processes, rounded up: 1 of 30 gives 3.33 and is reported as 4; with
		// no rows the division is 0/0, which is NaN and casts to 0, so no alert is raised.
		long failurerate = (long) Math.ceil((stopped / (double) table.getNumRows()) * 100);
		if (failurerate>0)
		{
			stoppedWorkprocess(failurerate);
		}
	}

	/**
	 * Serializes the last snapshot; tfs and tfd are the saturation start and its length at the
	 * last stats update, meaningful while tfs is nonzero.
	 */
	public String processes() {
		SRJson json = new SRJson();

		SRJsonNode arr = json.addArray("processes");

		for (SRWorkProcess wp : processes)
		{
			SRJsonNode node = new SRJsonNode();
			node.add("id", wp.no);
			node.add("type",wp.type);
			node.add("pid", wp.pid);
			node.add("status",wp.status);
			node.add("reason",wp.reason);
			node.add("start",wp.start);
			node.add("err",wp.error);
			node.add("sem",wp.semStat);
			node.add("cpu",wp.cpu);
			node.add("time", wp.duration);
			node.add("program", wp.program);
			node.add("client", wp.client);
			node.add("user",wp.user);
			node.add("action",wp.action);
			node.add("table",wp.table);
			node.add("from",wp.from);

			node.add("tu",wp.typeUtilization);
			node.add("tfs",wp.typeFullStart);
			node.add("tfd",wp.typeFullCheckTime-wp.typeFullStart);
			node.add("tfa",wp.typeFullAlert);

			arr.addToArray(node);
		}

		return json.toString();
	}
}
