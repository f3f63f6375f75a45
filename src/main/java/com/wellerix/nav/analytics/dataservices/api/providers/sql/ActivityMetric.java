/*
 * Pairs each activity metric with the label its time series is published under and the
 * hourly-metrics column that is summed for it, and the provider uses the declaration order of
 * these constants both for the SELECT list and for reading result columns.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.sql;

public enum  ActivityMetric {
  TIME_SERIES_METRIC_FILE_CREATED_NAME("NewFiles",
    "FILECREATIONCOUNT"),
  TIME_SERIES_METRIC_DATABASES_CREATED_NAME("NewDatabases",
    "DATABASECREATIONCOUNT"),
  TIME_SERIES_METRIC_TABLE_CREATED_NAME("NewTables",
    "TABLECREATIONCOUNT"),
  TIME_SERIES_METRIC_TABLES_LOADED_NAME("TablesLoaded",
    "TABLESLOADEDCOUNT"),
  TIME_SERIES_METRIC_TABLE_DELETED_NAME("TablesDeleted",
    "TABLESDELETEDCOUNT"),
  TIME_SERIES_METRIC_TABLE_SCHEMA_CHANGES_NAME("tablesSchemaChanges",
    "TBLSCHEMACHANGEDCOUNT"),
  TIME_SERIES_METRIC_PARTITION_CREATED_NAME("NewPartitions",
    "PARTITIONCREATIONCOUNT"),
  TIME_SERIES_METRIC_JOBS_ENDED_NAME("JobsEnded",
    "QUERIESEXECUTEDCOUNT"),
  TIME_SERIES_METRIC_DENIED_ACCESS_COUNT("DeniedAccdess",
    "DENIEDACCESSCOUNT");

  /**
   * Used by the row mapper as the name of the metric's series.
   */
  private final String displayName;

  /**
   * Wrapped in sum(...) by DashboardMetricDao to build one select column per metric.
   */
  private final String columnName;

  ActivityMetric(String displayName, String columnName) {
    this.displayName = displayName;
    this.columnName = columnName;
  }

  String getDisplayName() {
    return displayName;
  }

  public String getColumnName() {
    return columnName;
  }

}
