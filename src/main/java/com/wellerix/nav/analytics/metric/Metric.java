package com.wellerix.nav.analytics.metric;

/**
 * A value computed over each group of an analytics query, e.g. the COUNT of its rows. The display
 * name names the value column of the result; field is the field aggregated (none for COUNT).
 */
public class Metric {

  private String displayName;
  private MetricOperation operation;
  private String field;

  Metric() {
  }

  public Metric(String displayName, MetricOperation operation, String field) {
    this.displayName = displayName;
    this.operation = operation;
    this.field = field;
  }

  public String getDisplayName() {
    return displayName;
  }

  public MetricOperation getOperation() {
    return operation;
  }

  public String getField() {
    return field;
  }
}
