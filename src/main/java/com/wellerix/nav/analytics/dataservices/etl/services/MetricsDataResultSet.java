/*
 * Supplies the rows of one hourly metric together with its metric type and ETL status.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;

public interface MetricsDataResultSet {
	  Iterable<MetricsDataRow> getMetricsData();
  
	  HourlyMetricType getHourlyMetricType();
	  
	  MetricETLStatus getMetricETLStatus();
}
