/*
 * Separates collectors from the reporting database. offer() only touches a bounded queue and
 * atomic counters, while one daemon writer thread drains the queue through flush() every five
 * seconds. flush() also stores the accumulated loss counts and runs retention when it is due.
 * submit() puts callers' own batches on that same thread, so all writes are serialized, and
 * status() reads the counters from any thread without locking. close() must be the last call:
 * after it, offers count as lost and submissions fail, and one final flush is queued before the
 * executor shuts down.
 */
package com.beldelia.server.reporting;

import com.beldelia.common.database.QueryResult;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.database.SRQueryBatch;
import com.beldelia.common.utils.Debugger;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The single writer of the reporting database. Collectors offer observations without blocking;
 * they are buffered and written every few seconds as one idempotent batch. Other writes go through
 * submit and run on the same thread, in order. Observations that cannot be buffered or written are
 * counted per UTC day in sr_report_writer_loss, and retention runs hourly.
 */
public final class ReportingIngestionService implements AutoCloseable {
	/**
	 * At most this many observations wait between flushes, so the 20,001st offer within one
	 * interval is counted as lost instead of blocking the collector.
	 */
	private static final int CAPACITY = 20_000;
	/**
	 * Upper bound of rows per drained batch, so a full queue of 20,000 is written as four batches
	 * of 5,000.
	 */
	private static final int BATCH_ROWS = 5_000;
	private static final long FLUSH_MS = 5_000;
	/**
	 * One hour in milliseconds; flush runs retention at most this often, checked against
	 * nextRetention.
	 */
	private static final long RETENTION_MS = 3_600_000;

	private final ReportingRepository repository;
	private final ArrayBlockingQueue<ReportObservation> queue = new ArrayBlockingQueue<>(CAPACITY);
	private final ScheduledExecutorService writer;
	/**
	 * Random for each instance, so loss rows of separate runs stay apart under the
	 * (session_id,day) conflict key.
	 */
	private final String session = UUID.randomUUID().toString();
	private final AtomicBoolean closed = new AtomicBoolean();
	/** UTC day -> observations lost and not yet recorded in sr_report_writer_loss. */
	private final ConcurrentHashMap<String, Long> loss = new ConcurrentHashMap<>();
	/**
	 * Counts every lost observation, whether the queue refused it or its write failed; like
	 * written and failedBatches it is cumulative since construction and never reset.
	 */
	private final AtomicLong dropped = new AtomicLong();
	private final AtomicLong written = new AtomicLong();
	private final AtomicLong failedBatches = new AtomicLong();
	private volatile long lastWriteMs;
	private volatile String lastError = "";
	/**
	 * Read and written only by flush on the writer thread, so it needs no volatile; its initial
	 * zero makes the first flush run retention at once.
	 */
	private long nextRetention;

	public ReportingIngestionService(ReportingRepository repository) {
		this.repository = repository;
		// A single thread, so scheduled flushes and submitted batches never run at the same time
		// and execute in queue order.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "BeldeLia-ReportingWriter");
			// Daemon, so the writer does not keep the JVM alive if close() is never called.
			t.setDaemon(true);
			return t;
		});
		writer = executor;
		// Fixed delay rather than fixed rate: the next flush starts five seconds after the
		// previous one finishes, so a slow write never overlaps or piles up runs.
		writer.scheduleWithFixedDelay(this::flush, FLUSH_MS, FLUSH_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Buffers one observation. A full buffer or a closed service drops it and counts the loss.
	 */
	public void offer(ReportObservation observation) {
		// Null observations are ignored and not counted as loss.
		if (observation == null) return;
		// queue.offer returns false instead of blocking when all 20,000 slots are in use.
		if (closed.get() || !queue.offer(observation)) lost(observation.time(), 1);
	}

	/**
	 * Runs the batch on the writer thread. The future fails when the batch fails or the service is
	 * closed.
	 */
	public CompletableFuture<QueryResult> submit(SRQueryBatch batch) {
		CompletableFuture<QueryResult> future = new CompletableFuture<>();
		if (closed.get()) {
			future.completeExceptionally(new IllegalStateException("Reporting is stopping"));
			return future;
		}
		try {
			writer.execute(() -> {
				try {
					// Calls the database directly rather than through execute(), so a failure here
					// reaches only the future and not failedBatches or lastError.
					QueryResult result = repository.database.executeBlocked(batch);
					if (result.error) future.completeExceptionally(new IllegalStateException("Reporting write failed: " + result.errorMessage));
					else future.complete(result);
				} catch (Throwable e) {
					future.completeExceptionally(e);
				}
			});
		} catch (RejectedExecutionException e) {
			// The executor refuses tasks once shutdown has begun, which can happen between the
			// closed check and execute.
			future.completeExceptionally(new IllegalStateException("Reporting is stopping"));
		}
		return future;
	}

	/**
	 * Writer state for report evidence.
	 */
	public Map<String, Object> status() {
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("queued", queue.size());
		status.put("capacity", CAPACITY);
		status.put("droppedSinceStart", dropped.get());
		status.put("writtenSinceStart", written.get());
		status.put("failedBatches", failedBatches.get());
		status.put("lastWriteMs", lastWriteMs);
		status.put("lastError", lastError);
		return status;
	}

	/**
	 * Runs one of the writer's own batches; failures are counted in the status.
	 */
	private QueryResult execute(SRQueryBatch batch) {
		QueryResult result = repository.database.executeBlocked(batch);
		if (result.error) {
			failedBatches.incrementAndGet();
			lastError = ReportingService.shortText(result.errorMessage, 240);
		} else {
			lastWriteMs = System.currentTimeMillis();
		}
		return result;
	}

	/**
	 * Writes the buffered observations in batches, then any recorded loss, and runs retention when
	 * it is due. Runs only on the writer thread.
	 */
	private void flush() {
		try {
			List<ReportObservation> rows = new ArrayList<>();
			// Each pass moves at most 5,000 rows into the empty list; the loop ends when a pass
			// finds the queue empty, so items offered during the loop are written too.
			while (queue.drainTo(rows, BATCH_ROWS) > 0) {
				QueryResult result = execute(repository.observations(rows, UUID.randomUUID().toString()));
				if (result.error) {
					// A failed batch is not retried; its rows go to the per-day loss counts, dated
					// by each observation's own time rather than the flush time.
					for (ReportObservation observation : rows) lost(observation.time(), 1);
					Debugger.error("Reporting observations could not be written: " + result.errorMessage);
				} else {
					written.addAndGet(rows.size());
				}
				// Cleared so the next drainTo starts from an empty list; otherwise rows would be
				// sent again.
				rows.clear();
			}
			// Runs after the observations, so losses from this flush's failed batches are recorded
			// in the same pass.
			recordLoss();
			long now = System.currentTimeMillis();
			// Skipped once closing, so the final flush only writes data. nextRetention moves
			// forward before the call, so a failed retention waits a full hour instead of retrying
			// every five seconds.
			if (now >= nextRetention && !closed.get()) {
				nextRetention = now + RETENTION_MS;
				execute(repository.retention(now));
			}
		} catch (Throwable e) {
			// A scheduled task that throws is never run again, so every failure stays here.
			lastError = ReportingService.shortText(e.getClass().getSimpleName() + ": " + e.getMessage(), 240);
			Debugger.error("Reporting writer error: " + lastError);
		}
	}

	private void lost(long time, long count) {
		dropped.addAndGet(count);
		// Keys are ISO days in UTC. A time of 86,400,000 ms maps to the day after the epoch day,
		// and negative times clamp to the epoch day.
		loss.merge(Instant.ofEpochMilli(Math.max(0, time)).atZone(ZoneOffset.UTC).toLocalDate().toString(), count, Long::sum);
	}

	private void recordLoss() {
		if (loss.isEmpty()) return;
		SRQueryBatch batch = new SRQueryBatch("reporting_writer");
		Map<String, Long> taken = new LinkedHashMap<>();
		// Iterates over a copy and removes each key, so counts merged by offer() after a removal
		// stay in the map for the next flush.
		for (String day : new ArrayList<>(loss.keySet())) {
			Long count = loss.remove(day);
			// Skips a key that holds no positive count or that another thread already took.
			if (count == null || count < 1) continue;
			taken.put(day, count);
			// ON CONFLICT adds to an existing row, so repeated flushes of one day in one session
			// accumulate instead of overwriting.
			batch.addMixed(new SRQuery("INSERT INTO sr_report_writer_loss(session_id,day,dropped) VALUES(?,?,?) "
					+ "ON CONFLICT(session_id,day) DO UPDATE SET dropped=dropped+excluded.dropped", session, day, count));
		}
		// Counts that could not be written are kept for the next attempt.
		if (!batch.isEmpty() && execute(batch).error) taken.forEach((day, count) -> loss.merge(day, count, Long::sum));
	}

	/**
	 * Stops accepting work, writes what is buffered and waits up to ten seconds for the writer.
	 */
	@Override
	public void close() {
		// Only the first call proceeds; later calls return at once.
		if (!closed.compareAndSet(false, true)) return;
		try {
			// Queued behind any pending task, this final flush drains the offers that reached the
			// queue before closed was set.
			writer.execute(this::flush);
		} catch (RejectedExecutionException ignored) {
			// already stopped
		}
		// By default a ScheduledThreadPoolExecutor cancels periodic tasks on shutdown but still
		// runs tasks already queued, such as the final flush.
		writer.shutdown();
		try {
			// If the final flush takes longer than ten seconds it is interrupted, and rows still
			// in the queue are not written.
			if (!writer.awaitTermination(10, TimeUnit.SECONDS)) writer.shutdownNow();
		} catch (InterruptedException e) {
			writer.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
