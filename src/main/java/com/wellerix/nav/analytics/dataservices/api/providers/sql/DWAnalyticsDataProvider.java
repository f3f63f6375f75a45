package com.wellerix.nav.analytics.dataservices.api.providers.sql;

import com.wellerix.nav.analytics.dataservices.api.service.MetricsRequest;
import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;

import java.util.List;
import java.util.Set;

/**
 * SPI for data providers from SQL.
 */
public interface DWAnalyticsDataProvider {

  /**
   * Returns the set of categories supported by this implementation.
   */
  Set<String> getSupportedCategories();

  /**
   * Returns the list of supported metrics data instances for the given metrics 
   * request parameters and category.
   * @param categoryName
   *    the name of the category.
   * @param metricsRequest 
   *    request parameters.
   */
   List<? extends AnalyticsMetricData> getMetricsDataForCategory(
                   String categoryName,MetricsRequest metricsRequest);
}
