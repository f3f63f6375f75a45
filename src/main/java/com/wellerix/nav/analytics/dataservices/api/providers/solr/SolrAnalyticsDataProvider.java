/*
 * Base for the category metric providers, each of which supplies its Solr queries through
 * createQueries. executeQueries prepares every query first and then runs each one, keeping the
 * successful non-null results. A run without a cluster id can be stored in a shared cache, and
 * scheduled execute calls force that cache to refresh. Requests that name a cluster always run
 * fresh queries and never touch the cache. getSrcIds lets subclasses turn a cluster id and a set
 * of source types into the source ids used in their query filters.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import com.wellerix.nav.analytics.dataservices.api.service.DataServiceContext;
import com.wellerix.nav.analytics.dataservices.api.service.DataServiceTask;
import com.wellerix.nav.analytics.dataservices.api.service.MetricsRequest;
import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.MetricsQuery;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.SourceType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SolrAnalyticsDataProvider implements DataServiceTask {
  private static final Logger LOG =
      LoggerFactory.getLogger(SolrAnalyticsDataProvider.class);
  /**
   * Subclasses put this id into a srcId terms filter when no source ids are found, so the filter
   * is never empty.
   */
  protected final Long DUMMY_ID = -1L;

  @Autowired
  private DataServiceContext dataServiceContext;

  @Autowired
  private SourceInfoService sourceInfoService;

  /**
   * Holds the result of the last cluster-wide run, or null before the first one. It is read
   * without holding the lock and written only inside executeUsingCache.
   */
  private final AtomicReference<List<AnalyticsMetricData>> metricDataCache =
      new AtomicReference<>();

  public void setupMetricsRelatedTasks() {
    // register this provider as a scheduled task that refreshes the cache
    dataServiceContext.scheduleTask(this);
  }

  public List<AnalyticsMetricData> getMetricsDataForCategory(String categoryName,
      MetricsRequest metricsRequest) {
    // The boolean returned here is not checked, so an unsupported category still gets this
    // provider's metrics.
    validateCategory(categoryName);

    if (StringUtils.isEmpty(metricsRequest.getClusterId())) {
      // no cluster id, need to read the metrics from the cache
      LOG.debug("Reading the data from cache for {}.", getName());
      List<AnalyticsMetricData> metricsDataList = metricDataCache.get();
      if (metricsDataList == null) {
        // cannot retrieve metrics from the cache, need to execute the queries
        return executeUsingCache(false);
      }

      return metricsDataList;
    }

    return executeQueries(metricsRequest);
  }

  protected boolean validateCategory(String categoryName) {
    return getSupportedCategories().contains(categoryName);
  }

  private List<AnalyticsMetricData> executeQueries(MetricsRequest metricsRequest) {
    return executeQueries(metricsRequest.getClusterId());
  }

  /**
   * Preparing all queries before executing any means each execute sees its built SolrQuery. Any
   * Throwable from one query is logged and that query is skipped, so the list can be shorter than
   * the query list, or even empty.
   */
  private List<AnalyticsMetricData> executeQueries(String clusterId) {
    List<AnalyticsMetricData> metricsData = Lists.newArrayList();
    List<MetricsQuery> queries = createQueries(clusterId);

    // 1st prepare the queries
    for (MetricsQuery query : queries) {
      query.prepareForExecution();
    }

    // 2nd execute the queries
    for (MetricsQuery query : queries) {
      try {
        AnalyticsMetricData analyticsMetricsData = query.execute(dataServiceContext);
        if (analyticsMetricsData != null) {
          metricsData.add(analyticsMetricsData);
        }
      } catch (Throwable t) {
        LOG.error("Error encountered in executing the query for {}.", getClass().getName(), t);
        // no-op - just log the error
      }
    }

    return metricsData;
  }

  @Override
  public void execute() {
    executeUsingCache(true);
  }

  /**
   * Synchronized, so concurrent refreshes and cache-miss reads run the queries one at a time per
   * provider. execute() passes true, which always reruns the queries and replaces the cache. A
   * read on a cache miss passes false, so it reuses a value stored by a run that finished while it
   * waited for the lock.
   */
  public final synchronized List<AnalyticsMetricData> executeUsingCache(boolean forceCacheRefresh) {
    if (dataServiceContext.isCachingEnabledForDashboardSolrMetrics()) {
      List<AnalyticsMetricData> analyticsMetricData = metricDataCache.get();
      if (analyticsMetricData == null || forceCacheRefresh) {
        // The cast picks the String overload, because a bare null would be ambiguous with the
        // MetricsRequest one.
        analyticsMetricData = executeQueries((String)null);
        metricDataCache.set(analyticsMetricData);
      }

      return analyticsMetricData;
    } else {
      return executeQueries((String)null);
    }
  }

  protected Set<Long> getSrcIds(String clusterId, HashSet<SourceType> sourceTypes) {
    // An empty or null type set throws IllegalArgumentException. The returned set may be empty,
    // and callers substitute DUMMY_ID in that case.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(sourceTypes));
    Iterable<SourceInfo> sourceInfos = null;
    if (Strings.isNullOrEmpty(clusterId)) {
      sourceInfos = sourceInfoService.getSourceInfos(sourceTypes);
    } else {
      sourceInfos = sourceInfoService.getSourceInfos(clusterId, sourceTypes);
    }
    // Iterables.size walks the source infos once to size the set, and the loop below walks them
    // again. Duplicate ids collapse into one.
    Set<Long> sourceIds = Sets.newHashSetWithExpectedSize(Iterables.size(sourceInfos));
    for (SourceInfo source : sourceInfos) {
      sourceIds.add(source.getId());
    }

    return sourceIds;
  }

  @Override
  public final String getName() {
    // Used as the name shown in log messages, such as the cache-read message.
    return this.getClass().getName();
  }

  protected abstract List<MetricsQuery> createQueries(String clusterId);

  public abstract Set<String> getSupportedCategories();

}
