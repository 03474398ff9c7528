/*
 * Validated chart value for a check outcome; the shorter constructors default period and key to
 * empty and verifiedOnFailure to false.
 */
package com.beldelia.server.checklist;

/** Interpreted chart value associated with a concrete check outcome. */
public record CheckMeasurement(String metric, String dimension, double value, String period, String key,
    boolean verifiedOnFailure) {
  public CheckMeasurement(String metric, String dimension, double value, String period, String key) {
    this(metric, dimension, value, period, key, false);
  }

  public CheckMeasurement(String metric, String dimension, double value) {
    this(metric, dimension, value, "", "");
  }

  public CheckMeasurement {
    // Metric must be lowercase letters, digits or underscores; dimension and key are capped at 160
    // chars, period at 32, and value must be finite.
    if (metric == null || !metric.matches("[a-z0-9_]+") || dimension == null || dimension.length() > 160
        || !Double.isFinite(value) || period == null || period.length() > 32 || key == null || key.length() > 160) {
      throw new IllegalArgumentException("Invalid check measurement");
    }
  }
}
