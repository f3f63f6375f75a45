/*
 * Counts Hive tables and views created per hour and feeds those counts into the hourly metrics
 * store as TABLE_CREATION_COUNT. getSolrQuery builds a Solr query over the given source ids with
 * an hourly date range facet on the created field. That facet spans from a start date taken from
 * the previous ETL state to an end date taken from the new one. processResponse wraps each
 * returned range facet in a SolrMetricsDataResultSetImpl and hands it to the hourly metrics
 * service with the caller's row treatment.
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
public class NewTablesETLTask extends IncrementalETLTask {
  private static final Logger LOG = LoggerFactory.getLogger(NewTablesETLTask.class);

  private static final String CREATED_DATE_FIELD_NAME = "created";

  /**
   * Solr date-math gap for the range facet, so each bucket covers one hour of creation times.
   */
  private static final String HOURLY_INCREMENT = "+1HOUR";

  @Autowired
  public NewTablesETLTask(SourceInfoService sourceInfoService,
      DWStateService dwStateService,
      @Qualifier("elementStore") SolrServer elementStore,
      HourlyMetricsService hourlyMetricsService) {
    // Only HIVE sources are passed to this task; the rest of the scheduling and state handling
    // comes from IncrementalETLTask.
    super("NewTables",
        "New TablesETL Task",
        Sets.newHashSet(SourceType.HIVE),
        sourceInfoService, dwStateService,
        elementStore, hourlyMetricsService);
  }

  @Override
  public SolrQuery getSolrQuery(Set<Long> srcIds,
      MetricETLStatus oldEtlStatus,
      MetricETLStatus newEtlLoadStatus) {
    SolrQuery solrQuery = new SolrQuery();

    // Matches documents of type TABLE or VIEW whose srcId is any of the given ids, e.g. srcIds {3,
    // 7} gives "+type:(TABLE VIEW) +srcId:(3 7)".
    solrQuery.setQuery("+type:(TABLE VIEW) +srcId:("
        + StringUtils.join(srcIds, " ") + ")");

    // Both bounds come from helpers inherited from the superclass, reading the old state for the
    // start and the new target state for the end, so each run facets only the window it has not
    // yet processed.
    Date startDate = getStartDateFromETLState(oldEtlStatus.getEtlState());
    Date endDate = getEndDateFromETLState(newEtlLoadStatus.getEtlState());

    solrQuery.addDateRangeFacet(CREATED_DATE_FIELD_NAME,
        startDate, endDate, HOURLY_INCREMENT);

    // To only get the buckets which are non-zero.
    solrQuery.setFacetMinCount(1);

    return solrQuery;
  }

  @Override
  public void processResponse(String clusterId, String sourceOriginalNamesString,
      HourlyMetricsService.RowTreatment requestedRowTreatment, QueryResponse queryResponse,
      MetricETLStatus newSourceEtlLoadStatus) {
    LOG.debug("Processing the response for the task {}", getName());

    List<RangeFacet> facetRanges = queryResponse.getFacetRanges();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    // One date range facet is requested, so this normally loops once; every non-empty hourly
    // bucket becomes one metrics row through SolrMetricsDataResultSetImpl.
    for (RangeFacet facetRange : facetRanges) {
      getHourlyMetricsService().updateMetrics(clusterId,
          new SolrMetricsDataResultSetImpl(facetRange,
              HourlyMetricType.TABLE_CREATION_COUNT, newSourceEtlLoadStatus),
          requestedRowTreatment);
      LOG.info("{} processed the data till the new etl state {} for the sources {}"
          + " for cluster {}.", getName(), newSourceEtlLoadStatus.getEtlState(),
          sourceOriginalNamesString, clusterId);
    }
  }

  @Override
  protected String getRangeFacetFieldName() {
    // Reports the same created field the facet is built on, so the superclass and this query agree
    // on which field is ranged.
    return CREATED_DATE_FIELD_NAME;
  }
}
