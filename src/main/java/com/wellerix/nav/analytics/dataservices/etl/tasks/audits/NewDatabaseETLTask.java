/*
 * Counts newly created Hive and Impala databases per hour from audit events. getETLQuery fetches
 * the raw event time, operation text and database name of allowed create-database audits for one
 * source. processResponse walks those rows and counts plain creates directly. For CREATE DATABASE
 * IF NOT EXISTS statements, it decides whether a database was really created by checking the Solr
 * entity store, the database's HDFS directory and the age of the event. Counted events are
 * bucketed by hour in a DerivedMetricsDataResultSet and sent to the hourly metrics service. A
 * cache of recently counted names, held on the instance across calls, stops an if-not-exists
 * create from being counted twice.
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
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Manager;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ETL task that updates hourly count of newly created databases.
 *
 */
@Component
public class NewDatabaseETLTask extends AbstractAuditETLTask {
  /**
   * The same value sets both the cache expiry in hours and the window for treating an event as
   * recent.
   */
  private static final int TWENTY_FOUR = 24;
  /**
   * \W* allows zero or more non-word characters between the keywords. So "create database if not
   * exists sales" matches, and so does the run-together "CREATEDATABASEIFNOTEXISTS".
   */
  private static final String CREATE_W_DATABASE_W_IF_W_NOT_W_EXISTS = ".*CREATE\\W*DATABASE\\W*IF\\W*NOT\\W*EXISTS.*$";
  private static final Logger LOG = LoggerFactory
      .getLogger(NewDatabaseETLTask.class);
  private static final String TASK_NAME = "New Databases ETL Task";
  private static final String TASK_ID = "NewDatabases";
  private static final String S3_URL_PREFIX = "S3";
  /**
   * DOTALL lets .* cross line breaks, so multi-line statement text can still match. matches()
   * later requires the whole text to fit the pattern.
   */
  private Pattern createDataBaseIfNotExistsPattern = Pattern.compile(CREATE_W_DATABASE_W_IF_W_NOT_W_EXISTS, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private ElementManagerFactory emf;
  private SourceManager sourceManager;
  /**
   * Keys are bare database names and values are audit event times. The same name from two sources
   * therefore shares one entry.
   */
  private Cache<Object, Object> databasesRecentlyCreated;
  private NavOptions navOptions;

  @Autowired
  public NewDatabaseETLTask(ElementManagerFactory emf,
      SourceManager sourceManager,
      NavOptions navOptions,
      ObjectMapper navigatorObjectMapper,
      SourceInfoService sourceInfoService,
      DWStateService dwStateService,
      HourlyMetricsService hourlyMetricsService,
      TrustManagerProvider trustManagerProvider) {
    super(TASK_ID, TASK_NAME, EnumSet.of(SourceType.HIVE, SourceType.IMPALA), sourceInfoService, navOptions, navigatorObjectMapper, dwStateService, hourlyMetricsService, trustManagerProvider);
    this.emf = emf;
    this.sourceManager = sourceManager;
    this.navOptions = navOptions;
    // The cache holds at most 500 names and drops each one 24 hours after it is written, so a name
    // created again after that can be counted again.
    this.databasesRecentlyCreated = CacheBuilder.newBuilder().
        maximumSize(500).expireAfterWrite(TWENTY_FOUR, TimeUnit.HOURS).build();
  }

  @Override
  public void processResponse(SourceInfo source,
                              DataTable dataTable, MetricETLStatus newSourceEtlLoadStatus,
                              String serviceOriginalName, String clusterId, HourlyMetricsService.RowTreatment requestedRowTreatment) {
    LOG.debug("{} has {} new rows for processing.", getName(), dataTable.getNumRows());
    int numRows = dataTable.getNumRows();

    // These three columns are exactly what getETLQuery selects. Each list is indexed by row, and
    // the casts below expect String, String and Long in that order.
    List<?> operationTexts = getColumnData(dataTable, "OPERATION_TEXT");
    List<?> eventTimes = getColumnData(dataTable, "EVENT_TIME");
    List<?> databaseNames = getColumnData(dataTable, "DATABASE_NAME");

    DerivedMetricsDataResultSet metricsDataResultSet = new DerivedMetricsDataResultSet(HourlyMetricType.DATABASE_CREATION_COUNT, newSourceEtlLoadStatus);
    // Tracks only the names this call put into the cache, so that a failure can remove just those
    // entries.
    Set<String> databasesSeenSofar = Sets.newHashSet();
    try {
      // One element manager serves every Solr lookup made during this call.
      ElementManager elementsManager =  emf.createElementManager();
      for (int i = 0; i < numRows; i++) {
        String databaseName = (String)databaseNames.get(i);
        String operationText = (String)operationTexts.get(i);
        Long auditEventTime = (Long)eventTimes.get(i);
        // Defaults to true, so a statement that does not match the if-not-exists pattern is
        // counted without any lookup or cache check.
        boolean isDatabaseCreated = true;
        if (isDatabaseCreateIfNotExistsPattern(operationText)) {
          // first check if we have recently counted the creation of this database already
          if (databasesRecentlyCreated.getIfPresent(databaseName) != null) {
            //if the database is recently counted, then move on.
            LOG.debug("The creation of database '{}' is already counted.", databaseName);
            continue;
          }

          //if the database is created, check whether there is a SOLR entity.
          //If the SOLR entity corresponding to this does not exist, we may add this in new database metric to be conservative,
          //assuming that this entity is will be persisted in SOLR sooner than later.
          Optional<HDatabase> optionalDatabseEntity = getSolrDatabaseObject(source, databaseName, elementsManager);
          if (!optionalDatabseEntity.isPresent()) {
            //let's still assume that extraction is not complete yet and assume that the database is created.
            isDatabaseCreated = isDatabaseRecentlyCreated(auditEventTime);
            LOG.debug("There is no SOLR entry created for database {}. Will assume that HIVE extraction is not complete yet and assume that the database is created.", databaseName);
          } else {
            //if database SOLR entity is present, then we can check the location of databases;
            //if the locations of the database is an existing HDFS object created recently.
            HDatabase databseEntity = optionalDatabseEntity.get();
            String fileSystemPath = databseEntity.getFileSystemPath();
            if(!fileSystemPath.startsWith(S3_URL_PREFIX)) {//S3 URL's are always considered to have be newly created
              // If no HDFS directory entity is found, the 24-hour rule decides. If one is found,
              // its creation time must fall within the ETL interval plus two minutes of the audit
              // event.
              Optional<FSEntity> optionalFsEntity  = getHdfsEntity(clusterId, fileSystemPath, elementsManager);
              isDatabaseCreated = optionalFsEntity.isPresent() ?
                 isRecentlyCreatedFileSystemObject(optionalFsEntity.get(), auditEventTime) :
                 isDatabaseRecentlyCreated(auditEventTime);
            }
          }
        }

        //Considering this database is counted as created if the isDatabaseCreate==true and
        //this is a create-if-not-exists query OR this is not create-if-not-exists
        if(isDatabaseCreated) {
          // Each counted row adds 1 to its hour bucket, even when the event is older than 24
          // hours.
          metricsDataResultSet.processEvent(auditEventTime, 1);

          //Add this database creation in cache of databases being recently created
          if(isDatabaseRecentlyCreated(auditEventTime)) {
            // Only events under 24 hours old are cached, which matches the cache expiry. Older
            // events that are counted leave no entry.
            databasesRecentlyCreated.put(databaseName, auditEventTime);
            databasesSeenSofar.add(databaseName);
          }
        }
      }
      LOG.debug("There are {} records to be updated for new database metrics.", metricsDataResultSet.getRowCount());
      // Because the metrics update sits inside the try, a failure here also removes this call's
      // cache entries.
      getHourlyMetricsService().updateMetrics(clusterId, metricsDataResultSet, requestedRowTreatment);
    } catch(Throwable t) {
      //forget the databases cached in this run so they are counted again on retry
      databasesRecentlyCreated.invalidateAll(databasesSeenSofar);
      // Guava rethrows unchecked exceptions and errors unchanged and wraps checked ones in a
      // RuntimeException.
      Throwables.propagate(t);
    }
  }

  private boolean isRecentlyCreatedFileSystemObject(FSEntity fsEntity, Long eventtime) {
    Instant locationCreatedTime = new Instant(fsEntity.getCreated().getMillis());
    Instant auditEventTime = new Instant(eventtime);
    Duration duration = new Duration(auditEventTime, locationCreatedTime);
    // getStandardMinutes drops any partial minute, and the difference is taken in either
    // direction. For example, if the option returns 10, gaps of 0 to 11 whole minutes count as
    // recent and a gap of 12 does not.
    return(Math.abs(duration.getStandardMinutes()) < this.navOptions.getETLTaskExecutionInteval()+2);
  }

  private Optional<FSEntity> getHdfsEntity(String clusterId, String fileSystemPath,  Manager<Entity> elementsManager) {
    // The first HDFS source in the cluster whose URL is a prefix of the path wins, so the order of
    // the returned collection matters when URLs overlap.
    Collection<Source> hdfsSourcesInCluster = sourceManager.getOnPremSourcesForClusterName(clusterId, SourceType.HDFS);
    Source hdfsSource = null;
    for(Source source : hdfsSourcesInCluster) {
      if(fileSystemPath.startsWith(source.getSourceUrl())) {
        hdfsSource = source;
        break;
      }
    }

    if(hdfsSource == null) {
      return Optional.absent();
    } else {
      EntitiesQuery entitiesQuery = SolrQueryBuilder.fromEntities();
      // The element path is the location with the source URL removed, and only DIRECTORY entities
      // qualify.
      Filter fileFilter = entitiesQuery.srcId.eq(hdfsSource.getId()).and(
          entitiesQuery.elementPath.eq(extractFileSystemPathFromDatabaseLocation(fileSystemPath, hdfsSource))).and(
              entitiesQuery.type.eq(EntityType.DIRECTORY));
      Iterable<? extends Entity> filesReceived = elementsManager.query(fileFilter);
      Entity first = Iterables.getFirst(filesReceived, null);
      // Only the first hit is used, and the cast expects it to be an FSEntity.
      return first != null ? Optional.of((FSEntity)first) : Optional.<FSEntity>absent();
    }
  }

  private Optional<HDatabase> getSolrDatabaseObject(SourceInfo source, String databaseName,  Manager<Entity> elementsManager) {
    EntitiesQuery entitiesQuery = SolrQueryBuilder.fromEntities();
    Filter filter = entitiesQuery.sourceType.eq(source.getSourceType()).and(
        entitiesQuery.originalName.eq(databaseName)).and(
            entitiesQuery.srcId.eq(source.getId())
            ).and(
            entitiesQuery.type.eq(EntityType.DATABASE)
            );
    Iterable<? extends Entity> databasesReceived = elementsManager.query(filter);
    Entity first = Iterables.getFirst(databasesReceived, null);
    // Only the first matching entity is used, and the cast expects it to be an HDatabase.
    return first != null ? Optional.of((HDatabase)first) : Optional.<HDatabase>absent();
  }

  private boolean isDatabaseCreateIfNotExistsPattern(String queryText){
    Matcher matcher = createDataBaseIfNotExistsPattern.matcher(queryText);
    return matcher.matches();
  }

  private boolean isDatabaseRecentlyCreated(Long eventTime) {
    Instant timeNow = new Instant();
    Duration duration = new Duration(new Instant(eventTime), timeNow);
    // Whole hours are compared after dropping any partial hour, and the check works in both
    // directions. For example, an event 23h59m away gives 23 and counts as recent, while one
    // 24h05m away gives 24 and does not.
    return(Math.abs(duration.getStandardHours()) < TWENTY_FOUR);
  }

  private String extractFileSystemPathFromDatabaseLocation(String fileSystemPath, Source hdfsSource) {
    return fileSystemPath.replace(hdfsSource.getSourceUrl(), "");
  }

  @Override
  public AnalyticsQuery getETLQuery(SourceInfo source, MetricETLStatus sourceEtlLoadStatus, String serviceOriginalName,
      DataTable cursorTable, String baseTableName, RangeFilter dataSetFilter) {

    // These are the columns that processResponse reads by name.
    Collection<Select> selects = getSourceSpecificSelects(source);
    Collection<com.wellerix.nav.analytics.filter.Filter> filters = Lists.newArrayList();
    // Keeps only audits where access was allowed (ALLOWED is 1), since a denied create made no
    // database.
    filters.add(new ValueFilter("ALLOWED",
        Lists.newArrayList(1),
        false));
    // The service name comes from the source itself, not from the serviceOriginalName argument.
    filters.add(new ValueFilter("SERVICE_NAME",
        Lists.newArrayList(source.getOriginalName()),
        false));
    addSourceSpecificFilters(filters, source);
    filters.add(dataSetFilter);

    // With selects and no group-by or metrics, the query returns each matching audit row
    // individually rather than as aggregates.
    AnalyticsQuery query = new AnalyticsQuery(
        baseTableName,
        selects,
        null,
        null,
        filters,
        getTopLimit(),
        cursorTable
        );

    return query;
  }

  private Collection<Select> getSourceSpecificSelects(SourceInfo source) {
    return Lists.newArrayList(
        new Select("EVENT_TIME", null),
        new Select("OPERATION_TEXT", null),
        new Select("DATABASE_NAME", null)
        );
  }

  private void addSourceSpecificFilters(Collection<com.wellerix.nav.analytics.filter.Filter> filters, SourceInfo source) {
    // A source whose type is not among this task's types fails here with an
    // IllegalArgumentException.
    Preconditions.checkArgument(getSourceType().contains(source.getSourceType()));
    Collection<String> values = new ArrayList<>();
    // Hive audits name the operation CREATEDATABASE, while the other allowed type, Impala, uses
    // CREATE_DATABASE.
    values.add(source.getSourceType() == SourceType.HIVE ? "CREATEDATABASE":"CREATE_DATABASE");
    ValueFilter filter = new ValueFilter("OPERATION", values, false);
    filters.add(filter);
  }
}
