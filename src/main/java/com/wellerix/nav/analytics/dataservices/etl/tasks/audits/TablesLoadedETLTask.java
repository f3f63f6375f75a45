/*
 * Counts writes to tables and views per event time from audit records and stores the result as the
 * hourly TABLES_LOADED_COUNT metric. getETLQuery builds a single COUNT query grouped on EVENT_TIME
 * over the base table, with filters that differ for Hive and Impala. processResponse then wraps
 * the returned data table unchanged in an AuditMetricsDataResultSetImpl and hands it to
 * HourlyMetricsService.updateMetrics for the cluster.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.audits;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricType;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.analytics.filter.Filter;
import com.wellerix.nav.analytics.filter.RangeFilter;
import com.wellerix.nav.analytics.filter.ValueFilter;
import com.wellerix.nav.analytics.groupby.FactorGroupby;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.metric.MetricOperation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ETL task to detect the LOAD tables over time by analyzing audit records with following criteria:
 * Table access - writes
 * OBJECT_TYPE in ("TABLE", "VIEW")
 * OPERATION = QUERY for Hive, OPERATION in ("DML", "CREATE_TABLE_AS_SELECT") for Impala
 */
@Component
public class TablesLoadedETLTask extends AbstractAuditETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(TablesLoadedETLTask.class);
  private static final String TASK_NAME = "Tables Loaded ETL Task";
  private static final String TASK_ID = "TablesLoaded";

  public TablesLoadedETLTask(SourceManager sourceManager, NavOptions navOptions,
                             ObjectMapper navigatorObjectMapper, SourceInfoService sourceInfoService,
                             DWStateService dwStateService, HourlyMetricsService hourlyMetricsService,
                             TrustManagerProvider trustManagerProvider) {
    // The Hive/Impala set is what addSourceSpecificFilter checks each source against when a query
    // is built.
    super(TASK_ID, TASK_NAME, EnumSet.of(SourceType.HIVE, SourceType.IMPALA), sourceInfoService, navOptions,
        navigatorObjectMapper, dwStateService, hourlyMetricsService, trustManagerProvider);
  }

  @Override
  public void processResponse(SourceInfo source, DataTable dataTable, MetricETLStatus newSourceEtlLoadStatus,
      String serviceOriginalName, String clusterId, HourlyMetricsService.RowTreatment requestedRowTreatment) {
    // No source-type check happens here; the rows are expected to be already aggregated per
    // EVENT_TIME by the query from getETLQuery.
    LOG.debug("{} has {} new rows for processing.", this.getName(), dataTable.getNumRows());

    getHourlyMetricsService().updateMetrics(clusterId,
        new AuditMetricsDataResultSetImpl(dataTable, HourlyMetricType.TABLES_LOADED_COUNT, serviceOriginalName,
            getETLTaskId(), newSourceEtlLoadStatus), requestedRowTreatment);
  }

  @Override
  public AnalyticsQuery getETLQuery(SourceInfo source, MetricETLStatus sourceEtlLoadStatus,
                                    String serviceOriginalName, DataTable cursorTable, String baseTableName,
                                    RangeFilter dataSetFilter) {
    Collection<FactorGroupby> groupBys = new ArrayList<FactorGroupby>();
    groupBys.add(new FactorGroupby("EVENT_TIME", "EVENT_TIME"));

    Collection<Metric> metrics = new ArrayList<Metric>();
    MetricOperation operation = MetricOperation.COUNT;
    // The metric is named with TASK_ID and counts the audit rows in each EVENT_TIME group.
    metrics.add(new Metric(TASK_ID, operation, null));

    Collection<Filter> filters = new ArrayList<Filter>();
    filters.add(dataSetFilter);
    filters.add(new ValueFilter("ALLOWED", Lists.newArrayList(1), false));
    // Throws IllegalArgumentException for sources other than Hive or Impala, because the type
    // check lives inside this helper.
    addSourceSpecificFilter(filters, source);

    AnalyticsQuery query =
        new AnalyticsQuery(baseTableName, null, groupBys, metrics, filters, getTopLimit(), cursorTable);
    return query;
  }


  private void addSourceSpecificFilter(Collection<Filter> filters, SourceInfo source) {
    Preconditions.checkArgument(getSourceType().contains(source.getSourceType()));
    // The Hive branch adds three filters: usage type TARGET, object type TABLE or VIEW, and
    // operation QUERY.
    if (source.getSourceType() == SourceType.HIVE) {
      Collection<String> values = Lists.newArrayList("TARGET");
      ValueFilter filter = new ValueFilter("OBJECT_USAGE_TYPE", values, false);
      filters.add(filter);

      values = Lists.newArrayList("TABLE", "VIEW");
      ValueFilter tableFilter = new ValueFilter("OBJECT_TYPE", values, false);
      filters.add(tableFilter);

      values = Lists.newArrayList("QUERY");
      filters.add(new ValueFilter("OPERATION", values, false));
    } else {
      //Only for Impala
      Collection<String> values = Lists.newArrayList("INSERT", "CREATE");
      // The Impala branch adds privilege INSERT or CREATE, operation DML or
      // CREATE_TABLE_AS_SELECT, and object type TABLE or VIEW.
      ValueFilter filter = new ValueFilter("PRIVILEGE", values, false);
      filters.add(filter);

      values = Lists.newArrayList("DML", "CREATE_TABLE_AS_SELECT");
      filter = new ValueFilter("OPERATION", values, false);
      filters.add(filter);

      values = Lists.newArrayList("TABLE", "VIEW");
      ValueFilter tableFilter = new ValueFilter("OBJECT_TYPE", values, false);
      filters.add(tableFilter);
    }
    // Added after the branch, so both source types are limited to rows of this source's own
    // service name.
    filters.add(new ValueFilter("SERVICE_NAME", Lists.newArrayList(source.getOriginalName()), false));
  }
}
