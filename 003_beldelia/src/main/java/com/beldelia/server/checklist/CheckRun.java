/*
 * One attempt of a check, created by ChecklistService.checkStarted. It buffers up to 256
 * measurements. Its completion methods hand a result back to the reporter, which reads the buffer
 * and flips the finished flag when it accepts the result.
 */
package com.beldelia.server.checklist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A live attempt that records chart measurements until it reaches its one terminal result.
 */
public final class CheckRun implements AutoCloseable {
  public final CheckDefinition definition;
  public final long startedAt;
  final long token;
  final CheckReporter reporter;
  /**
   * Flipped once by finish(), which ChecklistService.checkCompleted calls; after that, further
   * measurements are ignored and later completions are dropped there.
   */
  private final AtomicBoolean finished = new AtomicBoolean();
  private final List<CheckMeasurement> measurements = new ArrayList<>();
  private boolean truncated;

  public synchronized void measure(CheckMeasurement measurement) {
    if (finished.get()) {
      return; // A finished attempt accepts no more measurements.
    }
    // Extra measurements are dropped and only flagged as truncated.
    if (measurements.size() >= 256) {
      truncated = true;
      return;
    }
    measurements.add(measurement);
  }

  synchronized List<CheckMeasurement> measurements() {
    return List.copyOf(measurements);
  }

  synchronized boolean truncated() {
    return truncated;
  }

  CheckRun(CheckReporter reporter, CheckDefinition definition, long token, long startedAt) {
    this.reporter = reporter;
    this.definition = definition;
    this.token = token;
    this.startedAt = startedAt;
  }

  public void success(String message) { complete(CheckResult.success(message)); }
  public void failure(String message) { complete(CheckResult.failure(message)); }
  public void partial(String message) { complete(CheckResult.partial(message)); }

  public void complete(CheckResult result) {
    // Whether the result counts is decided by the reporter.
    reporter.checkCompleted(this, result);
  }

  boolean finish() {
    return finished.compareAndSet(false, true);
  }

  public boolean finished() {
    return finished.get();
  }

  @Override
  public void close() {
    // For try-with-resources: if no result was reported, the run fails; otherwise finish() has
    // already flipped, and ChecklistService ignores this call.
    failure("The check ended without reporting a completed result.");
  }
}
