package com.wellerix.nav.analytics.dataservices.common.models;

/**
 * A metric of the dashboard or of the diagnostic data, named for display.
 */
public abstract class AnalyticsMetricData {

  private final String metricDisplayName;

  public AnalyticsMetricData(String metricDisplayName) {
    this.metricDisplayName = metricDisplayName;
  }

  public String getMetricDisplayName() {
    return metricDisplayName;
  }
}
