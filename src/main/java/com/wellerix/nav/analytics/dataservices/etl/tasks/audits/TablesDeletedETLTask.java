/*
 * Counts dropped tables per event time from audit records and stores the result as the hourly
 * TABLES_DROPPED metric. getETLQuery builds the analytics query: for Hive it groups by EVENT_TIME
 * with a COUNT metric, and for Impala it selects raw EVENT_TIME, OBJECT_TYPE and TABLE_NAME rows.
 * processResponse routes the returned table by source type. Hive rows go straight into an audit
 * result set. Impala rows are counted one by one, and a dropped database is expanded into the
 * number of its non-deleted tables and views found in Solr. Both paths end in
 * HourlyMetricsService.updateMetrics for the given cluster.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.audits;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.Select;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricType;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.analytics.filter.RangeFilter;
import com.wellerix.nav.analytics.filter.ValueFilter;
import com.wellerix.nav.analytics.groupby.FactorGroupby;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.metric.MetricOperation;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ETL Task that extracts the number of tables dropped over time. Works differently for Hive and Impala sources.
 */
@Component
public class TablesDeletedETLTask extends AbstractAuditETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(TablesDeletedETLTask.class);

  private static final String TASK_NAME = "Table Deleted ETL Task";
  private static final String TASK_ID = "TablesDeleted";
  /**
   * Used only on the Impala path, to open an element manager whose Solr server answers the
   * per-database table count.
   */
  private ElementManagerFactory emf;

  @Autowired
  public TablesDeletedETLTask(ElementManagerFactory emf, SourceManager sourceManager, NavOptions navOptions,
                              ObjectMapper navigatorObjectMapper, SourceInfoService sourceInfoService,
                              DWStateService dwStateService, HourlyMetricsService hourlyMetricsService,
                              TrustManagerProvider trustManagerProvider) {
    // The Hive/Impala set passed here is what getSourceType() returns, and both public entry
    // points check incoming sources against it.
    super(TASK_ID, TASK_NAME, EnumSet.of(SourceType.HIVE, SourceType.IMPALA), sourceInfoService, navOptions,
        navigatorObjectMapper, dwStateService, hourlyMetricsService, trustManagerProvider);
    this.emf = emf;
  }

  @Override
  public void processResponse(SourceInfo source, DataTable dataTable, MetricETLStatus newSourceEtlLoadStatus,
                              String serviceOriginalName, String clusterId,
                              HourlyMetricsService.RowTreatment requestedRowTreatment) {
    // Any other source type fails here with IllegalArgumentException, so the else branch below can
    // treat every remaining source as Impala.
    Preconditions.checkArgument(getSourceType().contains(source.getSourceType()));
    LOG.debug("{} has {} new rows for processing.", this.getName(), dataTable.getNumRows());

    if (source.getSourceType() == SourceType.HIVE) {
      processRowsForHiveAuditRecords(dataTable, newSourceEtlLoadStatus, serviceOriginalName, clusterId,
          requestedRowTreatment);
    } else {
      processRowsForImpalaAuditRecords(source, dataTable, newSourceEtlLoadStatus, serviceOriginalName, clusterId,
          requestedRowTreatment);
    }
  }

  private void processRowsForImpalaAuditRecords(SourceInfo source, DataTable dataTable, MetricETLStatus
      newSourceEtlLoadStatus, String serviceOriginalName, String clusterId,
                                                HourlyMetricsService.RowTreatment requestedRowTreatment) {
    int numRows = dataTable.getNumRows();
    // Accumulates (event time, count) pairs for TABLES_DROPPED, filled by processEvent calls in
    // row order and then handed to the metrics service as a whole.
    DerivedMetricsDataResultSet metricsDataResultSet = new DerivedMetricsDataResultSet(HourlyMetricType.TABLES_DROPPED,
        newSourceEtlLoadStatus);

    // Column names match the three selects built in getSourceSpecificSelects; the lists are read
    // in parallel by the same row index i.
    List<?> eventTimes = getColumnData(dataTable, "EVENT_TIME");
    List<?> objectTypes = getColumnData(dataTable, "OBJECT_TYPE");
    List<?> tableNames = getColumnData(dataTable, "TABLE_NAME");

    for (int i = 0; i < numRows; i++) {
      String objectType = (String) objectTypes.get(i);
      // Rows with a null OBJECT_TYPE are skipped and add nothing to any hour.
      if (objectType != null) {
        if (objectType.equals("DATABASE")) {
          LOG.debug("Database {} is dropped. We will find the tables in the database and treat them as dropped.",
              tableNames.get(i));
          // For a DATABASE row, TABLE_NAME holds the database name and the count comes from
          // current Solr state: a database that still has 3 tables and 2 views adds 5 at that
          // event time.
          metricsDataResultSet.processEvent((Long) eventTimes.get(i), getNumberOfTablesAndViewsInDatabase(source,
              (String) tableNames.get(i)));
        } else {
          // Any other non-null object type counts as exactly one dropped table or view.
          metricsDataResultSet.processEvent((Long) eventTimes.get(i), 1);
        }
      }
    }
    LOG.debug("There are {} records to be updated for tables deleted metrics.", metricsDataResultSet.getRowCount());
    //update DW metrics through service
    getHourlyMetricsService().updateMetrics(clusterId, metricsDataResultSet, requestedRowTreatment);
  }

  /**
   * Counts entities of this source whose parent path is "/" plus the database name, whose type is
   * TABLE or VIEW, and that are not marked deleted; for database "sales" the path matched is
   * "/sales".
   */
  private int getNumberOfTablesAndViewsInDatabase(SourceInfo source, String databaseName) {
    ElementManager elementsManager = emf.createElementManager();
    EntitiesQuery entitiesQuery = SolrQueryBuilder.fromEntities();
    Filter filter = entitiesQuery.parentPath.eq("/" + databaseName)
        .and(entitiesQuery.srcId.eq(source.getId()))
        .and(entitiesQuery.type.in(Lists.newArrayList(EntityType.TABLE, EntityType.VIEW))
            .and(entitiesQuery.deleted.eq(false)));
    SolrServer solrServer = elementsManager.getSolrServer();
    //Create SolrQuery
    SolrQuery solrQuery = new SolrQuery(filter.getQueryString());
    try {
      // With zero rows requested, Solr returns only the match count in numFound, which is all this
      // method needs.
      solrQuery.setRows(0); // no actual results required.
      QueryResponse queryResponse = solrServer.query(solrQuery);
      Long numFound = queryResponse.getResults().getNumFound();
      // intValue() narrows the long count to int for processEvent.
      return numFound.intValue();
    } catch (SolrServerException e) {
      LOG.debug("Error encountered in getting the tables count for the database '{}'.", databaseName, e);
      // Throwables.propagate rethrows the checked exception wrapped in a RuntimeException, so a
      // Solr failure ends the whole Impala batch with an exception rather than a zero count.
      Throwables.propagate(e);
    }
    // The compiler still needs a return after the catch because the result of propagate is not
    // thrown with a throw statement.
    return 0;
  }

  /**
   * The Hive query already grouped rows by EVENT_TIME with a COUNT metric, so the data table is
   * passed through unchanged without per-row handling.
   */
  private void processRowsForHiveAuditRecords(DataTable dataTable, MetricETLStatus newSourceEtlLoadStatus,
                                              String serviceOriginalName, String clusterId,
                                              HourlyMetricsService.RowTreatment requestedRowTreatment) {
    //update DW metrics through service
    getHourlyMetricsService().updateMetrics(clusterId,
        new AuditMetricsDataResultSetImpl(dataTable, HourlyMetricType.TABLES_DROPPED, serviceOriginalName,
            getETLTaskId(), newSourceEtlLoadStatus), requestedRowTreatment);
  }


  @Override
  public AnalyticsQuery getETLQuery(SourceInfo source, MetricETLStatus sourceEtlLoadStatus,
                                    String serviceOriginalName, DataTable cursorTable, String baseTableName,
                                    RangeFilter dataSetFilter) {
    // Rejects sources outside Hive and Impala before any query parts are built.
    Preconditions.checkArgument(getSourceType().contains(source.getSourceType()));
    Collection<Select> selects = getSourceSpecificSelects(source);
    Collection<com.wellerix.nav.analytics.filter.Filter> filters =
        new ArrayList<com.wellerix.nav.analytics.filter.Filter>();
    filters.add(dataSetFilter);
    // Keeps only rows whose ALLOWED column equals 1 and whose SERVICE_NAME equals the source's
    // original name.
    filters.add(new ValueFilter("ALLOWED", Lists.newArrayList(1), false));
    filters.add(new ValueFilter("SERVICE_NAME", Lists.newArrayList(source.getOriginalName()), false));
    addSourceSpecificFilters(filters, source);

    Collection<FactorGroupby> groupBys = getSourceSpecificGroupBys(source);
    Collection<Metric> metrics = getSourceSpecificMetrics(source);

    // For Hive, selects is null and a group-by and metric are set; for Impala, the group-by and
    // metric are null and the three raw columns are selected instead.
    return new
        AnalyticsQuery(baseTableName, selects, groupBys, metrics, filters, getTopLimit(), cursorTable);
  }

  /**
   * Returns null for Impala, so the query performs no aggregation and returns individual rows.
   */
  private Collection<Metric> getSourceSpecificMetrics(SourceInfo source) {
    // Impala rows are fetched individually so that dropped databases can be expanded to their tables.
    return (source.getSourceType() == SourceType.HIVE) ? Collections.singleton(new Metric("tblsDroppedCount",
        MetricOperation.COUNT, null)) : null;
  }

  /**
   * Hive groups on EVENT_TIME so that each result row carries one count per event time.
   */
  private Collection<FactorGroupby> getSourceSpecificGroupBys(SourceInfo source) {
    return (source.getSourceType() == SourceType.HIVE) ?
        Collections.singleton(new FactorGroupby("EVENT_TIME", "EVENT_TIME")) : null;
  }

  private void addSourceSpecificFilters(Collection<com.wellerix.nav.analytics.filter.Filter> filters,
                                        SourceInfo source) {
    if (source.getSourceType() == SourceType.HIVE) {
      // Hive names drop operations without underscores and additionally restricts OBJECT_TYPE to
      // TABLE or VIEW.
      Collection<String> values = Lists.newArrayList("DROPTABLE", "DROPDATABASE", "DROPVIEW");
      ValueFilter filter = new ValueFilter("OPERATION", values, false);
      filters.add(filter);
      values = Lists.newArrayList("TABLE", "VIEW");
      ValueFilter tableFilter = new ValueFilter("OBJECT_TYPE", values, false);
      filters.add(tableFilter);
    } else {
      // for Impala
      Collection<String> values = Lists.newArrayList("DROP_TABLE", "DROP_DATABASE", "DROP_VIEW");
      // Impala uses underscored operation names and has no OBJECT_TYPE filter, so DATABASE rows
      // reach processRowsForImpalaAuditRecords for expansion.
      ValueFilter filter = new ValueFilter("OPERATION", values, false);
      filters.add(filter);
    }
  }

  /**
   * The column names here must stay in step with the getColumnData calls in
   * processRowsForImpalaAuditRecords; Hive gets null.
   */
  private Collection<Select> getSourceSpecificSelects(SourceInfo source) {
    if (source.getSourceType() == SourceType.IMPALA) {
      return Lists.newArrayList(new Select("EVENT_TIME", null), new Select("OBJECT_TYPE", null),
          new Select("TABLE_NAME", null));

    }
    return null;
  }
}
