package com.beldelia.server.checklist;

/** Registration and lifecycle operations for monitoring checks. */
public interface CheckReporter {
  void register(CheckDefinition definition);

  /**
   * Returns the run whose result comes back through checkCompleted.
   */
  CheckRun checkStarted(CheckDefinition definition);

  void checkCompleted(CheckRun run, CheckResult result);

  /**
   * state names why the check cannot run.
   */
  void unavailable(CheckDefinition definition, String state, String message);
}
