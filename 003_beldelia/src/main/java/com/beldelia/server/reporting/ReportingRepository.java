/*
 * Creates and migrates a SQLite reporting store, turns collected observations into write batches,
 * and serves bounded read-only queries. The constructor builds every table, adds missing run
 * columns and backfills them before any other method is used. observations() and retention() only
 * build an SRQueryBatch; they do not run it. In each batch from observations(), every write is
 * guarded by a NOT EXISTS check on sr_report_batches, and the final statement records the batch
 * id, so replaying the same id writes nothing. read() opens its own JDBC connection from the
 * stored connection string, so reads do not go through the write queue.
 */
package com.beldelia.server.reporting;

import com.beldelia.common.database.DatabaseSQLite;
import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public final class ReportingRepository implements AutoCloseable {
	public final DatabaseSQLite database;
	private final String url;
	/**
	 * Caps concurrent read() calls at four; a fifth caller fails at once instead of waiting,
	 * because read() uses tryAcquire.
	 */
	private final Semaphore readers = new Semaphore(4);

	public ReportingRepository(Path file) throws Exception {
		Files.createDirectories(file.toAbsolutePath().getParent());
		database = new DatabaseSQLite(file.toString());
		if (database.connect().error) throw new SQLException("Cannot open reporting database");
		url = database.connectionString;
		database.queue.setWait(100);
		check(database.enableWAL());
		// Lets this connection wait up to 5000 ms for a lock held by another connection before
		// failing, which matters once WAL allows separate reader connections.
		check(database.executeStructuralQuery("PRAGMA busy_timeout=5000"));
		// The three tables share one layout and differ in the period key that observations()
		// writes: the window millis as a decimal string, a yyyy-MM-dd day, or a yyyy-MM month.
		for (var table : List.of("sr_report_sample", "sr_report_daily", "sr_report_monthly")) {
			check(database.executeStructuralQuery("CREATE TABLE IF NOT EXISTS " + table + " (period TEXT NOT NULL," +
					"source TEXT NOT NULL,entity TEXT NOT NULL,metric TEXT NOT NULL,dimension TEXT NOT NULL," +
					"maintenance INTEGER NOT NULL,sid INTEGER NOT NULL,hid INTEGER NOT NULL,iid INTEGER NOT NULL," +
					"n INTEGER NOT NULL,total REAL NOT NULL,minimum REAL NOT NULL,maximum REAL NOT NULL," +
					"last_value REAL NOT NULL,first_ms INTEGER NOT NULL,last_ms INTEGER NOT NULL,windows INTEGER " +
					"NOT NULL,PRIMARY KEY(period,source,entity,metric,dimension,maintenance))"));
			check(database.executeStructuralQuery("CREATE INDEX IF NOT EXISTS " + table + "_entity_period ON " +
					table + "(entity,period)"));
		}
		check(database.executeStructuralQuery("CREATE TABLE IF NOT EXISTS sr_report_batches(id TEXT PRIMARY KEY,"
				+ "committed_ms INTEGER NOT NULL)"));
		// Holds the latest value of each fact; period here keeps its D: or M: prefix, unlike the
		// rollup tables below.
		check(database.executeStructuralQuery("CREATE TABLE IF NOT EXISTS sr_report_fact("
				+ "source TEXT NOT NULL,entity TEXT NOT NULL,metric TEXT NOT NULL,dimension TEXT NOT NULL,"
				+ "period TEXT NOT NULL,fact_key TEXT NOT NULL,maintenance INTEGER NOT NULL,value REAL NOT NULL,"
				+ "first_ms INTEGER NOT NULL,last_ms INTEGER NOT NULL,"
				+ "PRIMARY KEY(source,entity,metric,dimension,period,fact_key))"));
		check(database.executeStructuralQuery("CREATE INDEX IF NOT EXISTS sr_report_fact_scope "
				+ "ON sr_report_fact(entity,period)"));
		// Fact rollups are keyed by an unprefixed period plus period_type, so daily and monthly
		// source facts landing in the same month stay in separate rows.
		for (var table : List.of("sr_report_fact_daily", "sr_report_fact_monthly")) {
			check(database.executeStructuralQuery("CREATE TABLE IF NOT EXISTS " + table + "(period TEXT NOT NULL,"
					+ "source TEXT NOT NULL,entity TEXT NOT NULL,metric TEXT NOT NULL,dimension TEXT NOT NULL,"
					+ "maintenance INTEGER NOT NULL,period_type TEXT NOT NULL,total REAL NOT NULL,n INTEGER NOT NULL,"
					+ "last_ms INTEGER NOT NULL,PRIMARY KEY(period,source,entity,metric,dimension,maintenance,"
					+ "period_type))"));
			check(database.executeStructuralQuery("CREATE INDEX IF NOT EXISTS " + table + "_scope ON " + table
					+ "(entity,period)"));
		}
		check(database.executeStructuralQuery("CREATE TABLE IF NOT EXISTS sr_report_writer_loss(session_id TEXT "
				+ "NOT NULL,day TEXT NOT NULL,dropped INTEGER NOT NULL,PRIMARY KEY(session_id,day))"));
		check(database.executeStructuralQuery(
				"CREATE TABLE IF NOT EXISTS sr_report_collection(day TEXT NOT NULL,source TEXT NOT NULL,"
						+ "entity TEXT NOT NULL,sid INTEGER NOT NULL,hid INTEGER NOT NULL,iid INTEGER NOT NULL,"
						+ "outcome TEXT NOT NULL,maintenance INTEGER NOT NULL,observations INTEGER NOT NULL,"
						+ "last_ms INTEGER NOT NULL,detail TEXT NOT NULL,PRIMARY KEY(day,source,entity,outcome,"
						+ "maintenance))"));
		check(database.executeStructuralQuery("CREATE TABLE IF NOT EXISTS sr_report_run(id TEXT PRIMARY KEY,"
				+ "owner INTEGER NOT NULL,created_ms INTEGER NOT NULL,status TEXT NOT NULL,scope_json TEXT NOT NULL,"
				+ "evidence_json TEXT NOT NULL,model TEXT NOT NULL,response_id TEXT NOT NULL DEFAULT '',"
				+ "input_tokens INTEGER NOT NULL DEFAULT 0,output_tokens INTEGER NOT NULL DEFAULT 0,"
				+ "error TEXT NOT NULL DEFAULT '',filename TEXT NOT NULL DEFAULT '')"));
		// Must run after sr_report_run exists, because it reads that table's column list.
		migrateReportProgress();
		check(database.executeStructuralQuery(
				"CREATE INDEX IF NOT EXISTS sr_report_run_created ON sr_report_run(created_ms)"));
		ReportUsageStatistics.migrate(this);
		check(database.executeStructuralQuery("PRAGMA user_version=6"));
	}

	/**
	 * Adds each missing column, then backfills the report fields of old runs in pages of 100 rows.
	 */
	private void migrateReportProgress() throws Exception {
		var columns = new HashSet<String>();
		for (var row : read("PRAGMA table_info(sr_report_run)"))
			columns.add(row.get("name").toString());
		var required = new LinkedHashMap<String, String>();
		required.put("stage", "TEXT NOT NULL DEFAULT 'queued'");
		for (var column : List.of("stage_ms", "started_ms", "finished_ms"))
			required.put(column, "INTEGER NOT NULL DEFAULT 0");
		for (var column : List.of("report_type", "report_period", "report_label"))
			required.put(column, "TEXT NOT NULL DEFAULT ''");
		required.put("report_language", "TEXT NOT NULL DEFAULT 'en'");
		required.put("cost_json", "TEXT NOT NULL DEFAULT ''");
		// The only added column with no default, so existing rows get NULL here.
		required.put("cost_nano_usd", "INTEGER");
		required.put("diagnostics_json", "TEXT NOT NULL DEFAULT ''");
		required.put("max_output_tokens", "INTEGER NOT NULL DEFAULT 0");
		required.put("requested_effort", "TEXT NOT NULL DEFAULT 'unknown'");
		required.put("reasoning_effort", "TEXT NOT NULL DEFAULT 'unknown'");
		required.put("effort_origin", "TEXT NOT NULL DEFAULT 'legacy'");
		required.put("workflow_version", "TEXT NOT NULL DEFAULT 'legacy'");
		required.put("estimate_json", "TEXT NOT NULL DEFAULT ''");
		required.put("configuration_revision", "TEXT NOT NULL DEFAULT ''");
		required.put("pdf_security_checks", "INTEGER NOT NULL DEFAULT 1");
		// SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given, which is why
		// every NOT NULL entry above carries one.
		for (var entry : required.entrySet())
			if (!columns.contains(entry.getKey()))
				check(database.executeStructuralQuery(
						"ALTER TABLE sr_report_run ADD COLUMN " + entry.getKey() + " " + entry.getValue()));
		// The loop ends because each update sets report_type to a non-blank value, with 'unknown'
		// as the fallback. Updated rows then leave the WHERE report_type='' set, and a failed
		// batch throws instead of looping.
		while (true) {
			var rows = read("SELECT id,created_ms,status,scope_json,evidence_json FROM sr_report_run "
					+ "WHERE report_type='' LIMIT 100");
			if (rows.isEmpty())
				break;
			var batch = new SRQueryBatch("reporting_writer");
			for (var row : rows) {
				var type = "unknown";
				var period = "";
				var label = "Previous report";
				try {
					// Evidence that cannot be parsed is swallowed below, so the row keeps the
					// defaults type 'unknown', an empty period and 'Previous report'.
					var evidence = ReportEvidence.JSON.readTree(row.get("evidence_json").toString());
					type = evidence.path("type").asText("unknown");
					if (type.isBlank())
						type = "unknown";
					period = evidence.path("period").asText();
					var systems = evidence.path("systems");
					// For example, one system gives its name, or 'SAP system' if it has none.
					// Three systems give 'Landscape (3 systems)', and a missing systems node has
					// size 0 and gives 'Landscape (0 systems)'.
					label = systems.size() == 1 ? systems.get(0).path("name").asText("SAP system")
							: "Landscape (" + systems.size() + " systems)";
				} catch (Exception ignored) {
				}
				// Seeds stage and stage_ms from the existing status and created_ms. The
				// report_type='' guard keeps a row that was already filled from being overwritten.
				batch.addMixed(new SRQuery("UPDATE sr_report_run SET report_type=?,report_period=?,report_label=?,"
						+ "stage=status,stage_ms=created_ms WHERE id=? AND report_type=''", type, period, label,
						row.get("id")));
			}
			check(database.executeBlocked(batch));
		}
	}

	private static void check(QueryResult result) throws SQLException {
		if (result.error)
			throw new SQLException("Reporting schema operation failed: " + result.errorMessage);
	}

	/**
	 * Accumulates count, sum, extremes and the newest value for one group of sample observations;
	 * first supplies the key fields and ids that get written.
	 */
	private static final class Aggregate {
		final ReportObservation first;
		/**
		 * Sentinel starting values let the first add() replace firstMs, min and max outright.
		 */
		long n = 0, firstMs = Long.MAX_VALUE, lastMs = 0;
		double total = 0, min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, last;

		Aggregate(ReportObservation first) {
			this.first = first;
		}

		void add(ReportObservation observation) {
			n++;
			total += observation.value();
			min = Math.min(min, observation.value());
			max = Math.max(max, observation.value());
			firstMs = Math.min(firstMs, observation.time());
			// Uses >= so an observation with the same time as the current newest one replaces it,
			// meaning ties go to the one that comes later in the input.
			if (observation.time() >= lastMs) {
				lastMs = observation.time();
				last = observation.value();
			}
		}
	}

	/**
	 * Splits observations three ways. Any non-ok outcome increments a per-day collection count,
	 * facts go to addFact, and the rest are grouped by source, entity, metric, dimension,
	 * maintenance and window, then written once per group.
	 */
	public SRQueryBatch observations(List<ReportObservation> observations, String batchId) {
		var batch = new SRQueryBatch("reporting_writer");
		var samples = new LinkedHashMap<List<Object>, Aggregate>();
		for (var observation : observations) {
			if (!observation.outcome().equals("ok")) {
				// Collection rows are bucketed by the UTC calendar day of the observation time.
				var day = Instant.ofEpochMilli(observation.time()).atZone(ZoneOffset.UTC).toLocalDate().toString();
				// A new row starts with observations=1, and each conflict adds 1, so the column
				// counts failed observations per day, source, entity, outcome and maintenance
				// flag.
				batch.addMixed(new SRQuery("INSERT INTO sr_report_collection SELECT ?,?,?,?,?,?,?,?,1,?,? "
						+ "WHERE NOT EXISTS(SELECT 1 FROM sr_report_batches WHERE id=?) "
						+ "ON CONFLICT(day,source,entity,outcome,maintenance) DO UPDATE SET observations="
						+ "observations+1,last_ms=MAX(last_ms,excluded.last_ms),detail=excluded.detail", day,
						observation.source(), observation.entity(), observation.sid(), observation.hid(),
						observation.iid(), observation.outcome(), observation.maintenance() ? 1 : 0, observation.time(),
						observation.detail(), batchId));
			} else if (observation.fact()) {
				addFact(batch, observation, batchId);
			} else
				samples.computeIfAbsent(List.of(observation.source(), observation.entity(), observation.metric(),
						observation.dimension(), observation.maintenance(), observation.window()), ignored
						-> new Aggregate(observation)).add(observation);
		}
		// Every group writes the same aggregate to daily, monthly and sample, in that order. The
		// daily and monthly statements check whether the sample row already exists, so they must
		// run before the sample insert.
		for (var aggregate : samples.values()) {
			var observation = aggregate.first;
			var window = Long.toString(observation.window());
			var day = Instant.ofEpochMilli(observation.window()).atZone(ZoneOffset.UTC).toLocalDate().toString();
			addAggregate(batch, "sr_report_daily", day, window, aggregate, batchId, true);
			// The first seven characters of a yyyy-MM-dd day are its yyyy-MM month.
			addAggregate(batch, "sr_report_monthly", day.substring(0, 7), window, aggregate, batchId, true);
			// markWindow is false here, so the sample row's windows column is always 1.
			addAggregate(batch, "sr_report_sample", window, window, aggregate, batchId, false);
		}
		// Must stay last: the statements above skip themselves once this id is recorded. OR IGNORE
		// keeps the first commit time if the id is already present.
		batch.addMixed(new SRQuery("INSERT OR IGNORE INTO sr_report_batches VALUES(?,?)", batchId,
				System.currentTimeMillis()));
		return batch;
	}

	private void addFact(SRQueryBatch batch, ReportObservation observation, String batchId) {
		// periodKey is expected as D:yyyy-MM-dd or M:yyyy-MM; dropping the two-character prefix
		// leaves a value that LocalDate or YearMonth can parse, and anything else throws.
		var period = observation.periodKey().substring(2);
		var monthly = observation.periodKey().startsWith("M:");
		// Uses the same horizons as retention(), 36 months or 400 days. A fact past them is not
		// stored and only bumps a 'partial' collection row.
		if (monthly ? YearMonth.parse(period).isBefore(YearMonth.now(ZoneOffset.UTC).minusMonths(36))
				: LocalDate.parse(period).isBefore(LocalDate.now(ZoneOffset.UTC).minusDays(400))) {
			var day = Instant.ofEpochMilli(observation.time()).atZone(ZoneOffset.UTC).toLocalDate().toString();
			batch.addMixed(new SRQuery("INSERT INTO sr_report_collection SELECT ?,?,?,?,?,?,'partial',?,1,?,? "
					+ "WHERE NOT EXISTS(SELECT 1 FROM sr_report_batches WHERE id=?) ON CONFLICT(day,source,entity,"
					+ "outcome,maintenance) DO UPDATE SET observations=observations+1,last_ms=MAX(last_ms,"
					+ "excluded.last_ms),detail=excluded.detail", day, observation.source(), observation.entity(),
					observation.sid(), observation.hid(), observation.iid(), observation.maintenance() ? 1 : 0,
					observation.time(), "Source periods older than reporting retention were omitted", batchId));
			return;
		}
		// Six placeholders that identify one stored fact; every guard occurrence below is bound
		// with key in this same order.
		var guard = "source=? AND entity=? AND metric=? AND dimension=? AND period=? AND fact_key=?";
		var key = List.<Object>of(observation.source(), observation.entity(), observation.metric(),
				observation.dimension(), observation.periodKey(), observation.factKey());
		// Rollups add only the change against the stored fact value, counting a fact once when it is new
		for (var table : monthly ? List.of("sr_report_fact_monthly")
				: List.of("sr_report_fact_daily", "sr_report_fact_monthly")) {
			// Daily facts feed both rollups, the monthly one through the month prefix of the day.
			// Monthly facts feed only the monthly rollup, where the period is already seven
			// characters.
			var targetPeriod = table.endsWith("monthly") ? period.substring(0, 7) : period;
			// The argument order follows the placeholders: five target columns, then key and a
			// fallback for the stored maintenance flag, then period type and value. After that
			// come key for the value lookup, key for the existence test, last_ms, batch id, and
			// finally key with the time for the staleness guard.
			var arguments = new ArrayList<Object>(List.of(targetPeriod, observation.source(),
					observation.entity(), observation.metric(), observation.dimension()));
			arguments.addAll(key);
			arguments.add(observation.maintenance() ? 1 : 0);
			arguments.add(monthly ? "M" : "D");
			arguments.add(observation.value());
			arguments.addAll(key);
			arguments.addAll(key);
			arguments.add(observation.time());
			arguments.add(batchId);
			arguments.addAll(key);
			arguments.add(observation.time());
			// For example, with a stored value of 10 and an incoming 12, total gains 2 and n gains
			// 0; a first-seen value of 5 adds total 5 and n 1. The maintenance flag comes from the
			// stored fact so the delta lands in the row that counted it. An observation older than
			// the stored fact's last_ms writes nothing.
			batch.addMixed(new SRQuery("INSERT INTO " + table + " SELECT ?,?,?,?,?,COALESCE((SELECT maintenance FROM "
					+ "sr_report_fact WHERE " + guard + "),?),?,? - COALESCE((SELECT value FROM sr_report_fact WHERE "
					+ guard + "),0),CASE WHEN EXISTS(SELECT 1 FROM sr_report_fact WHERE " + guard + ") THEN 0 ELSE 1 END,?"
					+ " WHERE NOT EXISTS(SELECT 1 FROM sr_report_batches WHERE id=?) AND NOT EXISTS(SELECT 1 FROM "
					+ "sr_report_fact WHERE " + guard + " AND last_ms>?) "
					+ "ON CONFLICT(period,source,entity,metric,dimension,maintenance,period_type) DO UPDATE SET total=total+excluded.total,"
					+ "n=n+excluded.n,last_ms=MAX(last_ms,excluded.last_ms)", arguments.toArray()));
		}
		// Must follow the rollup statements, which read the previous stored value; if this upsert
		// ran first, the delta would always be zero.
		var fact = new ArrayList<Object>(key);
		fact.addAll(List.of(observation.maintenance() ? 1 : 0, observation.value(), observation.time(),
				observation.time(), batchId));
		// The value changes only when the incoming time is at least the stored last_ms, and
		// first_ms is never updated after the insert.
		batch.addMixed(new SRQuery("INSERT INTO sr_report_fact SELECT ?,?,?,?,?,?,?,?,?,? WHERE NOT EXISTS("
				+ "SELECT 1 FROM sr_report_batches WHERE id=?) ON CONFLICT(source,entity,metric,dimension,period,"
				+ "fact_key) DO UPDATE SET value=excluded.value,last_ms=excluded.last_ms "
				+ "WHERE excluded.last_ms>=last_ms", fact.toArray()));
	}

	/**
	 * Upserts one aggregate into a sample-layout table, merging count, sum, extremes and newest
	 * value with any existing row for the same key.
	 */
	private void addAggregate(SRQueryBatch batch, String table, String period, String window, Aggregate aggregate,
			String batchId, boolean markWindow) {
		var observation = aggregate.first;
		var arguments = new ArrayList<Serializable>(List.of(period, observation.source(), observation.entity(),
				observation.metric(), observation.dimension(), observation.maintenance() ? 1 : 0, observation.sid(),
				observation.hid(), observation.iid(), aggregate.n, aggregate.total, aggregate.min, aggregate.max,
				aggregate.last, aggregate.firstMs, aggregate.lastMs));
		// Without markWindow, the windows column is the literal 1.
		var markCondition = "1";
		// Counts a window once per day or month: the first batch to see a window finds no sample
		// row and adds 1. A later batch for the same window finds the sample row its predecessor
		// wrote and adds 0.
		if (markWindow) {
			markCondition = "CASE WHEN EXISTS(SELECT 1 FROM sr_report_sample WHERE period=? AND source=? AND "
					+ "entity=? AND metric=? AND dimension=? AND maintenance=?) THEN 0 ELSE 1 END";
			arguments.addAll(List.of(window, observation.source(), observation.entity(), observation.metric(),
					observation.dimension(), observation.maintenance() ? 1 : 0));
		}
		// Binds the final placeholder in the batch-ledger guard, so it must be added after the
		// optional window arguments.
		arguments.add(batchId);
		// last_value is replaced only when the incoming aggregate is at least as new as the stored
		// one, which mirrors the tie rule in Aggregate.add.
		var sql = "INSERT INTO " + table + " SELECT ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + markCondition
				+ " WHERE NOT EXISTS(SELECT 1 FROM sr_report_batches WHERE id=?) ON CONFLICT(period,source,"
				+ "entity,metric,dimension,maintenance) DO UPDATE SET n=n+excluded.n,total=total+excluded.total,"
				+ "minimum=MIN(minimum,excluded.minimum),maximum=MAX(maximum,excluded.maximum),last_value="
				+ "CASE WHEN excluded.last_ms>=last_ms THEN excluded.last_value ELSE last_value END,first_ms="
				+ "MIN(first_ms,excluded.first_ms),last_ms=MAX(last_ms,excluded.last_ms),windows="
				+ (markWindow ? "windows+excluded.windows" : "1");
		batch.addMixed(new SRQuery(sql, arguments.toArray()));
	}

	/**
	 * Returns each row as a column-label-to-value map in column order. query_only stops the
	 * connection from writing, and a 10 second timeout plus a 50,000-row cap bound the work.
	 */
	public List<Map<String, Object>> read(String sql, Object... arguments) throws Exception {
		// The permit is taken before the try, so the finally block releases only permits this call
		// actually holds.
		if (!readers.tryAcquire())
			throw new IllegalStateException("Reporting is busy; try again shortly");
		try (var connection = DriverManager.getConnection(url)) {
			try (var setup = connection.createStatement()) {
				setup.execute("PRAGMA query_only=ON");
				setup.execute("PRAGMA busy_timeout=5000");
			}
			try (var statement = connection.prepareStatement(sql)) {
				for (var index = 0; index < arguments.length; index++)
					statement.setObject(index + 1, arguments[index]);
				// The value is in seconds.
				statement.setQueryTimeout(10);
				try (var result = statement.executeQuery()) {
					var rows = new ArrayList<Map<String, Object>>();
					var metadata = result.getMetaData();
					while (result.next()) {
						// Checked before adding, so exactly 50,000 rows return normally and a
						// 50,001st row throws instead of being truncated.
						if (rows.size() >= 50_000)
							throw new IllegalStateException("Reporting query exceeds row limit");
						var row = new LinkedHashMap<String, Object>();
						for (var index = 1; index <= metadata.getColumnCount(); index++)
							row.put(metadata.getColumnLabel(index), result.getObject(index));
						rows.add(row);
					}
					return rows;
				}
			}
		} finally {
			readers.release();
		}
	}

	/**
	 * Each statement deletes at most 2000 matching rows, so clearing a larger backlog takes
	 * repeated batches. Cutoffs compare as text, which matches date order for ISO yyyy-MM-dd and
	 * yyyy-MM strings.
	 */
	public SRQueryBatch retention(long nowMs) {
		var batch = new SRQueryBatch("reporting_writer");
		var dayCutoff = Instant.ofEpochMilli(nowMs).atZone(ZoneOffset.UTC).toLocalDate().minusDays(400).toString();
		var monthCutoff = Instant.ofEpochMilli(nowMs).atZone(ZoneOffset.UTC).toLocalDate().minusMonths(36).toString()
				.substring(0, 7);
		// Samples are kept 35 days, which is 35 × 86,400,000 = 3,024,000,000 ms before nowMs,
		// compared against the window millis stored as text.
		batch.addMixed(
				new SRQuery("DELETE FROM sr_report_sample WHERE rowid IN (SELECT rowid FROM sr_report_sample "
						+ "WHERE period<? LIMIT 2000)", Long.toString(nowMs - 35L * 86_400_000L)));
		batch.addMixed(new SRQuery("DELETE FROM sr_report_daily WHERE rowid IN (SELECT rowid FROM sr_report_daily "
				+ "WHERE period<? LIMIT 2000)", dayCutoff));
		batch.addMixed(new SRQuery("DELETE FROM sr_report_monthly WHERE rowid IN (SELECT rowid FROM "
				+ "sr_report_monthly WHERE period<? LIMIT 2000)", monthCutoff));
		batch.addMixed(new SRQuery("DELETE FROM sr_report_collection WHERE rowid IN (SELECT rowid FROM "
				+ "sr_report_collection WHERE day<? LIMIT 2000)", dayCutoff));
		batch.addMixed(new SRQuery("DELETE FROM sr_report_writer_loss WHERE rowid IN (SELECT rowid FROM "
				+ "sr_report_writer_loss WHERE day<? LIMIT 2000)", dayCutoff));
		batch.addMixed(
				new SRQuery("DELETE FROM sr_report_batches WHERE rowid IN (SELECT rowid FROM sr_report_batches "
						+ "WHERE committed_ms<? LIMIT 2000)", nowMs - 35L * 86_400_000L));
		// Fact periods carry their prefix, so each cutoff is prefixed too, and LIKE limits each
		// bound to its own period kind.
		batch.addMixed(new SRQuery("DELETE FROM sr_report_fact WHERE rowid IN (SELECT rowid FROM sr_report_fact "
				+ "WHERE (period LIKE 'D:%' AND period<?) OR (period LIKE 'M:%' AND period<?) LIMIT 2000)",
				"D:" + dayCutoff, "M:" + monthCutoff));
		batch.addMixed(new SRQuery("DELETE FROM sr_report_fact_daily WHERE rowid IN (SELECT rowid FROM "
				+ "sr_report_fact_daily WHERE period<? LIMIT 2000)", dayCutoff));
		batch.addMixed(new SRQuery("DELETE FROM sr_report_fact_monthly WHERE rowid IN (SELECT rowid FROM "
				+ "sr_report_fact_monthly WHERE period<? LIMIT 2000)", monthCutoff));
		return batch;
	}

	/**
	 * Stops the write queue and waits up to two seconds for it to finish before the database is
	 * closed underneath it; an interrupt during the wait is re-flagged and closing continues.
	 */
	@Override
	public void close() {
		database.queue.dispose();
		try {
			database.queue.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		database.close();
	}
}
