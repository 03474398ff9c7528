/*
 * Read-only view of one check's state as built by ChecklistService.snapshots, where a stale
 * success already appears as overdue.
 */
package com.beldelia.server.checklist;

public final class CheckSnapshot {
  public final CheckDefinition definition;
  public final String state;
  public final String message;
  public final long lastAttemptAt;
  public final long startedAt;
  public final long finishedAt;
  public final long lastSuccessAt;
  public final boolean completed;

  CheckSnapshot(CheckDefinition definition, String state, String message, long lastAttemptAt,
      long startedAt, long finishedAt, long lastSuccessAt) {
    this.definition = definition;
    this.state = state;
    this.message = message;
    this.lastAttemptAt = lastAttemptAt;
    this.startedAt = startedAt;
    this.finishedAt = finishedAt;
    this.lastSuccessAt = lastSuccessAt;
    // Only success counts as completed; partial, failed and overdue do not.
    this.completed = "success".equals(state);
  }
}
