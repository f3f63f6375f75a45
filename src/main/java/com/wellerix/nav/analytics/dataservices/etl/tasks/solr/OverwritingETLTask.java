/*
 * Base for Solr ETL tasks that query entities through an ElementManager instead of reading facet
 * counts. processSources gathers the source ids and names and loads or seeds the cluster's ETL
 * state. It then derives a new state set to the end of today and asks the subclass for a Filter
 * built from both states. It runs that filter and passes the resulting entities to the subclass's
 * processResponse with INSERT row treatment. Subclasses supply only getSolrQuery and
 * processResponse; any failure during a run is logged and swallowed.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.solr;

import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrServer;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class OverwritingETLTask extends AbstractSolrETLTask {

  private static final Logger LOG = LoggerFactory.getLogger(OverwritingETLTask.class);

  /**
   * Factory for the ElementManager that runs each query; a new manager is created per
   * processSources call.
   */
  private ElementManagerFactory emf;
  private SimpleDateFormat dateFormat;

  public OverwritingETLTask(String etlTaskId, String name,
      Collection<? extends SourceType> sourceTypesList,
      ElementManagerFactory emf, SourceInfoService sourceInfoService,
      DWStateService dwStateService,
      @Qualifier("elementStore") SolrServer elementStore,
      HourlyMetricsService hourlyMetricsService) {
    super(etlTaskId, name, sourceTypesList, sourceInfoService, dwStateService,
        elementStore, hourlyMetricsService);
    this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    this.emf = emf;
  }

  @Override
  protected MetricETLStatus getNewSourceETLLoadStatus(MetricETLStatus oldMetricETLStatus) {
    // The new state is always the end of today in epoch millis, whatever the old state holds, so
    // every run targets the full current day.
    String newEtlState = Long.toString(DateTimeUtils.getEndOfToday().getMillis());
    return new MetricETLStatus(oldMetricETLStatus.getMetricIdentity(),
        newEtlState, new Date());
  }

  @Override
  protected void processSources(String clusterId, List<SourceInfo> sourceInfos) {
    Filter solrQuery = null;
    Set<String> sourceOriginalNames = Sets.newHashSet();
    // Keeps the caller's order and drops repeated ids; the names set above is unordered and also
    // drops repeats, so it only feeds log messages.
    Set<Long> srcIds = Sets.newLinkedHashSetWithExpectedSize(sourceInfos.size());
    for (int i = 0; i < sourceInfos.size(); i++) {
      sourceOriginalNames.add(sourceInfos.get(i).getOriginalName());
      srcIds.add(sourceInfos.get(i).getId());
    }

    ElementManager elementsManager = emf.createElementManager();
    String sourceOriginalNamesString = StringUtils.join(sourceOriginalNames.iterator(), ' ');

    try {
      MetricETLStatus sourceEtlLoadStatus =
          dwStateService.getSourceEtlLoadStatusForCluster(clusterId,
              getETLTaskId());

      // TODO: Check if we can move this logic to another layer.
      if (sourceEtlLoadStatus == null) {
        String sourceIdentityForMetric = dwStateService
            .getSourceIdentityForMetricForCluster(clusterId, getETLTaskId());
        sourceEtlLoadStatus = new MetricETLStatus(sourceIdentityForMetric, "0",
            DateTime.now().toDate());
        dwStateService.save(sourceEtlLoadStatus);
      }

      LOG.debug("Running the ETL task {} for sources {} in the cluster {}.",
          getName(), sourceOriginalNamesString, clusterId);

      // The new status must exist before building the query, because getSolrQuery receives both
      // the old and the new status to bound its range.
      MetricETLStatus newSourceEtlLoadStatus =
          getNewSourceETLLoadStatus(sourceEtlLoadStatus);

      solrQuery = getSolrQuery(srcIds, sourceEtlLoadStatus,
          newSourceEtlLoadStatus);

      Iterable<? extends Entity> query =
        elementsManager.query(solrQuery);

      processResponse(clusterId,
          sourceOriginalNamesString,
          HourlyMetricsService.RowTreatment.INSERT,
          query,
          newSourceEtlLoadStatus);

      LOG.debug("Completed the query: '{}' for the task '{}' on the sources {} in cluster {}. ",
          solrQuery, getName(), sourceOriginalNamesString, clusterId);

    } catch (Throwable t) {
      LOG.error("Error encountered in executing the task{} for sources {} "
          + "in cluster {}. Will continue with remaining clusters.",
          getName(), sourceOriginalNamesString, clusterId, t);
    }
  }

  protected abstract void processResponse(String clusterId,
      String sourceOriginalNamesString,
      HourlyMetricsService.RowTreatment requestedRowTreatment,
      Iterable<? extends Entity> query,
      MetricETLStatus newSourceEtlLoadStatus);

  protected abstract Filter getSolrQuery(Set<Long> srcIds,
      MetricETLStatus oldEtlStatus,
      MetricETLStatus newEtlLoadStatus);

}
