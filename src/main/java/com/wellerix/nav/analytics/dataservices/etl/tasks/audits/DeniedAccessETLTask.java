/*
 * Builds the hourly denied-access audit metric for Hive and Impala sources, and for HDFS sources
 * too when the HDFS ETL option is on. getETLQuery asks the analytics store for the number of
 * denied audit events at each distinct event time for one service, limited to the data-set range
 * and capped by the task's top limit. processResponse passes the returned table, tagged with the
 * denied-access metric type and this task's id, to the hourly metrics service for the given
 * cluster, using the row treatment the caller asked for.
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
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ETL task that updates hourly count of denied access.
 *
 */

@Component
public class DeniedAccessETLTask extends AbstractAuditETLTask {

  private static final Logger LOG = LoggerFactory
      .getLogger(DeniedAccessETLTask.class);
  private static final String TASK_NAME = "Denied Access ETL Task";
  private static final String TASK_ID = "DeniedAccesses";

  @Autowired
  public DeniedAccessETLTask(NavOptions navOptions, ObjectMapper navigatorObjectMapper,
                             SourceInfoService sourceInfoService,
                             DWStateService dwStateService,
                             HourlyMetricsService hourlyMetricsService,
                             TrustManagerProvider trustManagerProvider
                             ) {
    // The source-type set is read from the options once, at construction. A later change to the
    // HDFS option only applies to a task built after that change.
    super(TASK_ID, TASK_NAME, navOptions.isHDFSEtlTasksIncluded() ? EnumSet.of(SourceType.HIVE, SourceType.IMPALA, SourceType.HDFS) :
          EnumSet.of(SourceType.HIVE, SourceType.IMPALA),
          sourceInfoService, navOptions, navigatorObjectMapper, dwStateService, hourlyMetricsService, trustManagerProvider);
  }

  @Override
  public void processResponse(SourceInfo source,
                              DataTable dataTable, MetricETLStatus newSourceEtlLoadStatus,
                              String serviceOriginalName, String clusterId, HourlyMetricsService.RowTreatment requestedRowTreatment)
  {
    // The table is not changed here. It is wrapped with newSourceEtlLoadStatus and handed to the
    // metrics service in a single call.
    LOG.debug("{} has {} new rows for processing.", getName(), dataTable.getNumRows());

    //Updating hourly audit metrics
    getHourlyMetricsService().updateMetrics(clusterId, new AuditMetricsDataResultSetImpl(dataTable,
                                              HourlyMetricType.DENIED_ACCESS,
                                              serviceOriginalName,
                                              getETLTaskId(),
                                              newSourceEtlLoadStatus)
                                             , requestedRowTreatment);
  }

  @Override
  public AnalyticsQuery getETLQuery(SourceInfo source, MetricETLStatus sourceEtlLoadStatus,
      String serviceOriginalName, DataTable cursorTable, String baseTable,
      RangeFilter dataSetFilter) throws Exception {
    Collection<FactorGroupby> groupBys = new ArrayList<>();
    // Grouping on EVENT_TIME gives one result row per distinct event time, and each row carries
    // the COUNT of audit rows that share that time.
    groupBys.add(new FactorGroupby("EVENT_TIME", "EVENT_TIME"));

    Collection<Metric> metrics = new ArrayList<>();
    MetricOperation operation = MetricOperation.COUNT;
    metrics.add(new Metric("deniedAccess", operation, null));

    Collection<Filter> filters = new ArrayList<>();
    // dataSetFilter bounds the rows for this run. The two value filters below keep only rows whose
    // ALLOWED is 0 and whose SERVICE_NAME equals serviceOriginalName.
    filters.add(dataSetFilter);
    filters.add(new ValueFilter("ALLOWED",
                                Lists.newArrayList(0),
                                false));

    filters.add(new ValueFilter("SERVICE_NAME",
                                Lists.newArrayList(serviceOriginalName),
                                false));

    // No select list is passed, because the group-by and the metric define the result columns.
    AnalyticsQuery query = new AnalyticsQuery(
        baseTable,
        null,
        groupBys,
        metrics,
        filters,
        getTopLimit(),
        cursorTable
    );

    return query;
  }
}
