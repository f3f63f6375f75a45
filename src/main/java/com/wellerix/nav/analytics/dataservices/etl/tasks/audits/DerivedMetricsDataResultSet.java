/*
 * Gathers derived audit events into per-hour rows for the hourly metrics service. Each
 * processEvent call splits a millisecond time into a start-of-day date and an hour. It then either
 * stores a new row with the given count or adds the count to the equal row already held.
 * getMetricsData exposes the merged rows.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.audits;

import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricType;
import com.wellerix.nav.analytics.dataservices.etl.services.MetricsDataResultSet;
import com.wellerix.nav.analytics.dataservices.etl.services.MetricsDataRow;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.DateTime;

public class DerivedMetricsDataResultSet implements MetricsDataResultSet {

  private final MetricETLStatus metricEtlStatus;
  private final HourlyMetricType hourlyMetricType;
  /**
   * Each row is stored as its own key. A lookup with an equal new row therefore returns the stored
   * instance, whose value can be raised in place.
   */
  private final Map<MetricsDataRow, DataTableRow> metricRows = Maps.newHashMap();

  public DerivedMetricsDataResultSet(HourlyMetricType hourlyMetricType, MetricETLStatus metricEtlStatus) {
    this.metricEtlStatus = metricEtlStatus;
    this.hourlyMetricType = hourlyMetricType;
  }

  @Override
  public Iterable<MetricsDataRow> getMetricsData() {
   return metricRows.keySet();
  }

  @Override
  public HourlyMetricType getHourlyMetricType() {
    return hourlyMetricType;
  }

  @Override
  public MetricETLStatus getMetricETLStatus() {
    return metricEtlStatus;
  }

  public void processEvent(Long time, int count) {
    DateTime date = DateTimeUtils.getStartOfDay(time);
    int hour = DateTimeUtils.getHour(time);
    DataTableRow newRow = new DataTableRow(date.toDate(), hour, count);
    // When an equal row is already held, only its value grows. As a result, getRowCount counts
    // distinct rows, not events.
    DataTableRow oldRow = metricRows.get(newRow);
    if (oldRow == null) {
      metricRows.put(newRow, newRow);
    } else {
      oldRow.value += count;
    }
  }

  public int getRowCount() {
    return metricRows.size();
  }
}
