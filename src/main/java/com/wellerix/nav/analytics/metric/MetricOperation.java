package com.wellerix.nav.analytics.metric;

/**
 * The aggregation a metric computes over each group.
 */
public enum MetricOperation {
  COUNT
}
