package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.analytics.dataservices.etl.models.HourlyMetrics;
import com.wellerix.nav.analytics.dataservices.etl.models.HourlyMetricsId;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.repositories.HourlyMetricsRepository;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class provides Hourly metrics services.
 * Used with an implementation of data result set which provides
 * the metric data.
 * The hourly metrics are classified into 11 categories:
 * 1. File creation count: The total number of HDFS entity created.
 * 2. Files last modified count: The number of HDFS entity that were modified.
 * 3. Files last access count: The number of times the entity has been accessed.
 * 4. Tables created count: The total number of Table entity created.
 * 5. Tables loaded count: The total number of Table entity that were loaded.
 * 6. Partitions created count: The total number of Partition entity created.
 * 7. Database created count: The total number of Database entity created.
 * 8. Tables dropped count: The total number of Table entity that were dropped.
 * 9. Tables schema changed count: The total number of Table entity with schema
 * changed.
 * 10. Denied Access count: The total number of unsuccessful access.
 * 11. Queries executed count: The total number of queries executed.
 */
@Service
public class HourlyMetricsService {
  private static final Logger LOG =
      LoggerFactory.getLogger(HourlyMetricsService.class);

  /**
   * This enum represents the possible operations
   * that can help treating the row.
   * INSERT:  indicates that the batch of results received should result in an
   *         INSERT in the database.
   * UPDATE:  indicates that the batch of results received should result in an
   *         UPDATE in the database.
   */
  public enum RowTreatment {
    INSERT,
    UPDATE
  }

  @Autowired
  private HourlyMetricsRepository hourlyMetricsRepository;

  @Autowired
  private DWStateService dwStateService;

  /**
   * Used to delete all HourlyMetrics of the database.
   * !!! Use with caution !!!
   */
  @VisibleForTesting
  public void deleteAll() {
    hourlyMetricsRepository.deleteAll();
  }

  /**
   * Finds a HourlyMetrics by id.
   * @param hourlyMetricsId of type {@link HourlyMetricsId}
   * @return a {@link HourlyMetrics} instance corresponding to the parameter.
   */
  @VisibleForTesting
  public HourlyMetrics findOne(HourlyMetricsId hourlyMetricsId) {
    return hourlyMetricsRepository.findOne(hourlyMetricsId);
  }

  /**
   * Saves an HourlyMetrics.
   * @param hourlyMetrics to be saved.
   * @return an saved instance of the parameter.
   */
  @VisibleForTesting
  public HourlyMetrics save(HourlyMetrics hourlyMetrics) {
    return hourlyMetricsRepository.save(hourlyMetrics);
  }

  /**
   * Deletes an hourlyMetrics type.
   * @param hourlyMetrics to be deleted.
   */
  @VisibleForTesting
  public void delete(HourlyMetrics hourlyMetrics) {
    hourlyMetricsRepository.delete(hourlyMetrics);
  }

  /**
   * Create empty hourly metric rows starting from a given date with metric
   * values set to zero. If metrics already exist on or after the day of
   * startDate, start from the day after the latest existing metric.
   * @param clusterName name of the cluster.
   * @param startDate date from which to start creating empty rows.
   * @param numberOfFutureDays number of days after today to create empty
   * rows for.
   * @return Number of metrics created.
   */
  @Transactional
  public int populateZeroMetrics(String clusterName, Date startDate,
      int numberOfFutureDays) {
    // startDate is required; clusterName is passed through unchecked to the query and the new
    // rows.
    Preconditions.checkNotNull(startDate);

    // Get the start of the day for the {@code startDate}
    DateTime startDateTime = getStartOfTheDay(startDate);

    // Get the start of the last day to fill
    DateTime endDateTime =
        getStartOfTheDay(new Date()).plusDays(numberOfFutureDays);

    // Get the latest hourly metrics for a corresponding cluster
    HourlyMetrics latestHourlyMetrics = hourlyMetricsRepository
        .findTop1ByClusterIdOrderByMetricsDateDesc(clusterName);

    // latest hourly metrics found on the data warehouse.
    if (latestHourlyMetrics != null) {

      // Get the start of the current day for the latest one.
      DateTime calendar = getStartOfTheDay(latestHourlyMetrics.getMetricsDate());

      // If we have metric already computed, we move the start
      // of the date to be the day after.
      if (calendar.isAfter(startDateTime) || calendar.equals(startDateTime)) {
        // Only the latest row is looked at. When it falls on or after startDate, filling starts
        // the day after it. Example: startDate on day D and latest row on D+3 means filling starts
        // on D+4. A latest row before startDate leaves startDate as is.
        calendar = calendar.plusDays(1);
        LOG.info("Moving the start day from {} to {} to create empty metric " +
            "as we have metrics already created up to {}.",
            startDateTime.toString(), calendar.toString(),
            latestHourlyMetrics.getMetricsDate());
        startDateTime = calendar;
      }
    }

    // If the end date is before the start, return 0 to skip the computation
    // until we get one day after the most recent one.
    if (endDateTime.isBefore(startDateTime)) {
      // An end before the start means existing rows already reach past the last day to fill, so
      // nothing is saved.
      LOG.info("Skipping the creation of empty metric as we have metrics " +
          "already created up to " + startDateTime.toString());
      return 0;
    }
    // Both bounds are inclusive, because the loop below also fills endDateTime's day. Example:
    // starting today with numberOfFutureDays 2, daysBetween is 2, yet three days (72 rows) are
    // created; the capacity is only an initial size.
    int numberOfDays = Days.daysBetween(startDateTime, endDateTime).getDays();
    DateTime firstDayDateTime = startDateTime;

    // Create list of metric holder
    List<HourlyMetrics> newMetrics = Lists.newArrayListWithCapacity(
        numberOfDays * 24);


    // Cycle for each calculation day
    while (!startDateTime.isAfter(endDateTime)) {

      // Every row of a day gets the same midnight date, and the hour is kept separately as 0 to
      // 23.
      Date startDate24h = startDateTime.toDate();

      // process one day.
      for (int hour = 0; hour < 24; hour++) {
        // Create an empty metric and add it to the collection.
        HourlyMetrics metrics = new HourlyMetrics(clusterName, startDate24h,
            hour);
        // Rows are only collected here and saved together below, inside this transaction.
        newMetrics.add(metrics);
      }

      startDateTime = startDateTime.plusDays(1);
    }

    if (!newMetrics.isEmpty()) {
      // Final save for all metrics of all days
      hourlyMetricsRepository.save(newMetrics);
    }

    LOG.debug("Populating {} metrics from {} to {}.",
        newMetrics.size(), firstDayDateTime.toString(), endDateTime.toString());
    return newMetrics.size();
  }

  /**
   * Get the date set to the start of the day.
   * @param startDate the date as a base
   * @return a {@link org.joda.time.DateTime} equivalent of the date
   * set at the start of the day, i.e. hour = 0.
   */
  private DateTime getStartOfTheDay(Date startDate) {
    // new DateTime(long) uses the JVM default time zone, so start of day means midnight in that
    // zone, not UTC.
    return new DateTime(startDate.getTime()).withTimeAtStartOfDay();
  }

  /**
   * Updates the hourly metrics based on the dataProvider and the type of
   * the row treatment to be performed: UPDATE or INSERT.
   * This method also initiates the update of the last ETL timestamp.
   * @param clusterName name of the cluster running this ETL.
   * @param dataProvider an implementation of the {@link MetricsDataResultSet}
   * that will process a batch of results.
   * @param requestedRowTreatment indicates whether we need to do an insert
   * or an update.
   */
  @Transactional
  public void updateMetrics(String clusterName,
                            MetricsDataResultSet dataProvider,
                            RowTreatment requestedRowTreatment) {
    try {
      HourlyMetricType hourlyMetricType = dataProvider.getHourlyMetricType();
      // Any value other than INSERT, including null, gets the update handler.
      HourlyMetricsRequestHandler requestHandler = (requestedRowTreatment ==
          RowTreatment.INSERT) ?
          new InsertMetricsRequestHandlerImpl(hourlyMetricsRepository,
              clusterName,dataProvider) :
              new UpdateMetricsRequestHandlerImpl(hourlyMetricsRepository,
                  clusterName, dataProvider);

      // Dispatches to the one handler method that matches the provider's metric type.
      hourlyMetricType.handleData(requestHandler);

    } catch (Throwable t) {
      LOG.error("Error encountered in updating the data for {}. " +
          "Reason: {}.", dataProvider.getHourlyMetricType().name(),
          t.getMessage());
      // Rethrows unchecked, so Spring rolls back this transaction and the ETL status below is not
      // saved for a failed batch.
      Throwables.propagate(t);
    }

    // No simplified way to save the data and update the DW_STATE in a single
    // unit of transaction. Both are two separate repositories and need to be
    // handled otherwise. Otherwise, we could have empty metrics for some time.
    MetricETLStatus metricETLStatus = dataProvider.getMetricETLStatus();
    // Reached only after the metric handler returned without error.
    dwStateService.save(metricETLStatus);
  }


  /**
   * This method saves the ETL state to the database.
   * @param metricETLStatus the ETL state to be saved.
   */
  @Transactional
  public void updateETLState(MetricETLStatus metricETLStatus) {
    dwStateService.save(metricETLStatus);
  }
}
