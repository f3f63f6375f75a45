/*
 * Lists the hourly analytic metrics, and binds each constant to a Guava function that calls one
 * matching method on a HourlyMetricsRequestHandler. handleData is the single entry point: it
 * rejects a null handler, then runs the constant's function. Because the constant picks the metric
 * and the caller picks the handler implementation, one dispatch can serve both inserting and
 * updating rows without a switch statement.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Represents the various analytic hourly metrics.
 * It also represents a functional mapping for each type of the metrics to
 * the matching {@link HourlyMetricsRequestHandler} method.
 */
public enum HourlyMetricType {
  /**
   * The constant names do not always match the handler method names, so FILE_CREATION_COUNT goes
   * to handleHDFSCreatedCount; check the mapping here rather than relying on names.
   */
  FILE_CREATION_COUNT(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleHDFSCreatedCount();
      // Function requires a return value, and Void admits only null, so each mapping returns null
      // and callers ignore it.
      return null;
    }
  }),
  TABLE_CREATION_COUNT(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleTablesCreatedCount();
      return null;
    }
  }),
  PARTITION_CREATION_COUNT(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handlePartitionsCreatedCount();
      return null;
    }
  }),
  QUERIES_EXECUTED_COUNT(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleQueriesExecutedMetric();
      return null;
    }
  }),
  DATABASE_CREATION_COUNT(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleDatabaseCreatdCount();
      return null;
    }
  }),
  TABLES_LOADED_COUNT(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleTablesLoadedCount();
      return null;
    }
  }),
  TBL_SCHEMA_CHANGED_COUNT(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleTblSchemaChangedCount();
      return null;
    }
  }),
  TABLES_DROPPED(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleTablesDroppedCount();
      return null;
    }
  }),
  DENIED_ACCESS(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleDeniedAccessCount();
      return null;
    }
  }),
  FILES_LAST_MODIFIED(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleFilesLastModifiedCount();
      return null;
    }
  }),
  FILES_LAST_ACCESSED(new Function<HourlyMetricsRequestHandler, Void>() {
    @Override
    public Void apply(@NonNull HourlyMetricsRequestHandler handler) {
      handler.handleFilesLastAccessCount();
      return null;
    }
  });

  /**
   * Set once per constant in the constructor, so each constant always dispatches to the same
   * handler method for the life of the program.
   */
  private Function<HourlyMetricsRequestHandler, Void> fn;

  HourlyMetricType(Function<HourlyMetricsRequestHandler, Void> fn) {
    this.fn = fn;
  }

  /**
   * Dispatches this metric type to the matching method of the handler.
   * @param handler the handler that processes this metric type.
   */
  public void handleData(@NonNull HourlyMetricsRequestHandler handler) {
    // The @NonNull annotation does not check anything at runtime, so this call throws
    // NullPointerException before any handler method is reached.
    Preconditions.checkNotNull(handler);
    // Any exception the handler method throws passes straight through to the caller of handleData.
    fn.apply(handler);
  }
}
