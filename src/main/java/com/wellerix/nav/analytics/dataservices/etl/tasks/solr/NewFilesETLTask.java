/*
 * Counts HDFS file creations per hour for one cluster's sources. IncrementalETLTask.processSources
 * calls getSolrQuery to build the source query and the hourly facet. It then appends a date-range
 * filter on the field named by getRangeFacetFieldName and runs the query. Last, it passes the
 * response to processResponse, which stores each range facet as FILE_CREATION_COUNT rows tagged
 * with the new ETL status.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.solr;

import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricType;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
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

@Component
public class NewFilesETLTask extends IncrementalETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(NewFilesETLTask.class);
  /**
   * Solr date field used by both the hourly facet and the appended range filter.
   */
  private static final String CREATED_DATE_FIELD_NAME = "created";
  /**
   * Solr date-math gap, so each facet bucket covers one hour.
   */
  private static final String HOURLY_INCREMENT = "+1HOUR";

  @Autowired
  public NewFilesETLTask(SourceInfoService sourceInfoService, DWStateService dwStateService,
      @Qualifier(value = "elementStore") SolrServer elementStore, HourlyMetricsService hourlyMetricsService) {
    // processSources uses the task id "NewFiles" to look up and save this task's ETL status, and
    // the task is limited to HDFS sources.
    super("NewFiles", "New Files ETL Task", Sets.newHashSet(SourceType.HDFS), sourceInfoService, dwStateService,
        elementStore, hourlyMetricsService);
  }


  @Override
  public SolrQuery getSolrQuery(Set<Long> srcIds, MetricETLStatus oldEtlStatus,
      MetricETLStatus newEtlLoadStatus) {
    // create a SolrQuery with following structure
    // +sourceType:HDFS +srcId:(<sourceIds>) &facet=true&facet.range=created&facet.range.start=<etlState>&facet.range.end=<now>&facet.range.gap=+1HOUR
    SolrQuery solrQuery = new SolrQuery();
    // Source ids are joined with spaces, so {900, 1300} gives "+sourceType:HDFS +srcId:(900
    // 1300)".
    solrQuery.setQuery("+sourceType:HDFS +srcId:(" +
        StringUtils.join(srcIds, " ") + ")");
    // Start of the day of the last run, or start of today minus three years when the old state is
    // "0".
    Date startDate = getStartDateFromETLState(oldEtlStatus.getEtlState());
    // The state holds epoch millis, which getNewSourceETLLoadStatus sets to the end of today.
    Date endDate = getEndDateFromETLState(newEtlLoadStatus.getEtlState());
    solrQuery.addDateRangeFacet(CREATED_DATE_FIELD_NAME, startDate, endDate, HOURLY_INCREMENT);
    // Hours with no matching documents are left out of the facet, so only hours in which files
    // were created reach the metrics service.
    solrQuery.setFacetMinCount(1); // minimum bucket size
    return solrQuery;
  }


  /**
   * processSources calls this with RowTreatment.INSERT once the query has run.
   */
  @Override
  public void processResponse(String clusterId, String sourceOriginalNamesString,
      HourlyMetricsService.RowTreatment requestedRowTreatment, QueryResponse queryResponse,
      MetricETLStatus newSourceEtlLoadStatus) {
    LOG.debug("Processing the response for the task {}", getName());

    // Process the data into hourly stats entries in the database
    List<RangeFacet> facetRanges = queryResponse.getFacetRanges();

    // Date format in UTC
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    // The query asks for a single range facet, on created. Each facet returned leads to one
    // updateMetrics call and one log line.
    for (RangeFacet facetRange : facetRanges) {
      // Within a range, numFound is the total number of documents that are found matching the filters.
      // Enrich the facet ranges with the metric type
      getHourlyMetricsService().updateMetrics(clusterId, new SolrMetricsDataResultSetImpl(facetRange,
              HourlyMetricType.FILE_CREATION_COUNT, newSourceEtlLoadStatus),
          requestedRowTreatment);
      // This indicates the etlState of the new etlStatus for which this run has been processed; not the current one.
      LOG.info("{} processed the data till the new etl state {} for the sources {} for cluster {}." ,
          getName(), newSourceEtlLoadStatus.getEtlState(), sourceOriginalNamesString, clusterId);
    }
  }

  @Override
  protected String getRangeFacetFieldName() {
    // processSources adds created:[start end] to the query, with both ends formatted as
    // yyyy-MM-dd'T'HH:mm:ss'Z' in GMT.
    return CREATED_DATE_FIELD_NAME;
  }
}
