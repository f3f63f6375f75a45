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

/**
 * Counts Hive partitions by the hour of their "created" date under the task id "NewPartitions".
 * Each hourly bucket becomes a PARTITION_CREATION_COUNT metric.
 */
@Component
public class NewPartitionsETLTask extends IncrementalETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(NewPartitionsETLTask.class);
  private static final String CREATED_DATE_FIELD_NAME = "created";
  private static final String HOURLY_INCREMENT = "+1HOUR";

  @Autowired
  public NewPartitionsETLTask(SourceInfoService sourceInfoService, DWStateService dwStateService,
      @Qualifier(value = "elementStore") SolrServer elementStore, HourlyMetricsService hourlyMetricsService) {
    super("NewPartitions", "New Partitions ETL Task", Sets.newHashSet(SourceType.HIVE),
        sourceInfoService, dwStateService, elementStore, hourlyMetricsService);
  }

  /**
   * Returns a SolrQuery that can be used to extract the data from the Solr instance.
   */
  @Override
  public SolrQuery getSolrQuery(Set<Long> srcIds, MetricETLStatus oldEtlStatus,
      MetricETLStatus newEtlLoadStatus) {
    // create a SolrQuery with following structure
    // Example: +type:(PARTITION) +srcId:(900 1300) &facet=true&facet.range=created
    // &facet.range.start=2012-12-31T16:00:00Z&facet.range.end=2013-01-01T23:08:25Z&facet.range.gap=+1HOUR

    SolrQuery solrQuery = new SolrQuery();
    // This filters by entity type alone, not by sourceType. The srcId clause limits the results to
    // the ids passed in; ids 900 and 1300 give "+type:(PARTITION) +srcId:(900 1300)".
    solrQuery.setQuery("+type:(PARTITION) +srcId:(" +
        StringUtils.join(srcIds, " ") + ")");
    Date startDate = getStartDateFromETLState(oldEtlStatus.getEtlState());
    Date endDate = getEndDateFromETLState(newEtlLoadStatus.getEtlState());
    // The buckets are one hour wide, from 00:00 of the start day up to the end of today. A first
    // run covers roughly three years of hours.
    solrQuery.addDateRangeFacet(CREATED_DATE_FIELD_NAME, startDate, endDate, HOURLY_INCREMENT);
    // Hours with no new partitions are dropped from the response, so no metric row is sent for
    // them.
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

    // Date format in UTC
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    // The query requests a single range facet, so one pass is usual. If the response has no range
    // facets, nothing is written and the info line is skipped.
    for (RangeFacet facetRange : facetRanges) {
      // Within a range, numFound is the total number of documents that are found matching the filters.
      // Enrich the facet ranges with the metric type
      getHourlyMetricsService().updateMetrics(clusterId, new SolrMetricsDataResultSetImpl(facetRange,
              HourlyMetricType.PARTITION_CREATION_COUNT, newSourceEtlLoadStatus),
          requestedRowTreatment);
      // This indicates the etlState of the new etlStatus for which this run has been processed; not the current one.
      LOG.info("{} processed the data till the new etl state {} for the sources {} for cluster {}." ,
          getName(), newSourceEtlLoadStatus.getEtlState(), sourceOriginalNamesString, clusterId);
    }
  }

  @Override
  protected String getRangeFacetFieldName() {
    return CREATED_DATE_FIELD_NAME;
  }
}
