/*
 * Builds the JSON database panels of a system dashboard. sections picks one database from the
 * context and writes its status, then either marks every panel unavailable (no database, not HANA,
 * or not connected) or fills each panel through cached, which runs a query method under a
 * per-panel cache key and lifetime. Every query method reads through query, which turns a missing
 * connection or a failed read into MetricUnavailable. activity and contention also append to
 * in-memory history kept in OBSERVED, which is only touched while holding its lock and is trimmed
 * by size and age.
 */
package com.beldelia.server.api.dashboards.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beldelia.common.database.GenericTable;
import com.beldelia.server.database.HanaMemory;
import com.beldelia.server.sap.SRDatabase;
import com.beldelia.server.sap.SRDatabaseComponent;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class DashboardDatabase {
	private static final String[] PANELS={
		"databaseActivity","databaseCpu","databaseContention","databaseStatements",
		"databaseBackups","databaseCapacity"
	};
	/**
	 * Access-ordered map (third constructor argument true), so iteration starts at the least
	 * recently used key; observation evicts from that end. Because even a get reorders entries,
	 * every use must hold the lock on OBSERVED.
	 */
	private static final LinkedHashMap<String,Observations> OBSERVED=new LinkedHashMap<String,Observations>(32,0.75f,true);

	private DashboardDatabase() {}

	public static ObjectNode sections(DashboardContext context,int databaseId) {
		ObjectNode out=DashboardJson.obj();
		SRDatabase database=null;
		// A positive id picks the database with that id (the last one if several match); a zero or
		// negative id takes the first database in the list, unless a later one has exactly that
		// id.
		for(SRDatabase db:context.databases)
			if(db.id==databaseId||databaseId<=0&&database==null)
				database=db;
		if(database==null) {
			for(String panel:PANELS)
				out.set(panel,DashboardJson.unavailable("No database is available for this system"));
			out.set("databaseStatus",DashboardJson.unavailable("No database is available for this system"));
			return out;
		}
		final SRDatabase selected=database;
		// type is checked for null first so that isHana is only called when a type is set.
		final boolean hana=selected.type!=null&&selected.isHana();
		ArrayNode components=DashboardJson.arr();
		for(SRDatabaseComponent component:selected.getComponents().values())
			components.add(DashboardJson.obj("name",component.name,"status",component.statusText));
		out.set("databaseStatus",DashboardJson.section(DashboardJson.obj(
			"id",selected.id,"name",selected.name,"type",selected.typeName,"connected",selected.connected(),
			"reachable",selected.reachable(),"hana",hana,"host",selected.hostName(),
			"components",components),selected.lastActivity,"selected database","last successful reachability check"));
		// For non-HANA databases every panel is unavailable, except that capacity is rebuilt from
		// the data and log sizes already held on the database object when they are positive; its
		// timestamp is 0 because no collection time is known.
		if(!hana) {
			for(String panel:PANELS)
				out.set(panel,DashboardJson.unavailable("This database type does not expose this dashboard metric"));
			ArrayNode volumes=DashboardJson.arr();
			if(selected.size>0) volumes.add(volume("Data",selected.size,selected.used));
			if(selected.logSize>0) volumes.add(volume("Log",selected.logSize,selected.logUsed));
			if(!volumes.isEmpty())
				out.set("databaseCapacity",DashboardJson.section(DashboardJson.obj(
					"volumes",volumes,"tables",DashboardJson.arr(),"memory",DashboardJson.obj("used",null,"total",null),
					"note","Existing capacity snapshot; collection timestamp is unavailable"),0L,"selected database","latest existing snapshot"));
			return out;
		}
		if(selected.connector==null||!selected.connector.isConnected()) {
			for(String panel:PANELS)
				out.set(panel,DashboardJson.unavailable("Database connection is unavailable"));
			return out;
		}
		// One key prefix per system and database; activity and contention also use it as the
		// OBSERVED key, so both histories live in the same Observations entry.
		final String cacheKey=context.cacheKey+":db:"+selected.id;
		// Lifetimes are 30 s for activity and contention, 60 s for CPU and statements and 5 min
		// for backups and capacity. History points are added only when a supplier actually runs,
		// not on every call.
		out.set("databaseActivity",cached(cacheKey+":activity",30_000L,()->activity(selected,cacheKey)));
		out.set("databaseCpu",cached(cacheKey+":cpu",60_000L,()->cpu(selected)));
		out.set("databaseContention",cached(cacheKey+":contention",30_000L,()->contention(selected,cacheKey)));
		out.set("databaseStatements",cached(cacheKey+":statements",60_000L,()->statements(selected)));
		out.set("databaseBackups",cached(cacheKey+":backups",5*60_000L,()->backups(selected)));
		out.set("databaseCapacity",cached(cacheKey+":capacity",5*60_000L,()->capacity(selected)));
		return out;
	}

	/**
	 * The wrapped supplier never throws: MetricUnavailable keeps its message as an unavailable
	 * section, and any other exception becomes a generic error section, so one failing panel does
	 * not stop the others.
	 */
	private static ObjectNode cached(String key,long ttl,Supplier<ObjectNode> task) {
		return DashboardCache.get(key,ttl,()->{
			try {
				return task.get();
			} catch(MetricUnavailable ex) {
				return DashboardJson.unavailable(ex.getMessage());
			} catch(Exception ex) {
				return DashboardJson.error("The database metric could not be read");
			}
		});
	}

	private static GenericTable query(SRDatabase database,String sql,Object ... values) {
		// Both a missing connection and an error table become MetricUnavailable; statements relies
		// on this to try its second view.
		if(database.connector==null||!database.connector.isConnected()) throw new MetricUnavailable("Database connection is unavailable");
		GenericTable table=database.connector.getData(sql,values);
		if(table.error)
			throw new MetricUnavailable("This HANA metric is unavailable; the monitoring view or read permission may be missing");
		return table;
	}

	private static ArrayNode counts(SRDatabase database,String table,String column) {
		// table and column are inserted into the SQL text as given; callers pass fixed view and
		// column names. The result is one name/value row per distinct state, or an empty array
		// when the view has no rows.
		GenericTable result=query(database,"select "+column+" as state,COUNT(*) as n from "+table+" group by "+column);
		ArrayNode out=DashboardJson.arr();
		while(result.next())
			out.add(DashboardJson.obj("name",result.getString("state"),"value",result.getLong("n")));
		return out;
	}

	private static long total(ArrayNode array) {
		long out=0L;
		// Nodes without a value add 0.
		for(JsonNode node:array) out+=node.path("value").asLong();
		return out;
	}

	private static ObjectNode activity(SRDatabase database,String cacheKey) {
		final ArrayNode connections=counts(database,"M_CONNECTIONS","CONNECTION_STATUS");
		final ArrayNode transactions=counts(database,"M_TRANSACTIONS","TRANSACTION_STATUS");
		final ArrayNode statements=counts(database,"M_ACTIVE_STATEMENTS","STATEMENT_STATUS");
		final long now=System.currentTimeMillis(),connectionCount=total(connections),transactionCount=total(transactions),statementCount=total(statements);
		final ArrayNode history;
		// The append, trim and copy happen under one lock, so the returned history is a snapshot
		// that later appends from other requests cannot change.
		synchronized(OBSERVED) {
			Observations observation=observation(cacheKey);
			observation.activity.add(DashboardJson.obj("time",now,"connections",connectionCount,
				"transactions",transactionCount,"statements",statementCount));
			trim(observation.activity,now);
			history=copy(observation.activity);
		}
		return DashboardJson.section(DashboardJson.obj("connections",connections,"transactions",transactions,
			"statements",statements,"connectionCount",connectionCount,"transactionCount",transactionCount,
			"statementCount",statementCount,"history",history,
			"note","Current row counts visible to the monitoring account; history observed while this view is open"),
			now,"selected HANA database","current and observed session");
	}

	private static ObjectNode cpu(SRDatabase database) {
		// Rows come newest first, at most 9000 of them; addFirst below reverses them into
		// ascending time order.
		GenericTable result=query(database,"select TOP 9000 TIME,AVG(CPU) as CPU from M_LOAD_HISTORY_HOST "
			+"where TIME>=ADD_SECONDS(CURRENT_TIMESTAMP,-86400) group by TIME order by TIME DESC");
		ArrayDeque<ObjectNode> samples=new ArrayDeque<ObjectNode>();
		long latest=0L;
		while(result.next()) {
			long time=epoch(result.getObject("TIME"));
			// Rows whose time cannot be read are skipped, and latest keeps the newest readable
			// time.
			if(time<=0L) continue;
			latest=Math.max(latest,time);
			samples.addFirst(DashboardJson.obj("time",time,"value",result.getDouble("CPU")));
		}
		// An empty result is returned as an unavailable section rather than thrown.
		if(samples.isEmpty()) return DashboardJson.unavailable("No HANA CPU history is available for the last 24 hours");
		return DashboardJson.section(DashboardJson.obj("series",DashboardJson.arr(DashboardJson.obj(
			"name","Average across HANA hosts","points",cpuPoints(samples))),"unit","%",
			"note","Mean of host CPU samples at each recorded timestamp"),
			latest,"selected HANA database hosts","last 24 hours, HANA collection intervals");
	}

	private static ObjectNode contention(SRDatabase database,String cacheKey) {
		ArrayNode locks=counts(database,"M_BLOCKED_TRANSACTIONS","LOCK_TYPE");
		// Ascending BLOCKED_TIME lists the longest-blocked transactions first.
		GenericTable blocked=query(database,"select TOP 5 HOST,PORT,LOCK_TYPE,BLOCKED_TIME from M_BLOCKED_TRANSACTIONS "
			+"order by BLOCKED_TIME");
		ArrayNode waiting=DashboardJson.arr();
		while(blocked.next())
			waiting.add(DashboardJson.obj("host",blocked.getString("HOST"),"port",blocked.getInt("PORT"),
				"type",blocked.getString("LOCK_TYPE"),"blockedSince",timestamp(blocked.getObject("BLOCKED_TIME"))));
		GenericTable waits=query(database,"select HOST,PORT,LOCK_TYPE,TOTAL_LOCK_WAITS from M_LOCK_WAITS_STATISTICS");
		final long now=System.currentTimeMillis();
		ArrayNode rates=DashboardJson.arr();
		final ArrayNode history;
		final long blockedCount=total(locks);
		synchronized(OBSERVED) {
			Observations observation=observation(cacheKey);
			LinkedHashMap<String,Counter> current=new LinkedHashMap<String,Counter>();
			while(waits.next()) {
				String host=waits.getString("HOST"),type=waits.getString("LOCK_TYPE");
				int port=waits.getInt("PORT");
				long value=waits.getLong("TOTAL_LOCK_WAITS");
				String key=host+":"+port+":"+type;
				Counter previous=observation.waits.get(key);
				Double rate=null;
				// A rate needs an earlier counter that is older than now, under five minutes old
				// and not larger than the current total, since a drop means a reset. Example: 100
				// waits earlier and 160 waits 30000 ms later give 60*1000/30000 = 2.0 waits per
				// second; otherwise the rate is null.
				if(previous!=null&&now>previous.at&&now-previous.at<5*60_000L&&value>=previous.value)
					rate=(value-previous.value)*1000.0/(now-previous.at);
				rates.add(DashboardJson.obj("host",host,"port",port,"type",type,"totalWaits",value,"waitsPerSecond",rate));
				// At most 512 counters are kept; rows beyond that are still reported but will get
				// no rate on the next read.
				if(current.size()<512) current.put(key,new Counter(now,value));
			}
			// Replacing the map drops counters for keys that no longer appear.
			observation.waits=current;
			observation.contention.add(DashboardJson.obj("time",now,"value",blockedCount));
			trim(observation.contention,now);
			history=copy(observation.contention);
		}
		return DashboardJson.section(DashboardJson.obj("blockedCount",blockedCount,"locks",locks,
			"waiting",waiting,"waits",rates,"history",history,
			"note","Current blocked transactions; wait rates need two observations"),
			now,"selected HANA database","current and observed session");
	}

	private static ObjectNode statements(SRDatabase database) {
		// %s is filled with one view name; if the first view fails, the second is tried, and a
		// second failure propagates to cached as an unavailable section.
		String sql="select TOP 5 OPERATION,START_TIME,DURATION_MICROSEC,RECORDS from %s "
			+"where START_TIME>=ADD_SECONDS(CURRENT_TIMESTAMP,-86400) order by DURATION_MICROSEC desc";
		GenericTable result;
		try {
			result=query(database,String.format(sql,"SYS.M_EXPENSIVE_STATEMENTS"));
		} catch(MetricUnavailable expected) {
			result=query(database,String.format(sql,"SYS.M_ES_EXPENSIVE_STATEMENTS"));
		}
		ArrayNode out=DashboardJson.arr();
		while(result.next())
			out.add(DashboardJson.obj("name",result.getString("OPERATION"),"operation",result.getString("OPERATION"),
				"start",timestamp(result.getObject("START_TIME")),"durationMs",result.getDouble("DURATION_MICROSEC")/1000.0,
				"records",result.getLong("RECORDS")));
		return DashboardJson.section(DashboardJson.obj("rows",out,"unit","ms","note",out.isEmpty()?
			"No statements were recorded in this range; expensive-statement tracing may be disabled":
			"Top five recorded expensive statements; durations are milliseconds"),
			System.currentTimeMillis(),"selected HANA database","last 24 hours");
	}

	private static ObjectNode backups(SRDatabase database) {
		// The left join keeps catalog entries that have no file rows; their summed size is null.
		GenericTable result=query(database,"select TOP 18 BC.BACKUP_ID,BC.ENTRY_TYPE_NAME,"
			+"BC.STATE_NAME,BC.UTC_START_TIME,BC.UTC_END_TIME,SUM(CF.BACKUP_SIZE) as BACKUP_SIZE "
			+"from M_BACKUP_CATALOG BC left join M_BACKUP_CATALOG_FILES CF "
			+"on CF.BACKUP_ID=BC.BACKUP_ID group by BC.BACKUP_ID,BC.ENTRY_TYPE_NAME,"
			+"BC.STATE_NAME,BC.UTC_START_TIME,BC.UTC_END_TIME order by BC.UTC_START_TIME desc");
		ArrayNode out=DashboardJson.arr();
		while(result.next())
			out.add(DashboardJson.obj("id",result.getString("BACKUP_ID"),"type",result.getString("ENTRY_TYPE_NAME"),
				"state",result.getString("STATE_NAME"),"start",utcTimestamp(result.getObject("UTC_START_TIME")),
				"end",utcTimestamp(result.getObject("UTC_END_TIME")),"size",result.getObject("BACKUP_SIZE")));
		GenericTable lastSuccessful=query(database,"select TOP 1 UTC_END_TIME from M_BACKUP_CATALOG "
			+"where LOWER(ENTRY_TYPE_NAME) LIKE '%complete%' and LOWER(STATE_NAME)='successful' "
			+"order by UTC_END_TIME desc");
		// Null when no complete backup with state "successful" exists.
		Long successful=lastSuccessful.next()?utcTimestamp(lastSuccessful.getObject("UTC_END_TIME")):null;
		return DashboardJson.section(DashboardJson.obj("rows",out,"lastSuccessfulComplete",successful),
			System.currentTimeMillis(),"selected HANA database","latest 18 backups and last successful complete backup");
	}

	private static ObjectNode capacity(SRDatabase database) {
		// Disk sizes are summed per usage type. A failure here propagates, whereas the table query
		// below only marks tablesStatus unavailable.
		GenericTable disks=query(database,"select USAGE_TYPE,SUM(TOTAL_DEVICE_SIZE) as TOTAL_SIZE,"
			+"SUM(USED_SIZE) as USED_SIZE from M_DISKS group by USAGE_TYPE");
		ArrayNode volumes=DashboardJson.arr();
		while(disks.next())
			volumes.add(volume(disks.getString("USAGE_TYPE"),disks.getLong("TOTAL_SIZE"),disks.getLong("USED_SIZE")));
		ArrayNode tables=DashboardJson.arr();
		String tableStatus="ready";
		try {
			GenericTable result=query(database,"select TOP 5 SCHEMA_NAME,TABLE_NAME,TABLE_SIZE,RECORD_COUNT "
				+"from M_TABLES order by TABLE_SIZE desc");
			while(result.next())
				tables.add(DashboardJson.obj("name",result.getString("SCHEMA_NAME")+"."+result.getString("TABLE_NAME"),
					"value",result.getLong("TABLE_SIZE"),"records",result.getLong("RECORD_COUNT")));
		} catch(MetricUnavailable ex) {
			tableStatus="unavailable";
		}
		ObjectNode memory=DashboardJson.obj("used",null,"total",null,"sourceAt",null);
		// Memory is filled only from a HanaMemory snapshot with a positive host size and a
		// non-negative process size; otherwise used and total stay null.
		if(database.memory instanceof HanaMemory) {
			HanaMemory hana=(HanaMemory)database.memory;
			if(hana.host>0L&&hana.processNonShared>=0L)
				memory=DashboardJson.obj("used",hana.processNonShared,"total",hana.host,"sourceAt",null);
		}
		return DashboardJson.section(DashboardJson.obj("volumes",volumes,"tables",tables,
			"tablesStatus",tableStatus,"memory",memory,"note",
			"Disk capacity is queried; memory is the existing monitor snapshot with no source timestamp"),
			System.currentTimeMillis(),"selected HANA database","current capacity, cached for five minutes");
	}

	private static ObjectNode volume(String name,long total,long used) {
		// A non-positive total yields nulls. The percent is clamped to 0..100: used 75 of 300
		// gives 25.0, while used 400 of 300 gives 100.
		return DashboardJson.obj("name",name,"total",total>0?total:null,"used",total>0?used:null,
			"percent",total>0?Double.valueOf(Math.max(0,Math.min(100,used*100.0/total))):null);
	}

	private static long epoch(Object value) {
		// Date covers java.sql.Timestamp too; numbers are taken as epoch milliseconds.
		if(value instanceof Date) return ((Date)value).getTime();
		if(value instanceof Number) return ((Number)value).longValue();
		if(value==null) return 0L;
		String source=value.toString().trim();
		try {
			// Timestamp.valueOf reads the text in the JVM default time zone after a 'T' separator
			// is turned into a space; ISO instants are the fallback, and anything unreadable gives
			// 0.
			return java.sql.Timestamp.valueOf(source.replace('T',' ')).getTime();
		} catch(Exception ignored) {
			try { return Instant.parse(source).toEpochMilli(); } catch(Exception ex) { return 0L; }
		}
	}

	private static Long timestamp(Object value) {
		long out=epoch(value);
		// Zero or negative times are reported as null.
		return out>0?out:null;
	}

	/**
	 * Unlike epoch, the wall-clock fields are read as UTC, which matches the UTC_ columns of the
	 * backup catalog; unreadable values give null.
	 */
	private static Long utcTimestamp(Object value) {
		if(value==null) return null;
		try {
			java.sql.Timestamp source=value instanceof java.sql.Timestamp?
				(java.sql.Timestamp)value:java.sql.Timestamp.valueOf(value.toString().replace('T',' '));
			return source.toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch(Exception ignored) {
			try { return Instant.parse(value.toString()).toEpochMilli(); } catch(Exception ex) { return null; }
		}
	}

	// Downsamples long series: keeps first and last point and the maximum of each bucket in between.
	private static ArrayNode cpuPoints(ArrayDeque<ObjectNode> descending) {
		// Up to 1440 points are copied unchanged. Example: 3000 points give interior 1438 and
		// stride ceil(3000/1438) = 3, so 2998 interior points form 999 full buckets plus one
		// leftover, giving 1002 points with the first and last included.
		if(descending.size()<=1440) return copy(descending);
		final int maxPoints=1440,interior=maxPoints-2,stride=(int)Math.ceil(descending.size()/(double)interior);
		ArrayNode out=DashboardJson.arr();
		ObjectNode first=descending.peekFirst(),last=descending.peekLast();
		out.add(first.deepCopy());
		ObjectNode max=null;
		int seen=0;
		for(ObjectNode point:descending) {
			// Identity comparison, so an interior point equal in content to an end point is still
			// bucketed.
			if(point==first||point==last) continue;
			if(max==null||point.path("value").asDouble()>max.path("value").asDouble()) max=point;
			seen++;
			if(seen>=stride) {
				out.add(max.deepCopy());
				max=null;
				seen=0;
			}
		}
		// Flushes the last partial bucket.
		if(max!=null) out.add(max.deepCopy());
		out.add(last.deepCopy());
		return out;
	}

	private static Observations observation(String key) {
		final long now=System.currentTimeMillis();
		// Entries not used for 30 minutes are dropped before the lookup.
		OBSERVED.entrySet().removeIf(entry->now-entry.getValue().seen>30*60_000L);
		// computeIfAbsent moves this key to the most-recent end, so the eviction loop below
		// removes other keys first and caps the map at 128.
		Observations out=OBSERVED.computeIfAbsent(key,ignored->new Observations());
		out.seen=now;
		while(OBSERVED.size()>128) OBSERVED.remove(OBSERVED.keySet().iterator().next());
		return out;
	}

	private static void trim(ArrayDeque<ObjectNode> values,long now) {
		// Points are appended in time order, so the head is always the oldest; at most 120 are
		// kept and none older than 30 minutes.
		while(values.size()>120||!values.isEmpty()&&now-values.peekFirst().path("time").asLong()>30*60_000L)
			values.removeFirst();
	}

	/**
	 * Deep copies keep later changes to the stored nodes out of responses already built.
	 */
	private static ArrayNode copy(ArrayDeque<ObjectNode> values) {
		ArrayNode out=DashboardJson.arr();
		values.forEach(value->out.add(value.deepCopy()));
		return out;
	}

	/**
	 * History for one system and database key; seen is the last access time in milliseconds and
	 * drives expiry in observation.
	 */
	private static final class Observations {
		long seen;
		ArrayDeque<ObjectNode> activity=new ArrayDeque<ObjectNode>();
		ArrayDeque<ObjectNode> contention=new ArrayDeque<ObjectNode>();
		Map<String,Counter> waits=new LinkedHashMap<String,Counter>();
	}

	/**
	 * A cumulative lock-wait total and the time in milliseconds it was read.
	 */
	private static final class Counter {
		final long at;
		final long value;
		Counter(long at,long value) { this.at=at; this.value=value; }
	}

	/**
	 * Its message is shown to users, because cached places it in the unavailable section.
	 */
	private static final class MetricUnavailable extends RuntimeException {
		private static final long serialVersionUID=1L;
		MetricUnavailable(String message) { super(message); }
	}
}
