package com.beldelia.server.checklist;

import java.util.Collection;

/** A source of monitoring check definitions. */
public interface MetricCollector {
  Collection<CheckDefinition> checks();
}
