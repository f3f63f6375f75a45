/*
 * Bundles the Solr servers, options, trust manager provider and JSON mapper that data service code
 * reads through getters, and runs recurring data service tasks on one shared scheduled pool.
 * scheduleTask wraps each task so a failing run is logged instead of stopping its schedule. When
 * Spring disposes the bean, destroy stops the pool, so no scheduled task runs after that.
 */
package com.wellerix.nav.analytics.dataservices.api.service;

import com.wellerix.nav.analytics.dataservices.common.service.ServiceContext;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Context Object used in the Data Service module
 */
@Component
public class DataServiceContext extends ServiceContext implements DisposableBean {
  
  private static final Logger LOG = LoggerFactory.getLogger(DataServiceContext.class);
  
  /**
   * Core size of the scheduler; if more than five tasks are due at the same moment, the extra runs
   * wait for a free thread.
   */
  private static final int MAX_THREAD_POOL_SIZE = 5;
  /**
   * Initial delay, read as minutes by scheduleTask.
   */
  private static final long START_AFTER_PERIOD = 60;
  
  private final NavOptions navOptions;
  private final TrustManagerProvider trustManagerProvider;
  private final ObjectMapper mapper;
  
  /**
   * All scheduled tasks share these five core threads.
   */
  private ScheduledThreadPoolExecutor metricQueryTaskExecutor = new ScheduledThreadPoolExecutor(MAX_THREAD_POOL_SIZE);
  
  @Autowired
  public DataServiceContext(@Qualifier("elementStore") SolrServer 
               elementStore, @Qualifier("solrAdminServer") SolrServer adminSolrServer,
      NavOptions options, ObjectMapper navigatorObjectMapper, TrustManagerProvider trustManagerProvider) {
    super(elementStore, adminSolrServer);
    navOptions = options;
    this.trustManagerProvider = trustManagerProvider;
    mapper = navigatorObjectMapper;
  }
  
  @Override
  public SolrServer getElementStore() {
    return elementStore;
  }

  @Override
  public SolrServer getAdminSolrServer() {
    return adminSolrServer;
  }

  /**
   * Later calls to getElementStore return the store set here instead of the one given to the
   * constructor.
   */
  public void setElementStore(SolrServer elementStore) {
    this.elementStore = elementStore;
  }

  public NavOptions getOptions() {
    return navOptions;
  }
  
  public TrustManagerProvider getTrustManagerProvider() {
    return trustManagerProvider;
  }

  public ObjectMapper getMapper() {
    return mapper;
  }
  
  public void scheduleTask(DataServiceTask metricsQueryTask) {
    // First run is 60 minutes after scheduling, then once per refresh period in minutes.
    // scheduleAtFixedRate rejects a period that is zero or negative.
    metricQueryTaskExecutor.scheduleAtFixedRate(new DataServiceTaskWrapper(metricsQueryTask), START_AFTER_PERIOD, navOptions.getETLSolrCacheRefreshPeriod(), TimeUnit.MINUTES);
  }
  
  /**
   * Runnable given to the executor in place of the raw task, one per scheduled task.
   */
  static class DataServiceTaskWrapper implements Runnable {

    private DataServiceTask dataServiceTask;

    public DataServiceTaskWrapper(DataServiceTask dataServiceTask) {
      this.dataServiceTask = dataServiceTask;
    }

    @Override
    public void run() {
      LOG.debug("Running the the data service task '{}'.", dataServiceTask.getName());
      // Catching Throwable keeps the schedule alive: under scheduleAtFixedRate an exception
      // escaping run cancels every later run of that task, so the error is logged and the next
      // period still fires.
      try {
        LOG.debug("Running the data service task '{}'.", dataServiceTask.getName());
        dataServiceTask.execute();
        LOG.debug("Ran the data service task '{}'.", dataServiceTask.getName());
      } catch (Throwable t) {
        LOG.error("Error encountered in running the data service task '{}'.", dataServiceTask.getName(), t);
      }
    }
  }
  
  /**
   * Delegates to the options passed at construction.
   */
  public boolean isCachingEnabledForDashboardSolrMetrics() {
    return this.navOptions.isCachingEnabledForDashboardSolrMetrics();
  }

  @Override
  public void destroy() {
    // Interrupts running tasks and drops pending periodic runs, so none fires again after
    // disposal.
    metricQueryTaskExecutor.shutdownNow();
  }
}
