package com.wellerix.nav.analytics.dataservices.api.models;

import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.google.common.collect.Lists;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.List;

/**
 * Dashboard will be showing data in different categories. An example of a category is "Activity".
 * This class will be used by REST resource represent one Category. Each category will have a
 * category name and list of rows representing the value for the metric.
 * There are two kinds of metrics--SingleValuedMetric and MultiValuedMetric. An example of single
 * value metric is the "S3 object count". An example of multi-valued metric is time series data for
 * a given metric name like "New Tables Created"
 */
@ApiModel(description = "Dashboard will be showing data in different categories. An "
      + "example of a category is \"Activity\". This class will be used by REST resource represent"
      + " one Category. Each category will have a category name and list of rows representing the "
      + "value for the metric. There are two kinds of metrics--SingleValuedMetric and"
      + " MultiValuedMetric. An example of single value metric is the \"S3 object count\". An"
      + " example of multi-valued metric is time series data for a given metric name like"
      + " \"New Tables Created\"")
public class AnalyticsDataCategory {

  private String categoryName;

  /**
   * The lower-bounded wildcard lets the collection take any AnalyticsMetricData subtype, so
   * single- and multi-valued metrics can sit in one category.
   */
  private Collection<? super AnalyticsMetricData> metrics = Lists.newArrayList();

  public AnalyticsDataCategory(String categoryName) {
    this.categoryName = categoryName;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public Collection<? super AnalyticsMetricData> getMetrics() {
    return metrics;
  }

  /**
   * The given collection is stored itself, not copied, so later addMetrics calls write into the
   * caller's collection.
   */
  public void setMetrics(Collection<AnalyticsMetricData> metrics) {
    this.metrics = metrics;
  }

  /**
   * Appends every row to the current collection.
   */
  public void addMetrics(List<? extends AnalyticsMetricData> metricsData) {
    metrics.addAll(metricsData);
  }
}
