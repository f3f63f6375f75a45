package com.wellerix.nav.analytics.dataservices.etl.models;

import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Class to hold the metrics of each specific product. This is an in memory object that
 * will be used while we carry out the process of generating the metrics for each specific
 * product.
 */
public class ProductMetrics {
  private Map<String, AnalyticsMetricData> metrics;

  public ProductMetrics() {
    metrics = Maps.newHashMap();
  }

  /**
   * Returns the live map, so changes made by the caller alter this object.
   */
  public Map<String, AnalyticsMetricData> getAllMetrics() {
    return metrics;
  }

  /**
   * A second call with the same key replaces the earlier metric.
   */
  public void setMetrics(String resultKey, AnalyticsMetricData metricData) {
     metrics.put(resultKey, metricData);
  }
}
