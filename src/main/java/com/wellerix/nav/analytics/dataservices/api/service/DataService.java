/*
 * Answers dashboard requests by sending each requested category to the warehouse (DW) and Solr
 * metric providers registered for it and collecting their metrics into one response; it also lists
 * the clusters named in source records. Providers are injected at construction but are indexed by
 * category only in init. init runs when the event listener receives onSolrUpgradeCompletion and
 * the dashboard option is on. Until then both category maps and allCategoriesSupported are empty,
 * so requests get categories with no metrics, or an empty result when no category names are given.
 */
package com.wellerix.nav.analytics.dataservices.api.service;

import com.wellerix.nav.analytics.dataservices.api.models.AnalyticsDataCategory;
import com.wellerix.nav.analytics.dataservices.api.models.AnalyticsDataRoot;
import com.wellerix.nav.analytics.dataservices.api.models.Cluster;
import com.wellerix.nav.analytics.dataservices.api.models.ClusterInfoRoot;
import com.wellerix.nav.analytics.dataservices.api.providers.solr.SolrAnalyticsDataProvider;
import com.wellerix.nav.analytics.dataservices.api.providers.sql.DWAnalyticsDataProvider;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.events.AbstractNavInfraEventListener;
import com.wellerix.nav.events.NavInfraEventListener;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The key class which is accessed by the resource / api for dashboard capabilities.
 *
 */
@Component
public class DataService extends AbstractNavInfraEventListener {
  
  private static final Logger LOG = LoggerFactory.getLogger(DataService.class);

  /**
   * Maps a category name to its providers. A provider is listed under each category it supports,
   * and one category may have several providers, which are queried in registration order.
   */
  private final ListMultimap<String, DWAnalyticsDataProvider> analyticsDataCategories2DWAnalyticsDataProviderMap = ArrayListMultimap.create();
  private final ListMultimap<String, SolrAnalyticsDataProvider> analyticsDataCategories2SolrAnalyticsDataProviderMap = ArrayListMultimap.create();
  private final SourceInfoService sourceInfoService;
  /**
   * Union of the categories from both kinds of provider. Because it is a hash set, a category
   * offered by several providers appears once, in no fixed order. It is the default when a request
   * names no categories.
   */
  private final Collection<String> allCategoriesSupported;
  private final NavOptions navOptions;
  private final Collection<DWAnalyticsDataProvider> dwAnalyticsDataProviders;
  private final Collection<SolrAnalyticsDataProvider> solrAnalyticsDataProviders;
  private final DataServiceContext dataServiceContext;
  
  @Autowired
  public DataService(DataServiceContext dataServiceContext, Collection<DWAnalyticsDataProvider> dwAnalyticsDataProviders, Collection<SolrAnalyticsDataProvider> solrAnalyticsDataProviders,
                     SourceInfoService sourceInfoService, NavOptions navOptions) {
    super(NavInfraEventListener.Level.FINAL);
    this.sourceInfoService = sourceInfoService;
    allCategoriesSupported = Sets.newHashSet();
    this.navOptions = navOptions;
    this.dwAnalyticsDataProviders = dwAnalyticsDataProviders;
    this.solrAnalyticsDataProviders = solrAnalyticsDataProviders;
    this.dataServiceContext = dataServiceContext; 
    
    if (navOptions.isCachingEnabledForDashboardSolrMetrics()) {
      LOG.info("Caching is enabled for SOLR based metrics for usage in dashboard.");
    } else {
      LOG.info("No Caching is enabled for SOLR based metrics for usage in dashboard.");
    }
  }

  private void registerSolrAnalyticsDataProvider(DataServiceContext dataServiceContext, SolrAnalyticsDataProvider solrAnalyticsDataProvider) {
    Set<String> categoriesSupportedByProvider = solrAnalyticsDataProvider.getSupportedCategories();
    for (String category : categoriesSupportedByProvider) {
      // ListMultimap.get returns a live view that is empty for a new key, so adding to it also
      // inserts the key into the map.
      List<SolrAnalyticsDataProvider> dataProviders = analyticsDataCategories2SolrAnalyticsDataProviderMap.get(category);
      dataProviders.add(solrAnalyticsDataProvider);
    }
    allCategoriesSupported.addAll(categoriesSupportedByProvider);
    // Runs only after the provider is mapped under all of its categories.
    solrAnalyticsDataProvider.setupMetricsRelatedTasks();
  }
  
  private void registerDWAnalyticsDataProvider(DWAnalyticsDataProvider analyticsDataProvider) {
    Set<String> categoriesSupportedByProvider = analyticsDataProvider.getSupportedCategories();
    for (String category : categoriesSupportedByProvider) {
      List<DWAnalyticsDataProvider> dataProviders = analyticsDataCategories2DWAnalyticsDataProviderMap.get(category);
      dataProviders.add(analyticsDataProvider);
    }
    allCategoriesSupported.addAll(categoriesSupportedByProvider);
  }
  
  /**
   * Builds one Cluster per source whose cluster id is non-null. Duplicates across sources collapse
   * only as far as Cluster's equals and hashCode treat them as equal.
   */
  public ClusterInfoRoot getClusters() {
    Iterable<SourceInfo> allSources = sourceInfoService.getAllSources();
    Set<Cluster> clusters = Sets.newHashSet();
    for (SourceInfo sourceInfo : allSources) {
      if (sourceInfo.getClusterId() != null) {
        clusters.add(new Cluster(sourceInfo.getClusterId(), sourceInfo.getClusterDisplayName()));
      }
    }
    return new ClusterInfoRoot(clusters);
  }

   /**
    * For each requested name, this builds a category and fills it with DW metrics first and Solr
    * metrics second. The category is kept even if no provider served it. Null or empty names are
    * skipped. An ExecutionException from a Solr provider ends the whole request.
    */
   public AnalyticsDataRoot getDashboardData(MetricsRequest metricsRequest) throws ExecutionException {
    Collection<String> categoryNames = getCategoriesRequested(metricsRequest);
    List<AnalyticsDataCategory> analyticsDataCategories = Lists.newArrayList();
    for (String categoryName : categoryNames) {
      if (categoryName != null && !categoryName.isEmpty()) {
        AnalyticsDataCategory analyticsDataCategory = new AnalyticsDataCategory(categoryName); 
        addDWMetricsData(analyticsDataCategory, metricsRequest);
        addSolrMetricsData(analyticsDataCategory, metricsRequest);
        analyticsDataCategories.add(analyticsDataCategory);
      }
    }
    
    return new AnalyticsDataRoot(analyticsDataCategories);
  }

  private Collection<String> getCategoriesRequested(MetricsRequest metricsRequest) {
    Collection<String> categoryNamesFromRequest = metricsRequest.getCategoryNames();
     
    // A null or empty list in the request means every registered category.
    return (categoryNamesFromRequest != null && !categoryNamesFromRequest.isEmpty()) ? categoryNamesFromRequest : allCategoriesSupported;
  }

  private void addSolrMetricsData(AnalyticsDataCategory analyticsDataCategory, MetricsRequest metricsRequest) throws ExecutionException {
    List<SolrAnalyticsDataProvider> dataProviders = analyticsDataCategories2SolrAnalyticsDataProviderMap.get(analyticsDataCategory.getCategoryName());

    if (dataProviders == null || dataProviders.isEmpty()) {
      LOG.debug("There are no solr data providers for category {}.", analyticsDataCategory.getCategoryName());
      return;
    }

    // Each provider's result is appended to the same category, in provider order.
    for (SolrAnalyticsDataProvider analyticsDataProvider : dataProviders) {
      LOG.debug("Adding the metrics for the category {} from {}.", analyticsDataCategory.getCategoryName(), analyticsDataProvider.getClass().getName());
      analyticsDataCategory.addMetrics(analyticsDataProvider.getMetricsDataForCategory(analyticsDataCategory.getCategoryName(), metricsRequest));
    }
  }

  private void addDWMetricsData(AnalyticsDataCategory dataForAnalyticsCategory, MetricsRequest metricsRequest) {
    List<DWAnalyticsDataProvider> dataProviders = analyticsDataCategories2DWAnalyticsDataProviderMap.get(dataForAnalyticsCategory.getCategoryName());

    if (dataProviders == null || dataProviders.isEmpty()) {
      LOG.debug("There are no on demand data providers for category {}.", dataForAnalyticsCategory.getCategoryName());
      return;
    }

    for (DWAnalyticsDataProvider analyticsDataProvider : dataProviders) {
      LOG.debug("Adding the metrics for the category {} from {}.", dataForAnalyticsCategory.getCategoryName(), analyticsDataProvider.getClass().getName());
      dataForAnalyticsCategory.addMetrics(analyticsDataProvider.getMetricsDataForCategory(dataForAnalyticsCategory.getCategoryName(), metricsRequest));
    }
  }
  
  @Override
  public void onSolrStart() { 
  }

  /**
   * Provider registration happens here, not in the constructor or in onSolrStart.
   */
  @Override
  public void onSolrUpgradeCompletion() {
    init();
  }
  
  private void init() {
    // When the dashboard option is off, nothing is registered, so later requests return categories
    // with no metrics.
    if (navOptions.isDashboardEnabled()) {
      LOG.info("Initializing Data Service.");
      // Any Throwable, including an Error, is logged and rethrown through Throwables.propagate,
      // which wraps checked exceptions in a RuntimeException. Registrations made before the
      // failure stay in the maps, and the success message is not logged.
      try { 
        for (DWAnalyticsDataProvider dwAnalyticsDataProvider : dwAnalyticsDataProviders) {
          registerDWAnalyticsDataProvider(dwAnalyticsDataProvider);
        }  
        for (SolrAnalyticsDataProvider solrAnalyticsDataProvider : solrAnalyticsDataProviders) {
          registerSolrAnalyticsDataProvider(dataServiceContext, solrAnalyticsDataProvider);
        }
      } catch (Throwable t) {
        LOG.error("Error encountered in initializng the Data Service.", t);
        Throwables.propagate(t);
      }
      LOG.info("Initialized the Data Service succesfully.");
    } else {
      LOG.info("Dashboard feature is disabled. Disabling the Data Service.");
    }
  }
}
