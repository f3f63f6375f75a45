package com.wellerix.nav.analytics.dataservices.etl.tasks.solr;

import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an incremental extraction. It reads the stored status for a cluster and task, and builds a
 * new status that ends today. It queries Solr over the range between the two statuses and hands
 * the response to processResponse.
 */
public abstract class IncrementalETLTask extends AbstractSolrETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(IncrementalETLTask.class);

  /**
   * A SimpleDateFormat is not thread-safe, and this one is shared by every call on the task
   * instance. Calls that format through it must not run concurrently on the same task.
   */
  private SimpleDateFormat dateFormat;

  public IncrementalETLTask(String etlTaskId, String name, Collection<? extends SourceType> sourceTypesList,
      SourceInfoService sourceInfoService, DWStateService dwStateService, SolrServer elementStore,
      HourlyMetricsService hourlyMetricsService) {
    super(etlTaskId, name, sourceTypesList, sourceInfoService, dwStateService, elementStore,
        hourlyMetricsService);
    // The literal 'Z' is only true because the zone is set to GMT on the next line. Without that,
    // local time would be written and marked as UTC, which shifts the query range.
    this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Get a new SourceETLLoadStatus value for a given source,task and metricType.
   * @param oldMetricETLStatus The old SourceETLLoadStatus value of the metric.
   * @return A new SourceETLLoadStatus value for the metric. The new SourceETLLoadStatus value keeps the
   * metric identity of the old one. The etlState is set to the end of the current day.
   * ModifyTime is set to the current time.
   */
  @Override
  protected MetricETLStatus getNewSourceETLLoadStatus(MetricETLStatus oldMetricETLStatus) {
    // New etl state will always be an end of the current day.
    String newEtlState = Long.toString(DateTimeUtils.getEndOfToday().getMillis());

    return new MetricETLStatus(oldMetricETLStatus.getMetricIdentity(), newEtlState, new Date());
  }

  /**
   * Appends the extractor filters that are applicable for incremental extraction. Incremental extraction expects
   * a date range filter that specifies the date range for the extraction. This date range is derived from the
   * metric's existing etlstate (startDate) and the new etl state (endDate) for which the ETL process should
   * run for.
   * @param solrQuery SolrQuery instance for which the filters should be added.
   * @param oldEtlLoadStatus Old etl state of the source,taskType
   * @param newEtlLoadStatus New etl state of the source,task that should be processed for.
   */
  protected void appendExtractorsFiltersForIncrementalExtraction(SolrQuery solrQuery,
      MetricETLStatus oldEtlLoadStatus, MetricETLStatus newEtlLoadStatus) {
    // The start is rounded down to the start of the day of the old state. So each run reads again
    // from 00:00 of the day the previous status ended on, and the ranges of runs on the same day
    // overlap.
    Date startDate = getStartDateFromETLState(oldEtlLoadStatus.getEtlState());
    Date endDate = getEndDateFromETLState(newEtlLoadStatus.getEtlState());
    // The range clause is appended to the existing query text after a single space, so the clauses
    // already in the subclass query still apply.
    String newQuery = String.format("%s %s:[%s %s]", solrQuery.getQuery(), getRangeFacetFieldName(),
        dateFormat.format(startDate), dateFormat.format(endDate));

    solrQuery.setQuery(newQuery);
  }

  /**
   * etlState must be epoch milliseconds written as a decimal string. Long.parseLong throws on null
   * or non-numeric text, and processSources catches that as a Throwable.
   */
  public Date getEndDateFromETLState(String etlState) {
    return new Date(Long.parseLong(etlState));
  }

  /**
   * Returns a starting date for the SOLR query, based on the provided etlState. ETL State for incremental
   * extraction represents the epoch time of the last run. If there was no previous run (etlState is 0), it
   * returns the start of the day three years ago. Else returns the start of the day of the last run.
   * @param etlState The old etl state of the source,task.
   * @return starting date to be used in the SOLR query
   */
  protected Date getStartDateFromETLState(String etlState) {
    // "0" marks that there was no previous run. processSources saves exactly this value when it
    // creates the first status.
    long startTimeFromEtlState = Long.parseLong(etlState);
    // Only the first-run branch uses today's date. The else branch keeps just the zone and
    // chronology, because withMillis replaces the instant.
    DateTime startDateTime = DateTime.now();
    startDateTime = DateTimeUtils.getStartOfDay(startDateTime);
    if (startTimeFromEtlState == 0) {
      // Running the task for the first time. Use 3 years old date for starting the task.
      startDateTime = startDateTime.minusYears(3);
      LOG.info("Running the task for the first time. Using the start date {}.", startDateTime);
    } else {
      // An etlState at the end of a day rounds down to 00:00 of that same day.
      startDateTime = DateTimeUtils.getStartOfDay(startDateTime.withMillis(startTimeFromEtlState));
      LOG.debug("Last run is in the current year. Using the start date {}.", startDateTime);
    }
    return startDateTime.toDate();
  }

  /**
   * Failures are logged and swallowed, so the caller goes on with other clusters. This method
   * never saves the new status itself; it only passes it to processResponse.
   */
  @Override
  protected void processSources(String clusterId, List<SourceInfo> sourceInfos) {
    SolrQuery solrQuery = null;
    // The LinkedHashSet keeps the input order and drops duplicate ids, so each id appears once in
    // the srcId clause. The names array keeps duplicates, but it is only used for logging.
    String[] sourceOriginalNames = new String[sourceInfos.size()];
    Set<Long> srcIds = Sets.newLinkedHashSetWithExpectedSize(sourceInfos.size());
    for (int i = 0; i < sourceInfos.size(); i++) {
      sourceOriginalNames[i] = sourceInfos.get(i).getOriginalName();
      srcIds.add(sourceInfos.get(i).getId());
    }
    // StringUtils.join(Object[]) adds no separator, so the names appear run together in log lines.
    String sourceOriginalNamesString = StringUtils.join(sourceOriginalNames);
    try {
      // Get the previous SourceETLLoadStatus value for the source and taskType.
      MetricETLStatus sourceEtlLoadStatus = dwStateService.getSourceEtlLoadStatusForCluster(clusterId, getETLTaskId());

      // there is no prior MetricEtlStatus for the first run; create an initial ETL status
      if (sourceEtlLoadStatus == null) {
        String sourceIdentityForMetric =
            dwStateService.getSourceIdentityForMetricForCluster(clusterId, this.getETLTaskId());
        sourceEtlLoadStatus = new MetricETLStatus(sourceIdentityForMetric, "0", DateTime.now().toDate());
        dwStateService.save(sourceEtlLoadStatus);
      }

      LOG.debug("Running the ETL task {} for sources {} in the cluster {}.", getName(), sourceOriginalNamesString,
          clusterId);

      // Get a new value of SourceETLLoadStatus for the metric tag
      MetricETLStatus newSourceEtlLoadStatus = getNewSourceETLLoadStatus(sourceEtlLoadStatus);

      // Get a SolrQuery instance for the Solr query to fetch the source information without the date range filter
      solrQuery = getSolrQuery(srcIds, sourceEtlLoadStatus, newSourceEtlLoadStatus);
      // getSolrQuery must not return null. This exception is caught by the Throwable handler below
      // and is only logged.
      if (solrQuery == null) {
        String msg = "received null object for solrQuery";
        LOG.error(msg);
        throw new RuntimeException(msg);
      }
      // Restrict the query to the date range between the old and the new etl state
      appendExtractorsFiltersForIncrementalExtraction(solrQuery, sourceEtlLoadStatus, newSourceEtlLoadStatus);
      LOG.debug("Sources {} in cluster {} has Augmented query to {}.", sourceOriginalNamesString, clusterId,
          solrQuery);

      // Execute the query on the SOLR
      QueryResponse response = elementStore.query(solrQuery, SolrRequest.METHOD.POST);

      // INSERT the response processed data into the database
      processResponse(clusterId, sourceOriginalNamesString, HourlyMetricsService.RowTreatment.INSERT, response,
          newSourceEtlLoadStatus);
      LOG.debug("Completed the query: '{}' for the task '{}' on the sources {} in cluster {}. ", solrQuery, getName(),
          sourceOriginalNamesString, clusterId);
    } catch (SolrServerException e) {
      // A non-null query means the failure happened while running it, not while building it.
      if (solrQuery != null) {
        LOG.error("Error encountered in executing the query: {} for the task {} on the sources {} in cluster {}. "
            + "Reason: {}.", solrQuery, getName(), sourceOriginalNamesString, clusterId, e.getMessage(), e);
      } else {
        LOG.error("Error encountered in preparing the query for the task {} on the sources {} in cluster {}. "
            + "Reason: {}.", getName(), sourceOriginalNamesString, clusterId, e.getMessage(), e);
      }
    } catch (Throwable t) {
      LOG.error("Error encountered in executing the task{} for sources {} in cluster {}. Will continue with remaining "
          + "clusters.", getName(), sourceOriginalNamesString, clusterId, t);
    }
  }

  protected abstract void processResponse(String clusterId, String sourceOriginalNamesString,
      HourlyMetricsService.RowTreatment requestedRowTreatment, QueryResponse queryResponse,
      MetricETLStatus newSourceEtlLoadStatus);

  /**
   * Must return a non-null query. On the first run, oldEtlStatus has etlState "0".
   */
  protected abstract SolrQuery getSolrQuery(Set<Long> srcIds, MetricETLStatus oldEtlStatus,
      MetricETLStatus newEtlLoadStatus);

  /**
   * Must match the range facet field used in getSolrQuery, so the query filter and the buckets
   * cover the same dates.
   */
  protected abstract String getRangeFacetFieldName();
}
