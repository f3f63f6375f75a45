/*
 * Counts every document in the element store and the relation store on a recurring task and
 * publishes the pair as a SolrStats snapshot through StatsService. The timing comes from
 * AbstractScheduledTask, which receives a 20-second default poll period. Polling is started either
 * by the Solr upgrade completion event or by startScheduler. stopScheduler shuts down the poller
 * executor, and the two status methods report on that same executor.
 */
package com.wellerix.nav.stats.generators.solr;

import com.wellerix.nav.events.NavInfraEventListener;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.scheduler.AbstractScheduledTask;
import com.wellerix.nav.scheduler.NavScheduler;
import com.wellerix.nav.scheduler.SchedulerThreadPools;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.stats.service.Stats;
import com.wellerix.nav.stats.service.StatsGenerator;
import com.wellerix.nav.stats.service.StatsService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Statistics generator. It will wake up regularly and calculate number of documents
 * in two solr collections (element and relation) metadata store.
 */
@Component
public class SolrStatsGenerator extends AbstractScheduledTask
    implements StatsGenerator, NavInfraEventListener, NavScheduler {

  /**
   * This determines the rate at which stats are generated and published.
   */
  private static final int DEFAULT_POLL_PERIOD_IN_SECONDS = 20;
  private static final String SOLR_STATS_GENERATOR_TASK_NAME = "solrStats";
  private static final Logger LOG = LoggerFactory.getLogger(SolrStatsGenerator.class);
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final StatsService statsService;
  private SchedulerThreadPools schedulerThreadPools;

  @Autowired
  public SolrStatsGenerator(ElementManagerFactory emf, RelationManagerFactory rmf,
      SchedulerThreadPools threadPools, NavOptions options,
      StatsService statsService) {
    // The base task is built on the shared stats_thread_pool, together with the task name, the
    // default period and the options.
    super(threadPools.getPool("stats_thread_pool"), SOLR_STATS_GENERATOR_TASK_NAME,
        DEFAULT_POLL_PERIOD_IN_SECONDS, options);
    this.emf = emf;
    this.rmf = rmf;
    this.statsService = statsService;
    this.schedulerThreadPools = threadPools;
  }

  @Override
  public Stats generateStats() {
    // *:* is the Solr match-all query, so each count is the total number of documents in that
    // store. Both managers are created anew on every call.
    long elementStoreDocumentCount =
        emf.createElementManager().queryForCount("*:*");
    long relationStoreDocumentCount =
        rmf.createRelationManager().queryForCount("*:*");
    return new SolrStats(elementStoreDocumentCount, relationStoreDocumentCount);
  }

  @Override
  public Runnable getTask() {
    // Each run takes a fresh snapshot and passes it to StatsService, which hands it to every
    // publisher.
    return new Runnable() {
      @Override
      public void run() {
        Stats stats = generateStats();
        statsService.publish(stats);
      }
    };
  }

  @Override
  public void onSolrStart() {
    // Do nothing
  }

  @Override
  public void onSolrUpgradeCompletion() {
    // This event starts polling. onSolrStart does not.
    schedule();
  }

  @Override
  public NavInfraEventListener.Level getDispatchLevel() {
    return NavInfraEventListener.Level.FINAL;
  }

  @Override
  public void startScheduler() {
    // Puts a newly created stats_thread_pool in place of the inherited executor before scheduling.
    // A shut-down executor cannot be reused, so this lets the task restart after stopScheduler.
    this.pollerExecutor = this.schedulerThreadPools
        .createThreadPool("stats_thread_pool");
    schedule();
  }

  @Override
  public void stopScheduler() {
    if (this.pollerExecutor != null) {
      // shutdownNow interrupts running work and returns the queued tasks that never ran. Those
      // tasks are only logged and are not run again.
      List<Runnable> remainingTasks = this.pollerExecutor.shutdownNow();
      for (Runnable task : remainingTasks) {
        LOG.info("Remainning Task {} for AbstractScheduledTask class", task.getClass().getName());
      }
    }

  }

  @Override
  public boolean isStartSchedulerSucceed() {
    // Returns true only when an executor exists and has not been shut down.
    return this.pollerExecutor != null && !this.pollerExecutor.isShutdown();
  }

  @Override
  public boolean isStopSchedulerSucceed() {
    // A scheduler that never created an executor counts as stopped.
    if (this.pollerExecutor == null) {
      return true;
    } else {
      return this.pollerExecutor.isShutdown();
    }
  }

}
