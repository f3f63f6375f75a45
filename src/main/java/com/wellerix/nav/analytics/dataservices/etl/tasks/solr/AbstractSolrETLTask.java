/*
 * Base class for ETL tasks that read from a Solr element store. The constructor passes the task
 * id, name, source types and source info service up to AbstractDataProcessingTask. It keeps the
 * state service, the Solr server and the hourly metrics service in protected fields for subclasses
 * to use. Each subclass must say how a metric's ETL status moves forward by implementing
 * getNewSourceETLLoadStatus.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.solr;

import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.analytics.dataservices.etl.tasks.AbstractDataProcessingTask;
import com.wellerix.nav.core.model.SourceType;

import java.util.Collection;

import org.apache.solr.client.solrj.SolrServer;

public abstract class AbstractSolrETLTask extends AbstractDataProcessingTask {
  protected DWStateService dwStateService;
  /**
   * Solr server that subclasses query; IncrementalETLTask.processSources sends its query here
   * using POST.
   */
  protected SolrServer elementStore;
  protected HourlyMetricsService hourlyMetricsService;

  public AbstractSolrETLTask(String etlTaskId, String name, Collection<? extends SourceType> sourceTypesList,
      SourceInfoService sourceInfoService, DWStateService dwStateService, SolrServer elementStore,
      HourlyMetricsService hourlyMetricsService) {
    super(etlTaskId, name, sourceTypesList, sourceInfoService);
    this.dwStateService = dwStateService;
    this.elementStore = elementStore;
    this.hourlyMetricsService = hourlyMetricsService;
  }

  /**
   * Declared final, so subclasses can read this service but cannot override the getter to hand
   * back a different one.
   */
  public final HourlyMetricsService getHourlyMetricsService() {
    return hourlyMetricsService;
  }

  /**
   * Get a new SourceETLLoadStatus value for a metric.
   * @param oldEtlLoadStatus The old SourceETLLoadStatus value of the metric.
   * @return A new SourceETLLoadStatus value for the metric
   */
  protected abstract MetricETLStatus getNewSourceETLLoadStatus(MetricETLStatus oldEtlLoadStatus);
}
