/*
 * Answers "Activity" category requests by running one grouped SQL query over hourly metrics and
 * splitting each result row into one data point per metric. The constructor picks the SQL dialect
 * from the configured database type and fixes the metric order. getMetricsDataForCategory resolves
 * the period type, builds the query through DashboardMetricDao, and binds the date range, optional
 * cluster id and row limit. ActivityTimeSeriesRowMapper then appends each row to per-metric
 * series, and a fresh mapper is made on each call. Spring data access failures are rethrown
 * through PersistUtils.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.sql;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;
import com.wellerix.nav.analytics.dataservices.api.service.DataPeriodType;
import com.wellerix.nav.analytics.dataservices.api.service.MetricsRequest;
import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.wellerix.nav.analytics.dataservices.common.models.MultiValuedMetric;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Provides the 'TimeSeriesMetricData' corresponding to various activity metrics.
 * This class efficiently retrieves multiple 'TimeSeriesMetricData' by retrieving all of
 * them with one SQL query and then breaking them up to separate TimeSeriesMetricData.
 */
@Component
public class ActivityTimeSeriesMetricDataProvider implements DWAnalyticsDataProvider {
  private static final Logger LOG =
      LoggerFactory.getLogger(ActivityTimeSeriesMetricDataProvider.class);

  private static final String ACTIVITY_METRICS_CATEGORY = "Activity";

  /**
   * This is the only category advertised, and getMetricsDataForCategory itself does not inspect
   * categoryName.
   */
  private final Set<String> supportedCategories = ImmutableSet.of(ACTIVITY_METRICS_CATEGORY);

  private final DashboardMetricDao dashboardMetricDao;

  /**
   * The same list goes to the SQL builder and to the row mapper, so the summed columns and the
   * series line up by position.
   */
  private final List<ActivityMetric> metricsRetrievalOrder;

  private DataSource dataSource;

  @Autowired
  public ActivityTimeSeriesMetricDataProvider(
      DataSource dataSource, NavOptions navOptions) {
    this.dataSource = dataSource;
    final DbType databaseType = DbType.getDbTypeFromPropertyValue(navOptions.getDatabaseType());
    this.dashboardMetricDao = new DashboardMetricDao(databaseType);
    // values() yields declaration order, which therefore fixes the column order of the query.
    this.metricsRetrievalOrder = Lists.newArrayList(ActivityMetric.values());
  }

  @Override
  public Set<String> getSupportedCategories() {
    return supportedCategories;
  }

  @Override
  public List<? extends AnalyticsMetricData> getMetricsDataForCategory(String categoryName, 
      final MetricsRequest metricsRequest) {
    DataPeriodType dataPeriodType = metricsRequest.getDataPeriodType();
    // A missing period type falls back to daily, while CUSTOM is replaced by a concrete type
    // resolved from the request, so that the period expression and the record count come from a
    // real granularity.
    if (dataPeriodType == null) {
      dataPeriodType = DataPeriodType.DAILY;
    } else if (dataPeriodType == DataPeriodType.CUSTOM) {
      dataPeriodType = DataPeriodType.resolveNearestDataPeriodTypeFromRequestParmeters(metricsRequest);
    }
    final JdbcTemplate template = new JdbcTemplate(dataSource);
    // This is bound as the last parameter, LIMIT or Oracle's rownum, and caps how many period rows
    // come back.
    final int numberOfRecords = dataPeriodType.getNumberOfRecords();
    
    final long startTime = metricsRequest.getStartTime();
    final long endTime = metricsRequest.getEndTime();
    final String clusterId = metricsRequest.getClusterId();

    PreparedStatementSetter parmeterSetter = new PreparedStatementSetter() {
      @Override
      public void setValues(PreparedStatement ps) throws SQLException {
        // The start is widened to midnight of its day in the default time zone used by
        // DateTime.now().
        DateTime dateTime = DateTime.now().withMillis(startTime).withTimeAtStartOfDay();
        Date startDate = new Date(dateTime.getMillis());
        // The end is pushed to 23:59:59.999 of its own day, so the inclusive METRICSDATE <= ?
        // bound covers the whole last day.
        DateTime endDateTime = dateTime.withMillis(endTime).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59)
                .withMillisOfSecond(999);
        Date endDate = new Date(endDateTime.getMillis());
        LOG.debug("Reading data from top {} rows with date range from '{}' to '{}'.",
            new Object[]{numberOfRecords, startDate, endDate});

        ps.setDate(1, startDate);
        ps.setDate(2, endDate);
        // The cluster filter, when present, is bound before the row limit.
        int limitIndex = 3;
        // The indices must match the placeholder order in DashboardMetricDao's templates. With a
        // cluster id, the dates take 1 and 2, the cluster takes 3 and the limit takes 4; without
        // one, the limit takes 3.
        if (!Strings.isNullOrEmpty(clusterId)) {
          ps.setString(3, clusterId);
          limitIndex = 4;
        }
        ps.setInt(limitIndex, numberOfRecords);
      }
    };
    // getActivitySQL applies the same null-or-empty test to the cluster id, so the CLUSTERID
    // placeholder exists exactly when the setter binds it.
    String activitySQL = dashboardMetricDao.getActivitySQL(dataPeriodType, metricsRetrievalOrder,
            metricsRequest.getClusterId());
    LOG.debug("Executing the query: " + activitySQL);
    ActivityTimeSeriesRowMapper rowsRetriever =
        new ActivityTimeSeriesRowMapper(metricsRetrievalOrder);
    try {
      // The list of dummy rows that query returns is discarded, because the results accumulate
      // inside rowsRetriever.
      template.query(activitySQL, parmeterSetter, rowsRetriever);
      return rowsRetriever.getMetricsDataGathered();
    } catch (DataAccessException e) {
      String msg = "Error encountered in fetching the activity data.";
      throw PersistUtils.handleDataAccessException(msg, "", e, LOG);
    }
  }

  /**
   * The mapper hands back this one shared instance for every row, since the real output lives in
   * the mapper's own series lists.
   */
  static class TimeSeriesRow {
    //Dummy row for spring framework
    private static final TimeSeriesRow DUMMY_ROW = new TimeSeriesRow();
  }

  /**
   * Maps the rows returned from the 'Activity' query to TimeSeriesRow instances.
   * This implementation uses the ordered returned metric values to populate the respective
   * 'TimeSeriesMetricData' objects.
   */
  static class ActivityTimeSeriesRowMapper implements RowMapper<TimeSeriesRow> {

    /**
     * Holds one series per metric, in retrieval order.
     */
    private ArrayList<MultiValuedMetric<Long>> metrics;

    ActivityTimeSeriesRowMapper(List<ActivityMetric> metricsInRetrivalOrder) {
      this.metrics = Lists.newArrayList();
      for (ActivityMetric metric : metricsInRetrivalOrder) {
        // Each series starts empty, and mapRow appends to it through getValue().
        List<MultiValuedMetricRow<Long>> rows = Lists.newArrayList();
        MultiValuedMetric<Long> multiValuedMetricData =
            new MultiValuedMetric<Long>(metric.getDisplayName(), rows);
        metrics.add(multiValuedMetricData);
      }
    }

    @Override
    public TimeSeriesRow mapRow(ResultSet rs, int rowNum) throws SQLException {
      // The PERIOD value becomes the key of this row's data point in every series.
      String key = rs.getString(1);
      //Column 1 holds the period; metric values start at column 2.
      int i = 2;
      //Adds a data point to a time series corresponding to all the metrics.
      for (MultiValuedMetric<Long> multiValuedMetricData : metrics) {
        // Metric k is read from column k+1, so the nine metrics occupy columns 2 through 10.
        // getLong returns 0 for a SQL NULL sum.
        MultiValuedMetricRow<Long> multiValuedMetricRow = new MultiValuedMetricRow<Long>(key, rs.getLong(i++));
        multiValuedMetricData.getValue().add(multiValuedMetricRow);
      }
      // The same dummy row is returned for every result row.
      return TimeSeriesRow.DUMMY_ROW;
    }

    public ArrayList<MultiValuedMetric<Long>> getMetricsDataGathered() {
      // The live lists are returned, with points in descending PERIOD order because the query
      // sorts that way.
      return metrics;
    }
  }
}
