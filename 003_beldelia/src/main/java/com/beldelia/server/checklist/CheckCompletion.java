/*
 * Terminal outcome of one check attempt; the constructor makes its measurement list unmodifiable
 * and rejects nulls.
 */
package com.beldelia.server.checklist;

import java.util.List;

public record CheckCompletion(CheckDefinition definition, long token, long startedAt, long finishedAt,
    String state, List<CheckMeasurement> measurements, boolean truncated) {
  public CheckCompletion {
    measurements = List.copyOf(measurements);
  }
}
