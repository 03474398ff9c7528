/*
 * SQLite implementation of Database that caps how much work each caller source can have pending
 * before handing it to an SRQueryQueue. queue(SRQuery) and queue(SRQueryBatch) take a permit from
 * a semaphore kept for each source. execute(SRQuery) and batch() give that permit back, so each
 * queued item must pass through one of them or its source eventually blocks. executeBlocked
 * attaches a future and waits up to 120 seconds for it. connect() must run before queries, because
 * it opens the connection and sets up a fresh, initialised queue.
 */
package com.beldelia.common.database;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DatabaseSQLite extends Database {

	/**
	 * Semaphores for single queries, one per source, created lazily in queue(SRQuery) and released
	 * in execute(SRQuery). A blank source gets none and is never throttled.
	 */
	private final ConcurrentHashMap<String, Semaphore> semaphores = new ConcurrentHashMap<>();
	/**
	 * The same throttle for batches, given back by release() after each batch attempt.
	 */
	private final ConcurrentHashMap<String, Semaphore> batchSemaphores = new ConcurrentHashMap<>();

	// maximum pending queries / batches per source before queue() blocks
	private final int SEMAPHORE_QUERY_LIMIT_PER_CALLER = 5000;
	private final int SEMAPHORE_BATCH_LIMIT_PER_CALLER = 2;

	/**
	 * Builds the JDBC URL from the name: name data.db gives jdbc:sqlite:data.db. The queue made
	 * here is replaced by connect().
	 */
	public DatabaseSQLite(String name) {
		this.name = name;
		strippedName = strippedName();
		connectionString = "jdbc:sqlite:" + this.name;
		queue = new SRQueryQueue(this);
	}

	/**
	 * Loads the SQLite driver and opens the connection, then swaps in a new queue and calls init
	 * on it. connected becomes true only after all of these succeed. Any exception is returned
	 * inside the error result.
	 */
	public CallResult connect() {
		Debugger.print("Connecting Database:" + name);
		try {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection(connectionString);
			if (conn == null) {
				System.err.println("Cannot connect to database");
				return CallResult.error("Cannot connect to database:" + name);
			}
			// Disposes the queue built by the constructor or by an earlier connect before
			// replacing it.
			if (queue != null) {
				queue.dispose();
			}
			queue = new SRQueryQueue(this);
			queue.init();
			connected = true;
			Debugger.print("Connected:" + name);
		} catch (Exception ex) {
			ex.printStackTrace();
			return CallResult.error(ex.getMessage(), ex);
		}
		return CallResult.success();
	}

	/**
	 * Runs the shared-SQL batch and then each mixed query inside one transaction. On any failure
	 * it rolls back, and when box.fallback is set it reruns the queries one by one.
	 */
	@Override
	QueryResult batch(SRQueryBatch box) {
		if (box.queries.isEmpty() && box.mixed.isEmpty()) {
			return QueryResult.error("Empty batch");
		}

		QueryResult result = new QueryResult();
		PreparedStatement s = null;

		try {
			conn.setAutoCommit(false);

			// The shared sql is bound once for each entry in queries. Three entries add three
			// batch rows, which run in one executeBatch call.
			if (!box.queries.isEmpty() && !box.sql.isEmpty()) {
				s = conn.prepareStatement(box.sql);
				for (SRQuery q : box.queries) {
					bindParameters(s, q.values);
					s.addBatch();
				}
				s.executeBatch();
				SRCloser.close(s);
			}

			// Mixed queries each carry their own SQL, so each one gets its own statement within
			// the same transaction.
			if (!box.mixed.isEmpty()) {
				for (SRQuery q : box.mixed) {
					try (PreparedStatement mixedStmt = conn.prepareStatement(q.query)) {
						bindParameters(mixedStmt, q.values);
						mixedStmt.executeUpdate();
					}
				}
			}

			// Commits only after both parts succeed, so a failure anywhere leaves none of the box
			// applied.
			conn.commit();

		} catch (Exception ex) {
			result.error = true;
			result.errorMessage = ex.getMessage();
			result.exception = ex;
			error("BATCH - " + Utils.exception(ex));
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e) {
				error("BATCH - Rollback-" + Utils.exception(e));
			}
			try {
				if (conn != null) {
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				error("BATCH - Catch Autocommit-" + Utils.exception(e));
			}
			// batchFallback runs before the finally block. Autocommit was already restored just
			// above, so each query in the fallback commits on its own. The batch permit is
			// released only after the fallback finishes.
			if (box.fallback) {
				return batchFallback(box);
			}
		} finally {
			SRCloser.close(s);
			s = null;
			try {
				if (conn != null) {
					conn.setAutoCommit(true);
				}
			} catch (SQLException e) {
				error("BATCH - Finally Autocommit-" + Utils.exception(e));
			}
			// Gives back the permit that queue(SRQueryBatch) took for this source, on success and
			// failure alike.
			release(box);
		}
		return result;
	}

	/**
	 * Runs queries and then mixed through execute(SRQuery), one at a time. Only the failing
	 * results are collected into the returned QueryResult. Each call also completes that query's
	 * listener if one is set.
	 */
	private QueryResult batchFallback(SRQueryBatch box) {
		ArrayList<SRQuery> allQueries = new ArrayList<SRQuery>();
		allQueries.addAll(box.queries);
		allQueries.addAll(box.mixed);
		QueryResult result = new QueryResult();
		for (SRQuery q : allQueries) {
			QueryResult qr = execute(q);
			if (qr.error) {
				result.add(qr);
			}
		}
		return result;
	}

	/**
	 * Appends to a daily log named after the sanitized database name.
	 */
	private void error(String text) {
		SRFileLogger.logDaily("SQLiteError_" + this.strippedName, " ERROR - " + text);
	}

	/**
	 * A source with no semaphore, such as a blank one, has nothing to release.
	 */
	private void release(SRQueryBatch box) {
		Semaphore sem = batchSemaphores.get(box.source);
		if (sem != null) {
			sem.release();
		}
	}

	/**
	 * Reports the permits in use per source as the limit minus the available permits. For example,
	 * 4990 free query permits shows as source(10). Idle sources are skipped.
	 */
	public String semaphoreList() {
		String res = "";
		for (Map.Entry<String, Semaphore> entry : semaphores.entrySet()) {
			int value = SEMAPHORE_QUERY_LIMIT_PER_CALLER - entry.getValue().availablePermits();
			if (value < 1) {
				continue;
			}
			res += entry.getKey() + "(" + value + ") - ";
		}
		for (Map.Entry<String, Semaphore> entry : batchSemaphores.entrySet()) {
			int value = SEMAPHORE_BATCH_LIMIT_PER_CALLER - entry.getValue().availablePermits();
			if (value < 1) {
				continue;
			}
			res += entry.getKey() + "(" + value + ") BATCH - ";
		}
		return res;
	}

	/**
	 * Runs one update, completes the listener if present, then frees the source's permit. The
	 * listener therefore sees the result before the permit is freed.
	 */
	@Override
	QueryResult execute(SRQuery query) {
		QueryResult result = execute(query.query, query.values);
		if (query.listener != null) {
			query.listener.complete(result);
		}
		Semaphore sem = semaphores.get(query.source);
		if (sem != null) {
			sem.release();
		}
		return result;
	}

	@Override
	public QueryResult executeBlocked(String query, Object... values) {
		return executeBlocked(new SRQuery(query, values));
	}

	/**
	 * Attaches a future, queues the query and waits up to 120 seconds. queue(q) may itself block
	 * on the source's semaphore before the wait begins. A timeout or an interruption returns an
	 * error result instead of throwing.
	 */
	public QueryResult executeBlocked(SRQuery q) {
		q.listener = new CompletableFuture<>();
		queue(q);
		try {
			return q.listener.get(120, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			return QueryResult.error("Database timeout exceeded");
		} catch (Exception e) {
			return QueryResult.error("Interrupted: " + Utils.exception(e));
		}
	}

	/**
	 * The same bounded wait for a batch, using the batch's future field.
	 */
	public QueryResult executeBlocked(SRQueryBatch box) {
		box.future = new CompletableFuture<>();
		queue(box);
		try {
			return box.future.get(120, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			return QueryResult.error("Database timeout exceeded");
		} catch (Exception e) {
			return QueryResult.error("Interrupted: " + Utils.exception(e));
		}
	}

	/**
	 * Uses executeUpdate, so it serves statements that return no rows. Errors are logged together
	 * with the SQL and returned rather than thrown.
	 */
	private QueryResult execute(final String query, Object... values) {
		final QueryResult result = new QueryResult();
		PreparedStatement s = null;
		try {
			s = conn.prepareStatement(query);
			bindParameters(s, values);
			s.executeUpdate();
			result.error = false;
		} catch (Exception ex) {
			result.error = true;
			result.errorMessage = ex.getMessage();
			result.exception = ex;
			Debugger.debug(name + " - " + ex.getMessage() + " " + query);
		} finally {
			SRCloser.close(s);
			s = null;
		}
		return result;
	}

	/**
	 * Runs raw SQL through a plain Statement with no parameter binding, suited to statements such
	 * as DDL. A failure only sets the error fields.
	 */
	public QueryResult executeStructuralQuery(String query) {
		QueryResult result = new QueryResult();
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(query);
			stmt.close();
		} catch (Exception ex) {
			result.error = true;
			result.errorMessage = ex.getMessage();
		}
		return result;
	}

	/**
	 * Marks the database as disconnected and records the reason, returning this so calls can be
	 * chained.
	 */
	public DatabaseSQLite setConnectionError(final String error) {
		connected = false;
		connectionError = error;
		return this;
	}

	/**
	 * Scans every table name, ignoring case, and returns the stored spelling: a request for users
	 * finds Users. No match or an error returns an empty string.
	 */
	public String safeTableName(String request) {
		try {
			DatabaseMetaData m = conn.getMetaData();
			ResultSet tables = m.getTables(null, null, null, null);
			String current = "";
			while (tables.next()) {
				current = tables.getString("Table_NAME");
				if (current.equalsIgnoreCase(request)) {
					tables.close();
					return current;
				}
			}
			tables.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * request is passed as the JDBC table-name pattern, so it is matched under pattern rules
	 * rather than by plain equality.
	 */
	public boolean tableExist(String request) {
		try {
			DatabaseMetaData m = conn.getMetaData();
			ResultSet tables = m.getTables(null, null, request, null);
			boolean res = tables.next();
			tables.close();
			return res;
		} catch (Exception ex) {
			Debugger.error(ex);
		}
		return false;
	}

	/**
	 * Builds JSON with a tables array holding one node per table, each with its name in the n
	 * field. A metadata failure returns a JSON error string instead.
	 */
	public String getAllTables() {
		final SRJson result = new SRJson();
		final SRJsonNode list = new SRJsonNode("tables");
		result.add(list);
		list.asArray();

		try {
			DatabaseMetaData m = conn.getMetaData();
			ResultSet tables = m.getTables(null, null, null, null);
			while (tables.next()) {
				final SRJsonNode t = new SRJsonNode("table");
				t.add("n", tables.getString("Table_NAME"));
				list.addToArray(t);
			}
			tables.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return JsonUtils.error("Error while getting database list");
		}
		return result.toString();
	}

	public QueryResult enableWAL() {
		QueryResult result = new QueryResult();
		Statement s = null;
		try {
			s = conn.createStatement();
			s.execute("PRAGMA journal_mode = WAL;");
			s.execute("PRAGMA synchronous = NORMAL;");
			s.execute("PRAGMA wal_checkpoint(TRUNCATE);");
			s.close();
		} catch (Exception ex) {
			result.error = true;
			result.errorMessage = ex.getMessage();
			error("enableWAL " + Utils.exception(ex));
		} finally {
			SRCloser.close(s);
			s = null;
		}
		return result;
	}

	/**
	 * Blocks while the source already holds every query permit, then adds the query to the queue.
	 * An interrupt while waiting returns false and queues nothing.
	 */
	@Override
	public boolean queue(SRQuery query) {
		if (!query.source.isBlank()) {
			Semaphore sem = semaphores.computeIfAbsent(query.source, k -> new Semaphore(SEMAPHORE_QUERY_LIMIT_PER_CALLER));
			try {
				sem.acquire();
			} catch (InterruptedException e) {
				return false;
			}
		}
		queue.add(query);
		return true;
	}

	@Override
	public boolean queue(SRQueryBatch batch) {
		// An empty batch is accepted without being queued and without taking a permit.
		if (batch.isEmpty()) {
			return true;
		}
		if (!batch.source.isBlank()) {
			Semaphore sem = batchSemaphores.computeIfAbsent(batch.source, k -> new Semaphore(SEMAPHORE_BATCH_LIMIT_PER_CALLER));
			try {
				sem.acquire(); // blocks if >=2 batches from this source pending
			} catch (InterruptedException e) {
				return false;
			}
		}
		queue.add(batch);
		return true;
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	public void startQueue() {
	}

	/**
	 * Returns true whether or not super.close managed to close the connection.
	 */
	public boolean close() {
		super.close();
		queue.dispose();
		return true;
	}

	public String logFileName() {
		return "SQLiteConnector_" + name;
	}

	/**
	 * Writes to the daily log named by logFileName, prefixing each line with the database name.
	 */
	public boolean log(String text) {
		SRFileLogger.logDaily(logFileName(), name + " - " + text);
		return true;
	}

}
