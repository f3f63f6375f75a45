/*
 * Copies hourly metric rows from one data provider into the hourly metrics repository, and every
 * write uses the one cluster id given at construction. Each handle method follows the same path:
 * it asks the provider for its rows, skips any row whose value is zero or negative, logs the rest
 * at debug level, and passes date, hour and value to one repository increase method. Which counter
 * a row reaches depends only on which handle method the caller invokes, not on anything in the
 * row.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.analytics.dataservices.etl.repositories.HourlyMetricsRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpdateMetricsRequestHandlerImpl implements HourlyMetricsRequestHandler {

  private static final Logger LOG = LoggerFactory.getLogger(UpdateMetricsRequestHandlerImpl.class);

  /**
   * Receives every write; each handle method calls only its own increase method on it.
   */
  private HourlyMetricsRepository hourlyMetricsRepository;
  /**
   * Passed unchanged as the first argument of every repository call, so all rows written by this
   * handler share one cluster key.
   */
  private String clusterId;
  /**
   * Supplies the rows; each handle method calls getMetricsData itself instead of holding rows
   * between calls.
   */
  private MetricsDataResultSet dataProvider;

  public UpdateMetricsRequestHandlerImpl(HourlyMetricsRepository hourlyMetricsRepository, String clusterId,
                                         MetricsDataResultSet dataProvider) {
    this.hourlyMetricsRepository = hourlyMetricsRepository;
    this.clusterId = clusterId;
    this.dataProvider = dataProvider;
  }

  @Override
  public void handleFilesLastModifiedCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      // Only positive values are written. A row (date, hour 14, value 0) causes no write, while
      // (date, hour 14, value 3) becomes increaseFilesModifiedCount(clusterId, date, 14, 3).
      if (metricsData.getValue() > 0) {
        LOG.debug("Files Modified addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseFilesModifiedCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Same filter and argument order as handleFilesLastModifiedCount, but feeds
   * increaseFilesAccessCount.
   */
  @Override
  public void handleFilesLastAccessCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Files Accessesed addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseFilesAccessCount(clusterId, metricsData.getDate(), metricsData.getHour(),
          metricsData.getValue());
      }
    }
  }

  /**
   * Denied-access rows go to increaseDeniedAccessCount, with non-positive rows skipped as in the
   * other handlers.
   */
  @Override
  public void handleDeniedAccessCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Denied Accesses addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseDeniedAccessCount(clusterId, metricsData.getDate(), metricsData.getHour(),
          metricsData.getValue());
      }
    }
  }

  /**
   * Rows reach the repository through increaseTableDeletedCount; the handler name says dropped,
   * the repository method says deleted.
   */
  @Override
  public void handleTablesDroppedCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Tables Deleted addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseTableDeletedCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Schema-change rows go to increaseTableSchemaChangeCount under the same clusterId, date and
   * hour key.
   */
  @Override
  public void handleTblSchemaChangedCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Table Schema Changes addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseTableSchemaChangeCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Loaded-table rows go to increaseTablesLoadedCount; rows at zero or below are ignored.
   */
  @Override
  public void handleTablesLoadedCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Tables Loaded addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseTablesLoadedCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Rows are written through increaseDatabaseCreationCount with the same positive-value filter.
   */
  @Override
  public void handleDatabaseCreatdCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Databases Created addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseDatabaseCreationCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Same flow as the other handlers, feeding increaseQueriesExecutedCount.
   */
  @Override
  public void handleQueriesExecutedMetric() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Queries Executed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseQueriesExecutedCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Partition-creation rows go to increasePartitionCreationCount.
   */
  @Override
  public void handlePartitionsCreatedCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Partitions Created addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increasePartitionCreationCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Table-creation rows go to increaseTableCreationCount.
   */
  @Override
  public void handleTablesCreatedCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("Tables Created addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseTableCreationCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }

  /**
   * Rows from this handler are written through increaseFileCreationCount.
   */
  @Override
  public void handleHDFSCreatedCount() {
    Iterable<MetricsDataRow> metricsDatum = this.dataProvider.getMetricsData();
    for (MetricsDataRow metricsData : metricsDatum) {
      if (metricsData.getValue() > 0) {
        LOG.debug("HDFS created addressed {} {} {}  ", metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
        hourlyMetricsRepository.increaseFileCreationCount(clusterId, metricsData.getDate(),
          metricsData.getHour(), metricsData.getValue());
      }
    }
  }
}
