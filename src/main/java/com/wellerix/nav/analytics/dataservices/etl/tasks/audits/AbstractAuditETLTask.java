package com.wellerix.nav.analytics.dataservices.etl.tasks.audits;

import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.AuditAnalyticsProxy;
import com.wellerix.nav.analytics.Column;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.HttpClientFactory;
import com.wellerix.nav.analytics.TopLimit;
import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.analytics.dataservices.etl.tasks.AbstractDataProcessingTask;
import com.wellerix.nav.analytics.filter.RangeFilter;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for audit ETL tasks. For each source it reads audit events within a date window through the
 * audit server proxy and resumes from a cursor kept in the stored ETL state. It then hands the
 * rows to processResponse. Subclasses build the query and consume the data.
 */
public abstract class AbstractAuditETLTask extends AbstractDataProcessingTask {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractAuditETLTask.class);
  protected static final String HDFS_AUDIT_EVENTS = "HDFS_AUDIT_EVENTS";
  protected static final String HIVE_AUDIT_EVENTS = "HIVE_AUDIT_EVENTS";
  private static final String IMPALA_AUDIT_EVENTS = "IMPALA_AUDIT_EVENTS";
  protected static final String DATABASE_NAME = "DATABASE_NAME";
  protected static final String OPERATION_TEXT = "OPERATION_TEXT";
  protected static final String OPERATION = "OPERATION";
  protected static final String EVENT_TIME = "EVENT_TIME";
  protected static final String OBJECT_TYPE = "OBJECT_TYPE";
  protected static final String TABLE_NAME = "TABLE_NAME";
  protected static final String OBJECT_TYPE_VIEW = "VIEW";
  protected static final String OBJECT_TYPE_TABLE = "TABLE";
  protected static final String OBJECT_TYPE_DATABASE = "DATABASE";
  public static final String PARTITION_NAME = "PARTITION_NAME";
  public static final String MAX_ID = "MAX_ID";
  /**
   * With no stored status, the first window starts this many months before the start of today.
   */
  private static final int MAX_LOOK_BACK_MONTHS_FOR_FIRST_LOAD = 4;

  private final NavOptions options;
  private final TrustManagerProvider trustManagerProvider;
  private final ObjectMapper navigatorObjectMapper;
  private final DWStateService dwStateService;
  private final HourlyMetricsService hourlyMetricsService;

  public AbstractAuditETLTask(String etlTaskId, String name, EnumSet<SourceType> sourceTypesList,
      SourceInfoService sourceInfoService, NavOptions options,
      ObjectMapper navigatorObjectMapper, DWStateService dwStateService, HourlyMetricsService hourlyMetricsService,
      TrustManagerProvider trustManagerProvider) {
    super(etlTaskId, name, sourceTypesList, sourceInfoService);
    this.options = options;
    this.navigatorObjectMapper = navigatorObjectMapper;
    this.dwStateService = dwStateService;
    this.hourlyMetricsService = hourlyMetricsService;
    this.trustManagerProvider = trustManagerProvider;
  }

  @Override
    /*
     * Called by the super class
     */
  protected void processSources(String clusterId, List<SourceInfo> sourceInfos) {
    LOG.debug("Starting processing the task {} for the sources in cluster {}.", getName(), clusterId);
    for (SourceInfo sourceInfo : sourceInfos) {
      try {
        LOG.debug("Starting the task {} for source {} in cluster {}.", getName(), sourceInfo.getOriginalName(), clusterId);
        processSource(sourceInfo);
        LOG.debug("Completed the task {} for source {} in cluster {}.", getName(), sourceInfo.getOriginalName(), clusterId);
      } catch (Throwable t) {
        /*
         * errror can happen in vary fashions for one source. so this error has to be captured, logged, and processing must continue with other
         * sources
         */
        LOG.error("Error encountered in executing the task {} for service {}. Will continue with remaining sources.", getName(),
            sourceInfo.getOriginalName(), t);
      }
    }
  }

  /**
   * To be invoked by sub classes who want to process tasks for individual sources. this API will fetch initial and incremental
   * etl data and process it.
   */
  public void processSource(SourceInfo source) {
    LOG.debug("Started processing the source {} from cluster {} for the task {}.", source.getClusterDisplayName(),
        source.getOriginalName(), getName());
    // A new proxy, with its own HTTP client factory, is built on every call.
    AuditAnalyticsProxy auditServerProxy = null;
    try {
      auditServerProxy = createAuditServerProxy();
      runETLForSource(source, auditServerProxy, HourlyMetricsService.RowTreatment.UPDATE);
    } catch (Throwable t) {
      LOG.error("Error encountered in executing the task{} for {}.", getName(), getSourceType(), t.getMessage());
      // Throwables.propagate rethrows unchecked throwables as they are and wraps checked ones in a
      // RuntimeException. Direct callers see the failure, while processSources logs it and moves
      // to the next source.
      Throwables.propagate(t);
    }
  }

  private void runETLForSource(SourceInfo source, AuditAnalyticsProxy auditServerProxy,
      HourlyMetricsService.RowTreatment requestedRowTreatment) throws Exception {
    String serviceOriginalName = source.getOriginalName();
    String clusterId = source.getClusterId();
    MetricETLStatus sourceEtlLoadStatus = dwStateService.getSourceEtlLoadStatusForSource(source.getId(), getETLTaskId());
    // A missing status means a first run. A status with no cursor state and a last-load date four
    // months back is saved before any query, so later runs find a stored start point.
    if (sourceEtlLoadStatus == null) {
      LOG.info("{} is reading from the beginning of audit records for the service {}.", getName(), serviceOriginalName);
      String sourceIdentityForMetric = dwStateService.getSourceIdentityForMetricForSource(source.getId(), getETLTaskId());
      Date initialStartDate = DateTimeUtils.getStarOfToday().minusMonths(MAX_LOOK_BACK_MONTHS_FOR_FIRST_LOAD).toDate();
      sourceEtlLoadStatus = new MetricETLStatus(sourceIdentityForMetric, null, initialStartDate);
      sourceEtlLoadStatus = dwStateService.save(sourceEtlLoadStatus);
    }
    // Window start is the earlier of the stored last-load date and
    // getStartOfPastDayFromToday(maxDataSetDays).
    Date startTime = getStartDateForDataSet(sourceEtlLoadStatus);
    // Window end is the end of the start's day plus maxDataSetDays, capped at the end of today.
    // For example, with maxDataSetDays 3 and a start on day D, the end is the end of D+3, or the
    // end of today if that is sooner.
    Date endTime = getEndDateForDataSet(startTime);
    // An end before the end of today means a past window is being read, so it is logged at info.
    // The current window is logged at debug.
    if (endTime.before(DateTimeUtils.getEndOfToday().toDate())) {
      LOG.info("Task {} is reading past data set from {} to {} for the service {} by task {}",
          getETLTaskId(), startTime, endTime, source.getOriginalName(), getETLTaskId());
    } else {
      LOG.debug("Task {} is reading current Data set Range Filter from {} to {} for the service {} by task {}",
          getETLTaskId(), startTime, endTime, source.getOriginalName(), getETLTaskId());
    }
    RangeFilter dataSetFilter = new RangeFilter(EVENT_TIME, startTime.getTime(), endTime.getTime(), true);

    String baseTable = getBaseTableName(source);
    // The previous cursor is handed to the subclass query together with the event-time filter.
    DataTable oldCursorState = createCursorDataTableFromETLState(sourceEtlLoadStatus, baseTable);
    AnalyticsQuery etlQuery = getETLQuery(source, sourceEtlLoadStatus, serviceOriginalName, oldCursorState, baseTable, dataSetFilter);
    LOG.debug("executing the query: '{}' for the ETL task '{}'.", etlQuery, getName());
    Collection<DataTable> results = auditServerProxy.executeQuery(etlQuery);
    // The query must return exactly two tables. The one reporting isCursorTable() is the new
    // cursor and the other holds the data.
    Preconditions.checkArgument(results.size() == 2);
    DataTable dataTable = null;
    DataTable newCursorState = null;
    for (DataTable table : results) {
      if (table.isCursorTable()) {
        newCursorState = table;
      } else {
        dataTable = table;
      }
    }
    Preconditions.checkNotNull(newCursorState);
    // The new state keeps the metric identity, stores the new cursor as JSON and uses the window
    // end as the last-load date. Here it is saved only when there are no rows; otherwise it goes
    // to processResponse unsaved.
    sourceEtlLoadStatus = getUpdatedETLState(newCursorState, sourceEtlLoadStatus, endTime);
    if (dataTable.getNumRows() == 0) {
      getHourlyMetricsService().updateETLState(sourceEtlLoadStatus);
      LOG.info("{} has no new rows for processing.", getName());
      return;
    }
    processResponse(source, dataTable, sourceEtlLoadStatus, serviceOriginalName, clusterId, requestedRowTreatment);
    LOG.debug("Completed the task{} for service {}.", getName(), serviceOriginalName);
  }

  /**
   * given a starting day of the data set, returns the end day of the data set after considering various possibilities
   * 
   * @param startDayOfTheDataSet
   * @return
   */
  private Date getEndDateForDataSet(Date startDayOfTheDataSet) {
    // DateTime.now() only supplies a DateTime in the default zone; withMillis moves it to the
    // start time.
    DateTime datasetEndDay = DateTimeUtils.getEndOfDay(DateTime.now().withMillis(startDayOfTheDataSet.getTime()));
    datasetEndDay = datasetEndDay.plusDays(options.getMaxDataSetDays());
    DateTime today = DateTimeUtils.getEndOfToday();
    return datasetEndDay.isAfter(today) ? today.toDate() : datasetEndDay.toDate();
  }

  /**
   * Given the ETLstatus of a source, we return the start day of the data set by considering various possibilities
   * 
   * @param sourceEtlLoadStatus
   * @return
   */
  private Date getStartDateForDataSet(MetricETLStatus sourceEtlLoadStatus) {
    // With an older last-load date, that date is returned; otherwise the past-day boundary is
    // returned.
    DateTime startOfPastDayFromToday = DateTimeUtils.getStartOfPastDayFromToday(options.getMaxDataSetDays());
    return startOfPastDayFromToday.isAfter(sourceEtlLoadStatus.getDateOfLastLoad().getTime()) ? sourceEtlLoadStatus.getDateOfLastLoad()
        : startOfPastDayFromToday.toDate();
  }

  private AuditAnalyticsProxy createAuditServerProxy() {
    // Connection and receive timeouts come from options.
    HttpClientFactory httpClientFactory = new HttpClientFactory(options.getAuditServerConnectionTimeout(),
        options.getAuditServerReceiveTimeout());
    AuditAnalyticsProxy auditServerProxy = new AuditAnalyticsProxy(options, httpClientFactory, navigatorObjectMapper, trustManagerProvider);
    return auditServerProxy;
  }

  /**
   * Creates the DataTable from ETL state information captured in metrics data base for a source. The returned data table can be used to execute a
   * analytics query
   * 
   * @param sourceEtlLoadStatus
   * @param baseTableName
   * @return
   * @throws IOException
   * @throws JsonMappingException
   * @throws JsonParseException
   */
  private DataTable createCursorDataTableFromETLState(MetricETLStatus sourceEtlLoadStatus, String baseTableName)
      throws IOException, JsonParseException, JsonMappingException {
    DataTable cursorTable = null;
    String etlState = sourceEtlLoadStatus.getEtlState();
    /** If the ETL status was never stored for a service then it's ETLState would be null **/
    LOG.debug("{} is reading from the cursor state '{}' for service {}.", getName(), etlState, sourceEtlLoadStatus.getMetricIdentity());
    // A null or empty state yields an empty cursor table for the base table, with empty
    // PARTITION_NAME and MAX_ID columns.
    if (!Strings.isNullOrEmpty(etlState)) {
      cursorTable = navigatorObjectMapper.readValue(etlState, DataTable.class);
    } else {// create a null data table with empty column data for partition and the row id
      List<Column<?>> data = ImmutableList.of(new Column<String>(PARTITION_NAME, Lists.<String>newArrayList()),
          new Column<String>(MAX_ID, Lists.<String>newArrayList()));
      cursorTable = new DataTable(baseTableName, data, true);
    }
    return cursorTable;
  }

  private MetricETLStatus getUpdatedETLState(DataTable newCursorState, MetricETLStatus oldSourceEtlLoadStatus, Date endTime)
      throws Exception {
    return new MetricETLStatus(oldSourceEtlLoadStatus.getMetricIdentity(),
        navigatorObjectMapper.writeValueAsString(newCursorState), endTime);
  }

  public HourlyMetricsService getHourlyMetricsService() {
    return hourlyMetricsService;
  }

  public String getBaseTableName(SourceInfo sourceInfo) {
    // The source type must be one this task handles, or an IllegalArgumentException is thrown
    // before the switch. Types other than HIVE, IMPALA and HDFS reach the default branch and
    // throw.
    Preconditions.checkArgument(getSourceType().contains(sourceInfo.getSourceType()));
    switch (sourceInfo.getSourceType()) {
      case HIVE:
        return HIVE_AUDIT_EVENTS;
      case IMPALA:
        return IMPALA_AUDIT_EVENTS;
      case HDFS:
        return HDFS_AUDIT_EVENTS;
      default:
        throw new RuntimeException("Received unsupported source type " + sourceInfo.getSourceType().name());

    }

  }

  /**
   * Each subclass of the AbstractAuditETLTask will override the behaviour or processing the etl date based on the ETL task it supports, which
   * is derived from 'SourceType's it's handling data for
   * 
   * @param source
   * @param dataTable
   * @param sourceEtlLoadStatus
   * @param serviceOriginalName
   * @param clusterId
   * @param requestedRowTreatment
   */
  abstract public void processResponse(SourceInfo source, DataTable dataTable, MetricETLStatus sourceEtlLoadStatus,
      String serviceOriginalName, String clusterId, HourlyMetricsService.RowTreatment requestedRowTreatment);

  /**
   * Constructing the ETL query.
   * 
   * @param source
   * @param sourceEtlLoadStatus
   * @param serviceOriginalName
   * @param oldCursorState
   * @param baseTable
   * @param dataSetFilter
   * @return
   * @throws Exception
   */
  abstract public AnalyticsQuery getETLQuery(SourceInfo source, MetricETLStatus sourceEtlLoadStatus, String serviceOriginalName,
      DataTable oldCursorState, String baseTable, RangeFilter dataSetFilter) throws Exception;

  /**
   * returns the TopLimit to be used by the ETL query
   * 
   * @return
   */
  public TopLimit getTopLimit() {
    // A new TopLimit is returned on each call, and subclasses may override it.
    return new TopLimit(0, 1000);
  }

  protected List<?> getColumnData(DataTable dataTable, String columnName) {
    Column<?> column = dataTable.getColumn(columnName);
    // Falls back to the lower-case column name when no column has the exact name.
    return column != null ? column.getData() : dataTable.getColumn(columnName.toLowerCase()).getData();
  }

  /*
   * ETL model for audits support Hive and Impala are using same database and event table Hdfs is on a difference event table We have to make
   * sure that we don't read the same event table for both Impala and Hive since that will lead to duplication of data. Override the
   * getApplicableSources() and return a filtered list of Sources
   */
  @Override  
  protected Iterable<SourceInfo> getApplicableSources() {
    Iterable<SourceInfo> sources = super.getApplicableSources();
    // An empty input is returned as is.
    if (Iterables.isEmpty(sources)) {
      LOG.debug("There are no sources receieved for the task {}", getETLTaskId());
      return sources;
    }
    List<SourceInfo> fiteredSources = Lists.newArrayListWithExpectedSize(Iterables.size(sources));
    Set<String> serviceNamesVisitedSofar = Sets.newHashSet();
    for (SourceInfo sourceInfo : sources) {
      // Only the first source for each original name is kept, in iteration order; later ones with
      // that name are dropped.
      if (!serviceNamesVisitedSofar.contains(sourceInfo.getOriginalName())) {
        serviceNamesVisitedSofar.add(sourceInfo.getOriginalName());
        fiteredSources.add(sourceInfo);
      }
    }
    return fiteredSources;
  }

}
