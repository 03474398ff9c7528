/*
 * Identifies one monitoring check by target type, target id and check id, and carries its display
 * text, timeout and an interval supplier. The public constructors either wrap a fixed interval in
 * a supplier or take a live one. All of them funnel into the private constructor, which validates
 * the values and builds the key.
 */
package com.beldelia.server.checklist;

import java.util.Set;
import java.util.function.LongSupplier;

public final class CheckDefinition {
  public final String targetType;
  public final int targetId;
  public final String id;
  public final String key;
  public final String name;
  public final String category;
  public final long expectedIntervalMs;
  public final long timeoutMs;
  /**
   * Read on each call to expectedIntervalMs() and staleAfterMs(), so the interval can change after
   * construction.
   */
  private final LongSupplier interval;

  public CheckDefinition(String targetType, int targetId, String id, String name, String category,
      long expectedIntervalMs) {
    // The default timeout is 300 s.
    this(targetType, targetId, id, name, category, expectedIntervalMs, 300_000L);
  }

  public CheckDefinition(String targetType, int targetId, String id, String name, String category,
      long expectedIntervalMs, long timeoutMs) {
    this(targetType, targetId, id, name, category, expectedIntervalMs, timeoutMs, () -> expectedIntervalMs);
  }

  public CheckDefinition(String targetType, int targetId, String id, String name, String category,
      LongSupplier expectedIntervalMs) {
    this(targetType, targetId, id, name, category, expectedIntervalMs, 300_000L);
  }

  public CheckDefinition(String targetType, int targetId, String id, String name, String category,
      LongSupplier expectedIntervalMs, long timeoutMs) {
    // The supplier is read once here to fill the expectedIntervalMs field, clamped to 1 ms; the
    // method of the same name reads it again on each call.
    this(targetType, targetId, id, name, category,
        Math.max(1, expectedIntervalMs.getAsLong()), timeoutMs, expectedIntervalMs);
  }

  private CheckDefinition(String targetType, int targetId, String id, String name, String category,
      long expectedIntervalMs, long timeoutMs, LongSupplier interval) {
    // The target type must be host, instance, database or system, the target id positive, and the
    // id made of letters, digits, dot, underscore or hyphen.
    if (!Set.of("host", "instance", "database", "system").contains(targetType) || targetId <= 0 || id == null
        || !id.matches("[A-Za-z0-9._-]+")) {
      throw new IllegalArgumentException("Invalid monitoring check identity");
    }
    if (name == null || name.isBlank() || category == null || category.isBlank() || expectedIntervalMs <= 0
        || timeoutMs <= 0) {
      throw new IllegalArgumentException("Invalid monitoring check definition");
    }
    this.targetType = targetType;
    this.targetId = targetId;
    this.id = id;
    // An example key is host:7:cpu; ChecklistService stores state under it.
    this.key = targetType + ":" + targetId + ":" + id;
    this.name = name;
    this.category = category;
    this.expectedIntervalMs = expectedIntervalMs;
    this.timeoutMs = timeoutMs;
    this.interval = interval;
  }

  public String targetKey() {
    return targetType + ":" + targetId;
  }

  /** The current interval from the interval supplier, at least 1 ms. */
  public long expectedIntervalMs() {
    return Math.max(1, interval.getAsLong());
  }

  /** Twice the current interval plus a 30 s margin, saturating at Long.MAX_VALUE. */
  public long staleAfterMs() {
    long interval = expectedIntervalMs();
    // Example: a 60,000 ms interval gives 150,000 ms.
    return interval > (Long.MAX_VALUE - 30_000L) / 2
        ? Long.MAX_VALUE
        : interval * 2 + 30_000L;
  }
}
