package com.wellerix.nav.analytics.dataservices.etl.tasks.solr;

import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricType;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.SourceType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Counts operation executions for HIVE and IMPALA sources by the hour of their "started" date
 * under the task id "NewQueries". Each bucket becomes a QUERIES_EXECUTED_COUNT metric.
 */
@Component
public class NewQueriesETLTask extends IncrementalETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(NewQueriesETLTask.class);
  private static final String STARTED_DATE_FIELD_NAME = "started";
  private static final String HOURLY_INCREMENT = "+1HOUR";


  @Autowired
  public NewQueriesETLTask(SourceInfoService sourceInfoService, DWStateService dwStateService,
      @Qualifier(value = "elementStore") SolrServer elementStore, HourlyMetricsService hourlyMetricsService) {
    super("NewQueries", "New Queries ETL Task.", Arrays.asList(SourceType.HIVE, SourceType.IMPALA),
        sourceInfoService, dwStateService, elementStore, hourlyMetricsService);
  }

  @Override
  protected SolrQuery getSolrQuery(Set<Long> srcIds,
      MetricETLStatus oldEtlStatus, MetricETLStatus newEtlLoadStatus) {
    // create a SolrQuery with following structure
    // +sourceType:(HIVE IMPALA HMS) +type:OPERATION_EXECUTION +srcId:(<sourceIds>) &facet=true&facet.range=started
    // &facet.range.start=<etlState>&facet.range.end=<now>&facet.range.gap=+1HOUR
    SolrQuery solrQuery = new SolrQuery();

    // The sourceType clause also admits HMS, which is not among the constructor's source types.
    // The srcId clause still limits results to the ids passed in; ids 900 and 1300 give "...
    // +srcId:(900 1300)".
    solrQuery.setQuery("+sourceType:(HIVE IMPALA HMS) +type:OPERATION_EXECUTION +srcId:(" +
        StringUtils.join(srcIds, " ") + ")");
    Date startDate = getStartDateFromETLState(oldEtlStatus.getEtlState());
    Date endDate = getEndDateFromETLState(newEtlLoadStatus.getEtlState());
    // Buckets by the time an execution started, not by a creation time. Each bucket is one hour
    // wide, up to the end of today.
    solrQuery.addDateRangeFacet(STARTED_DATE_FIELD_NAME, startDate, endDate, HOURLY_INCREMENT);
    // Hours with no executions produce no bucket, so no metric row is sent for them.
    solrQuery.setFacetMinCount(1); // minimum bucket size
    return solrQuery;
  }

  @Override
  public void processResponse(String clusterId, String sourceOriginalNamesString,
      HourlyMetricsService.RowTreatment requestedRowTreatment, QueryResponse queryResponse,
      MetricETLStatus newSourceEtlLoadStatus) {
    LOG.debug("Processing the response for the task {}", getName());

    // Process the data into hourly stats entries in the database
    List<RangeFacet> facetRanges = queryResponse.getFacetRanges();

    // Date format in GMT (which is also UTC -- no daylight savings time)
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    // One range facet is requested, so the loop normally runs once. If the response has no range
    // facets, nothing is written and nothing is logged.
    for (RangeFacet facetRange : facetRanges) {
      // Within a range, numFound is the total number of documents that are found matching the filters.
      // Enrich the facet ranges with the metric type
      getHourlyMetricsService().updateMetrics(clusterId, new SolrMetricsDataResultSetImpl(facetRange,
              HourlyMetricType.QUERIES_EXECUTED_COUNT, newSourceEtlLoadStatus),
          requestedRowTreatment);
      // This indicates the etlState of the new etlStatus for which this run has been processed; not the current one.
      LOG.info("{} processed the data till the new etl state {} for the sources {} for cluster {}." ,
          getName(), newSourceEtlLoadStatus.getEtlState(), sourceOriginalNamesString, clusterId);
    }
  }

  @Override
  protected String getRangeFacetFieldName() {
    return STARTED_DATE_FIELD_NAME;
  }

}
