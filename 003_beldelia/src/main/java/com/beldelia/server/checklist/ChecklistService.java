/*
 * Holds per-check state keyed by CheckDefinition.key and drives the lifecycle of start,
 * completion, timeout or unavailability. checkStarted issues a CheckRun tagged with a fresh token.
 * checkCompleted accepts its result only while that token is still current and the entry is
 * running. Timeouts are applied lazily by expireEntry from checkCompleted, expireRuns and
 * snapshots. Each terminal change is published as a CheckCompletion to the observer after the
 * entry lock is released.
 */
package com.beldelia.server.checklist;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * In-memory check state for the current server process only. Each check keeps its latest
 * outcome and the time of its last successful completion.
 */
public final class ChecklistService implements CheckReporter {
  /**
   * Mutable state of one check; the lifecycle methods change it only while synchronized on the
   * entry.
   */
  private static final class Entry {
    CheckDefinition definition;
    String state = "never";
    String message = "Not checked since server restart.";
    /**
     * Current lifecycle id. Each start, unavailable report and timeout draws a new value from
     * tokens, so an older CheckRun can no longer complete the entry.
     */
    long token;
    long lastAttemptAt;
    long startedAt;
    long finishedAt;
    long lastSuccessAt;

    Entry(CheckDefinition definition) {
      this.definition = definition;
    }
  }

  private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
  private final AtomicLong tokens = new AtomicLong();
  private final LongSupplier clock;
  /**
   * Volatile, so a replacement set on one thread reaches the publishing threads.
   */
  private volatile Consumer<CheckCompletion> observer = ignored -> {};

  /** Sets the consumer of terminal check outcomes; null installs a no-op consumer. */
  public void observer(Consumer<CheckCompletion> observer) {
    this.observer = observer == null ? ignored -> {} : observer;
  }

  private void publish(CheckCompletion completion) {
    try {
      observer.accept(completion);
    } catch (Exception ignored) {
      // Observer failures do not affect the check state.
    }
  }

  public ChecklistService() {
    this(System::currentTimeMillis);
  }

  ChecklistService(LongSupplier clock) {
    this.clock = clock;
  }

  @Override
  public void register(CheckDefinition definition) {
    entryFor(definition);
  }

  private Entry entryFor(CheckDefinition definition) {
    if (definition == null) {
      throw new IllegalArgumentException("Check definition is required");
    }
    // An existing entry keeps its state and history; only its definition is replaced, so a new
    // interval or timeout applies to later reads.
    Entry entry = entries.computeIfAbsent(definition.key, ignored -> new Entry(definition));
    synchronized (entry) {
      entry.definition = definition;
    }
    return entry;
  }

  /** Registers every check of the collector. */
  public void register(MetricCollector collector) {
    for (CheckDefinition definition : collector.checks()) {
      register(definition);
    }
  }

  @Override
  public CheckRun checkStarted(CheckDefinition definition) {
    Entry entry = entryFor(definition);
    synchronized (entry) {
      long now = clock.getAsLong();
      // A fresh token orphans any earlier run still open, and that run's later completion is then
      // dropped.
      entry.token = tokens.incrementAndGet();
      entry.lastAttemptAt = now;
      entry.startedAt = now;
      entry.finishedAt = 0;
      entry.state = "running";
      entry.message = "Check in progress.";
      return new CheckRun(this, definition, entry.token, now);
    }
  }

  @Override
  public void checkCompleted(CheckRun run, CheckResult result) {
    // Runs from another reporter are ignored, and finish() lets only the first completion of a run
    // through, so close() after success does nothing.
    if (run == null || result == null || run.reporter != this || !run.finish()) {
      return;
    }
    Entry entry = entries.get(run.definition.key);
    if (entry == null) { return; }
    // Expire an overdue attempt before accepting a late result.
    expireEntry(entry, clock.getAsLong());
    CheckCompletion completion;
    synchronized (entry) {
      long now = clock.getAsLong();
      // Example: with a 300,000 ms timeout, a run started at 0 and completed at 300,500 is first
      // marked failed with a new token by expireEntry, so this returns.
      if (entry.token != run.token || !"running".equals(entry.state)) {
        return; // A newer lifecycle event is authoritative.
      }
      entry.state = result.state;
      entry.message = result.message;
      entry.finishedAt = now;
      if ("success".equals(result.state)) {
        entry.lastSuccessAt = now;
      }
      // Failed attempts keep only the measurements verified on failure.
      completion = new CheckCompletion(run.definition, run.token, run.startedAt, now, result.state,
          "success".equals(result.state) || "partial".equals(result.state) ? run.measurements()
              : run.measurements().stream().filter(CheckMeasurement::verifiedOnFailure).toList(),
          run.truncated());
    }
    publish(completion);
  }

  @Override
  public void unavailable(CheckDefinition definition, String state, String message) {
    if (!Set.of("blocked", "disabled").contains(state)) {
      throw new IllegalArgumentException("Use blocked or disabled for unavailable checks");
    }
    Entry entry = entryFor(definition);
    boolean changed;
    synchronized (entry) {
      // Compared before overwriting, so a repeated disabled report publishes once; the token still
      // advances, dropping any running attempt's result.
      changed = !state.equals(entry.state);
      entry.token = tokens.incrementAndGet();
      entry.state = state;
      entry.message = CheckResult.clean(message);
    }
    if (changed) {
      // Token and start time are 0, and there are no measurements.
      publish(new CheckCompletion(definition, 0, 0, clock.getAsLong(), state, List.of(), false));
    }
  }

  public void expireRuns() {
    long now = clock.getAsLong();
    for (Entry entry : entries.values()) {
      expireEntry(entry, now);
    }
  }

  public List<CheckSnapshot> snapshots(Set<String> visibleTargets) {
    long now = clock.getAsLong();
    List<CheckSnapshot> result = new ArrayList<>();
    for (Entry entry : entries.values()) {
      // Expired first, so a hung run shows as failed.
      expireEntry(entry, now);
      synchronized (entry) {
        // Only targets in visibleTargets, with keys such as host:7, are returned.
        if (!visibleTargets.contains(entry.definition.targetKey())) {
          continue;
        }
        String state = entry.state;
        String message = entry.message;
        // Staleness is derived only for the view, and the entry stays success. Example: a 60,000
        // ms interval makes staleAfterMs 150,000, so a success at t=0 reads overdue from
        // t=150,001.
        if ("success".equals(state) && now - entry.lastSuccessAt > entry.definition.staleAfterMs()) {
          state = "overdue";
          message = "No recent completed check. Last result: " + message;
        }
        result.add(new CheckSnapshot(entry.definition, state, message, entry.lastAttemptAt,
            entry.startedAt, entry.finishedAt, entry.lastSuccessAt));
      }
    }
    return List.copyOf(result);
  }

  private void expireEntry(Entry entry, long now) {
    CheckCompletion completion = null;
    synchronized (entry) {
      // Example: a 300,000 ms timeout with a start at 1,000 expires at any now from 301,000 on,
      // and finishedAt is recorded as 301,000 rather than now.
      if ("running".equals(entry.state) && now - entry.startedAt >= entry.definition.timeoutMs) {
        completion = new CheckCompletion(entry.definition, entry.token, entry.startedAt,
            entry.startedAt + entry.definition.timeoutMs, "failed", List.of(), false);
        entry.state = "failed";
        entry.message = "The check timed out before reporting a completed result.";
        entry.finishedAt = entry.startedAt + entry.definition.timeoutMs;
        entry.token = tokens.incrementAndGet(); // Invalidates the token of the timed-out run.
      }
    }
    if (completion != null) {
      publish(completion);
    }
  }

  public void removeTarget(String targetType, int targetId) {
    String targetKey = targetType + ":" + targetId;
    // Drops every check of the target; a CheckRun still open for one of them then finds no entry,
    // and its completion is ignored.
    entries.entrySet().removeIf(entry -> entry.getValue().definition.targetKey().equals(targetKey));
  }

  /** Removes the state of one check. */
  public void removeCheck(CheckDefinition definition) {
    if (definition != null) { entries.remove(definition.key); }
  }
}
