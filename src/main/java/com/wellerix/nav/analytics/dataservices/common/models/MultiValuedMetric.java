package com.wellerix.nav.analytics.dataservices.common.models;

import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;

import java.util.List;

/**
 * Representation of the metrics object where the metric has multiple values.
 * 
 * @param <T> the datatype of the values that the metric will have
 */
public class MultiValuedMetric<T> extends AnalyticsMetricData {

  /**
   * The list of metric rows capturing the values of the metric. Depending on how we want to capture 
   * the information, each metric rows will help us build the complete output representation.
   */
  private List<MultiValuedMetricRow<T>> rows;

  /**
   * Constructor for the Metrics Data Object.
   * @param metricName the name of the metric
   * @param rows the list of row values
   */
  public MultiValuedMetric(String metricName, List<MultiValuedMetricRow<T>> rows) {
    super(metricName);
    // The list is stored as given, not copied, so later changes by the caller show up in this
    // metric.
    this.rows = rows;
  }

  /**
   * Returns the stored list itself. The setter below replaces the list as a whole.
   */
  public List<MultiValuedMetricRow<T>> getValue() {
    return rows;
  }

  public void setValues(List<MultiValuedMetricRow<T>> rows) {
    this.rows = rows;
  }
}
