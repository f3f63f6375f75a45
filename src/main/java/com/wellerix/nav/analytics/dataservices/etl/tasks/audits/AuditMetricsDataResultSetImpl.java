package com.wellerix.nav.analytics.dataservices.etl.tasks.audits;

import com.wellerix.nav.analytics.Column;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricType;
import com.wellerix.nav.analytics.dataservices.etl.services.MetricsDataResultSet;
import com.wellerix.nav.analytics.dataservices.etl.services.MetricsDataRow;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Exposes an audit query result as hourly metric rows, together with the ETL status to store after
 * they are processed.
 */
public class AuditMetricsDataResultSetImpl implements MetricsDataResultSet {

  private HourlyMetricType hourlyMetricType;
  private DataTable results;
  private MetricETLStatus sourceEtlLoadStatus;

  public AuditMetricsDataResultSetImpl(DataTable results, HourlyMetricType hourlyMetricType, String srcIdentity, String etlTaskId,
      MetricETLStatus sourceEtlLoadStatus) {
    this.results = results;
    this.hourlyMetricType = hourlyMetricType;
    this.hourlyMetricType = hourlyMetricType;
    this.sourceEtlLoadStatus = sourceEtlLoadStatus;
  }

  @Override
  public Iterable<MetricsDataRow> getMetricsData() {
    // A new aggregation over the table is built on every call.
    return new DataTableIterator(results);
  }

  @Override
  public HourlyMetricType getHourlyMetricType() {
    return hourlyMetricType;
  }

  /**
   * Buckets rows by start of day and hour of the event time, summing counts. Columns are read by
   * position. Column 0 must hold Long epoch millis and column 1 Integer counts, or the casts throw
   * ClassCastException.
   */
  static class DataTableIterator implements Iterable<MetricsDataRow> {
    private Map<MetricsDataRow, DataTableRow> metricRows = Maps.newHashMap();

    public DataTableIterator(DataTable results) {
      List<Column<?>> data = results.getData();
      for (int currentRow = 0; currentRow < results.getNumRows(); currentRow++) {
        Long time = (Long) data.get(0).getData().get(currentRow);
        int count = (Integer) data.get(1).getData().get(currentRow);
        processEvent(time, count);
      }
    }

    private void processEvent(Long time, int count) {
      DateTime date = DateTimeUtils.getStartOfDay(time);
      int hour = DateTimeUtils.getHour(time);
      // new row that needs to be added to the result set
      DataTableRow newRow = new DataTableRow(date.toDate(), hour, count);
      // old row from the result set
      DataTableRow oldRow = metricRows.get(newRow);
      // Lookup works because DataTableRow equality ignores value. For example, counts 3 at 10:05
      // and 2 at 10:40 on the same day give one row for hour 10 with value 5.
      if (oldRow == null) {
        // there is no old row with the same date and hour exists in the result
        // set
        metricRows.put(newRow, newRow);
      } else { // a row exist already for the same date and hour, so we need to
               // find the sum of the old and the new row
        oldRow.value += count;
      }
    }

    @Override
    public Iterator<MetricsDataRow> iterator() {
      // HashMap key order, so rows come out in no particular time order.
      return metricRows.keySet().iterator();
    }

  }

  @Override
  public MetricETLStatus getMetricETLStatus() {
    return sourceEtlLoadStatus;
  }

}
