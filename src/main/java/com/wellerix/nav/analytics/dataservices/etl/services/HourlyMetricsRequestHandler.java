/*
 * Declares one callback per hourly metric, and each HourlyMetricType constant calls exactly one of
 * them, so adding a metric needs a method here plus a matching enum constant.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

/**
 * Interface for handling the analytic module hourly metric.
 */
public interface HourlyMetricsRequestHandler {
  void handleHDFSCreatedCount();
  void handleTablesCreatedCount();
  void handlePartitionsCreatedCount();
  void handleQueriesExecutedMetric();
  void handleDatabaseCreatdCount();
  void handleTablesLoadedCount();
  void handleTblSchemaChangedCount();
  void handleTablesDroppedCount();
  void handleDeniedAccessCount();
  void handleFilesLastModifiedCount();
  void handleFilesLastAccessCount();
}
