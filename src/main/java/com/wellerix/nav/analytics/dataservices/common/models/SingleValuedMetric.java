package com.wellerix.nav.analytics.dataservices.common.models;

/**
 * A metric with one value, e.g. a count.
 *
 * @param <T> the type of the value
 */
public class SingleValuedMetric<T> extends AnalyticsMetricData {

  private final T value;

  public SingleValuedMetric(String metricName, T value) {
    super(metricName);
    this.value = value;
  }

  public T getValue() {
    return value;
  }
}
