package com.wellerix.nav.extract;

import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages the execution of metadata extractors.
 *
 * This class exposes a {@link #start()} method that initializes an internal thread pool of
 * workers. Worker threads execute tasks passed in by the various extractors. Extractors are
 * polled for tasks at the configured polling period; the tasks that are still running are
 * passed to each factory when it is asked for new tasks.
 */
@Component("extractorService")
public class ExtractorService {

  private static final Logger LOG = LoggerFactory.getLogger(ExtractorService.class);

  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final NavOptions options;
  private final List<ExtractorFactory> factories;

  private ExecutorService extractorExecutor;
  private ScheduledExecutorService pollerExecutor;

  private Map<Runnable, Future<?>> currentlyRunningTasks;
  private SolrServer elementStore;
  private volatile boolean isFirstPoll;
  private Future<?> pollTask;
  private long lastPollPeriod;

  /**
   * Create a new extractor service.
   */
  @Autowired
  public ExtractorService(NavOptions options,
      List<ExtractorFactory> factories,
      ElementManagerFactory emf,
      RelationManagerFactory rmf,
      SolrServer elementStore) {
    this.emf = emf;
    this.rmf = rmf;
    this.options = options;
    this.factories = factories;
    this.currentlyRunningTasks = Maps.newHashMap();
    this.elementStore = elementStore;
  }

  /**
   * Start the service. Will start polling for new tasks, according to the configured polling
   * period.
   */
  @PostConstruct
  public void start() {
    // Each run polls once, then re-reads the configured period. If the period changed, the poller
    // cancels its own schedule and reschedules itself at the new rate, starting immediately. This
    // lets a new period take effect without a restart.
    Runnable poller = new Runnable() {
      @Override
      public void run() {
        // Throwable is caught because an exception escaping a fixed-rate task would suppress all
        // later runs.
        try {
          ExtractorService.this.poll();

          long newPollPeriod = ExtractorService.this.options.getExtractorPollPeriodSecs();
          if (newPollPeriod != ExtractorService.this.lastPollPeriod) {
            // Passing false means the running instance, which is this one, is not interrupted.
            ExtractorService.this.pollTask.cancel(false);
            ExtractorService.this.lastPollPeriod =
                ExtractorService.this.options.getExtractorPollPeriodSecs();
            ExtractorService.this.pollTask = ExtractorService.this.pollerExecutor
                .scheduleAtFixedRate(this, 0, ExtractorService.this.lastPollPeriod,
                    TimeUnit.SECONDS);
          }
        } catch (Throwable t) {
          LOG.warn("Error in scheduled task.", t);
        }
      }
    };

    // Daemon threads keep neither pool from holding the JVM open at exit.
    this.extractorExecutor = Executors.newFixedThreadPool(this.options
            .getExtractorThreadPoolSize(),
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("ExtractorServiceExecutor-%d")
            .build());

    // A single poller thread means poll runs never overlap. That is what allows
    // currentlyRunningTasks to be a plain HashMap.
    this.pollerExecutor = Executors.newScheduledThreadPool(1,
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("ExtractorServicePoller-%d")
            .build());

    this.lastPollPeriod = this.options.getExtractorPollPeriodSecs();
    this.pollTask = this.pollerExecutor
        .scheduleAtFixedRate(poller, 0, this.lastPollPeriod,
            TimeUnit.SECONDS);
  }

  /**
   * Stop the extractor service, halting tasks that are currently running.
   */
  @PreDestroy
  public void stop() {
    if (extractorExecutor != null) {
      this.extractorExecutor.shutdownNow();
    }

    if (this.pollerExecutor != null) {
      this.pollerExecutor.shutdownNow();
    }
  }

  @VisibleForTesting
  void poll() {
    // The first poll blocks until Solr answers a ping. If the retries run out, the exception
    // reaches the poller's catch and the flag stays false, so the next poll waits again.
    if (!isFirstPoll) {

      waitForSolrToStart(0);
      isFirstPoll = true;
    }
    // Finished tasks are dropped first, so factories see only the tasks that are still running.
    removeCompletedTasks();

    List<Runnable> tasks = Lists.newArrayList();
    for (ExtractorFactory ef : factories) {
      try {
        // A failing factory is logged and skipped, and the other factories still contribute tasks.
        List<Runnable> factoryTasks = ef.getTasks(emf, rmf, currentlyRunningTasks.keySet());
        if ((factoryTasks != null) && !factoryTasks.isEmpty()) {
          tasks.addAll(factoryTasks);
        }
      } catch (Exception e) {
        LOG.warn("Exception while processing extractor factory {}.", ef.getClass().getName());
        LOG.warn("Stack trace:", e);
      }
    }

    if (tasks.isEmpty()) {
      LOG.info("No extraction tasks to execute in this iteration.");
      return;
    }

    for (Runnable task : tasks) {
      // The task itself is the key, so a factory can recognise its own running tasks in the key
      // set it receives.
      currentlyRunningTasks.put(task, submit(task));
    }
    LOG.debug("Submitted {} extraction tasks.", tasks.size());
  }

  /**
   * Each SolrServerException counts as one attempt and is followed by a 10-second sleep. For
   * example, a limit of 6 allows up to six pings over roughly a minute. A limit of 0 or less
   * throws without pinging. An interrupt during the sleep restores the interrupt flag and is
   * rethrown unchecked at once. An IOException is rethrown
   * unchecked at once.
   */
  private void waitForSolrToStart(int trialAttemptNumber) {
    while (trialAttemptNumber < options.getSolrPingRetryLimit()) {
      try {
        elementStore.ping();
        return;
      } catch (SolrServerException ex) {
        trialAttemptNumber++;
        try {
          TimeUnit.SECONDS.sleep(10);
          LOG.debug("Sleeping for {} time, max allowed times = {}",
              trialAttemptNumber, options.getSolrPingRetryLimit());
        } catch (InterruptedException ex1) {
          Thread.currentThread().interrupt();
          throw Throwables.propagate(ex1);
        }
      } catch (IOException ex) {
        throw Throwables.propagate(ex);
      }
    }
    throw new RuntimeException("Problem with starting SOLR server");
  }

  private void removeCompletedTasks() {
    Iterator<Map.Entry<Runnable, Future<?>>> itr = currentlyRunningTasks.entrySet()
        .iterator();
    while (itr.hasNext()) {
      Future<?> f = itr.next().getValue();
      if (f.isDone()) {
        itr.remove();
      }
    }
  }

  @VisibleForTesting
  Future<?> submit(Runnable extractionTask) {
    // The wrapper logs any Exception from the task, so the returned Future completes normally in
    // that case.
    return extractorExecutor.submit(new ErrorLoggingRunnable(extractionTask));
  }

  private static class ErrorLoggingRunnable implements Runnable {

    private final Runnable task;

    ErrorLoggingRunnable(Runnable task) {
      this.task = task;
    }

    @Override
    public void run() {
      try {
        this.task.run();
      } catch (Exception e) {
        LOG.warn("Error running extraction task.", e);
      }
    }
  }
}
