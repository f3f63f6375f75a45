/*
 * Runs the extraction tasks that the injected ExtractorFactory beans hand out. start() builds a
 * one-thread scheduled poller and a fixed-size daemon pool; the poller calls poll() at a fixed
 * rate of lastPollPeriod seconds. Each poll first reaps finished futures, releasing their
 * ScheduledJobsTracker slots. It then gathers tasks from every factory and submits each one that
 * gets a tracker slot, recording it in currentlyRunningTasks. After each poll, RefreshPollPeriod
 * rereads the configured period and reschedules the poller if it changed. stop() and
 * stopScheduler() shut both executors down with shutdownNow.
 */
package com.wellerix.nav.extract;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.nav.events.AbstractNavInfraEventListener;
import com.wellerix.nav.events.NavInfraEventListener;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.scheduler.NavScheduler;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A {@link NavScheduler} that extracts metadata from external systems
 */
@Component("extractorScheduler")
public class ExtractorScheduler extends AbstractNavInfraEventListener implements NavScheduler {

  private static final Logger LOG = LoggerFactory.getLogger(ExtractorScheduler.class);

  // Throttle logged messages to once every 30 minutes
  private static final ThrottlingLogger THROTTLING_LOGGER
      = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final NavOptions options;
  /**
   * Factories are asked for tasks in list order on every poll, and tasks are submitted in that
   * order, so when tracker slots run short the later factories' tasks are the ones left out.
   */
  private final List<ExtractorFactory> factories;
  private final ExtractorManager extractorManager;

  private ExecutorService extractorExecutor;
  private ScheduledExecutorService pollerExecutor;
  /**
   * Maps each factory-supplied task, not its ErrorLoggingRunnable wrapper, to its future; its key
   * set is passed to every factory on each poll, and entries leave it only in
   * removeCompletedTasks.
   */
  private Map<Runnable, Future<?>> currentlyRunningTasks;
  private Future<?> pollTask;
  private Runnable poller;
  /**
   * Period in seconds that the poller is currently scheduled with; RefreshPollPeriod compares it
   * to the configured value after every poll.
   */
  private long lastPollPeriod;

  @Autowired
  public ExtractorScheduler(NavOptions options, List<ExtractorFactory> factories,
      ElementManagerFactory emf, RelationManagerFactory rmf, DataSource dataSource,
      ExtractorManager extractorManager) {
    super(NavInfraEventListener.Level.FINAL);
    this.emf = emf;
    this.rmf = rmf;
    this.options = options;
    this.factories = factories;
    this.extractorManager = extractorManager;

    currentlyRunningTasks = Maps.newHashMap();
    // Seeded from the same option that RefreshPollPeriod reads, so no reschedule happens until the
    // configured value actually changes.
    lastPollPeriod = options.getExtractorPollPeriodSecs();
  }

  @PostConstruct
  private void loadExtractorStatus() {
    extractorManager.loadExtractorStatusFromDb();
  }

  public void start() {
    // The wrapping order matters: the inner runnable catches everything thrown by poll,
    // RefreshPollPeriod then checks the period, and the outer wrapper catches Exceptions from that
    // check; a periodic task that throws would get no further runs from scheduleAtFixedRate.
    poller = new ErrorLoggingRunnable(
        new RefreshPollPeriod(this, new Runnable() {
          @Override
          public void run() {
            try {
              poll();
            } catch (Throwable t) {
              LOG.warn("Error in scheduled task.", t);
            }
          }
        }));

    // Daemon threads do not keep the JVM alive; the pool size caps how many extraction tasks run
    // at once, and extra submissions wait in the executor queue.
    this.extractorExecutor = Executors.newFixedThreadPool(
        options.getExtractorThreadPoolSize(),
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("[ExtractorServiceExecutor-%d]")
            .build());

    // One thread means polls never overlap, which is what lets poll and removeCompletedTasks use
    // the plain HashMap without locking.
    this.pollerExecutor = Executors.newScheduledThreadPool(
        1,
        new ThreadFactoryBuilder()
            .setDaemon(true)
            .setNameFormat("ExtractorServicePoller-%d")
            .build());

    // Initial delay 0 runs the first poll immediately.
    pollTask = pollerExecutor.scheduleAtFixedRate(
        poller, 0, lastPollPeriod, TimeUnit.SECONDS);
  }

  @PreDestroy
  public void stop() {
    if (extractorExecutor != null) {
      // shutdownNow interrupts running extraction tasks and drops queued ones without cancelling
      // their futures.
      extractorExecutor.shutdownNow();
    }
    if (pollerExecutor != null) {
      pollerExecutor.shutdownNow();
    }
  }

  public boolean isStopExtractorExecutorSucceed() {
    return extractorExecutor.isShutdown();
  }

  public boolean isStartExtractorExecutorSucceed() {
    // Both executors are null until start() has run, which counts as not started.
    if (extractorExecutor == null || pollerExecutor == null) return false;
    return !extractorExecutor.isShutdown() && !pollerExecutor.isShutdown();
  }

  /**
   * returns the currently configured poll period. This
   * method is meant to be used for testing only.
   */
  @VisibleForTesting
  long getPollPeriod() {
    return lastPollPeriod;
  }

  /**
   * Updates the poll period and reschedules the poller with it.
   */
  @VisibleForTesting
  void updatePollPeriod(long newPollPeriod) {
    // The field is updated first, so the next RefreshPollPeriod comparison matches. cancel(false)
    // does not interrupt, so when this is called from inside the poller the current run finishes.
    // The new schedule starts with delay 0: a change from 60 to 30 polls again at once, then every
    // 30 seconds. scheduleAtFixedRate requires the period to be positive.
    this.lastPollPeriod = newPollPeriod;
    pollTask.cancel(false);
    pollTask = pollerExecutor.scheduleAtFixedRate(
        poller, 0, newPollPeriod, TimeUnit.SECONDS);
  }

  /**
   * Gets tasks from specific extractor factories and submits them for execution.
   * Also removes tasks from {@code currentlyRunningTasks} that have completed.
   * Exceptions from the factories are caught and logged such that the method
   * continues when exceptions occur.
   */
  @VisibleForTesting
  void poll() {
    // Reaping first frees tracker slots and drops finished tasks from the key set before the
    // factories see it.
    removeCompletedTasks();
    List<Runnable> tasks = Lists.newArrayList();
    for (ExtractorFactory ef : factories) {
      try {
        List<Runnable> factoryTasks = ef.getTasks(emf, rmf, currentlyRunningTasks.keySet());
        // A factory may return null or an empty list; both add nothing.
        if ((factoryTasks != null) && !factoryTasks.isEmpty()) {
          tasks.addAll(factoryTasks);
        }
      } catch (Exception e) {
        // Failures whose root cause is an IOException go through the 30-minute throttling logger;
        // others are logged on every poll. Either way the remaining factories are still asked.
        if (Throwables.getRootCause(e) instanceof IOException) {
          THROTTLING_LOGGER.warn("Exception while processing extractor factory "
              + ef.getClass().getName(), e);
        } else {
          LOG.warn("Exception while processing extractor factory "
              + ef.getClass().getName(), e);
        }
      }
    }

    if (tasks.isEmpty()) {
      LOG.info("No extraction tasks to execute in this iteration.");
      return;
    }

    int numTasksSubmitted = 0;
    for (Runnable task : tasks) {
      // Reserves a tracker slot; on false the task is not submitted or recorded in this poll.
      if (ScheduledJobsTracker.incrementRunningJobCount()) {
        Future<?> future = submit(task);
        if (future == null) {
          // A rejected submission releases the slot reserved above, keeping the tracker count
          // equal to the entries in currentlyRunningTasks.
          ScheduledJobsTracker.decrementRunningJobCount();
          continue;
        }
        currentlyRunningTasks.put(task, future);
        numTasksSubmitted++;
      } else {
        // Maximum number of jobs running, so don't put this
        // job in the queue at this time
        continue;
      }
    }

    LOG.debug("Submitted {} extraction tasks.", numTasksSubmitted);
  }

  /**
   * This method loops through {@code currentlyRunningTasks} and removes any
   * tasks that are done running.
   */
  private void removeCompletedTasks() {
    Iterator<Map.Entry<Runnable, Future<?>>> itr = currentlyRunningTasks.entrySet().iterator();
    while (itr.hasNext()) {
      Future<?> f = itr.next().getValue();
      if (f.isDone()) {
        try {
          // get() cannot block here because the future is done; it is called only to surface the
          // task's outcome for logging.
          f.get();
        } catch (InterruptedException e) {
          LOG.error("Unexpected interrupt");
        } catch (ExecutionException e) {
          LOG.error("Unable to execute task", e);
        } catch (CancellationException e) {
          LOG.info("Extraction task was cancelled before it ran");
        }
        // The entry is removed and its slot released on every outcome (success, failure or
        // cancellation), matching the single increment made when it was submitted.
        itr.remove();
        ScheduledJobsTracker.decrementRunningJobCount();
      }
    }
  }

  /**
   * Submits an extraction task for async execution.
   *
   * @param extractionTask A task that can be run asynchronously. Can not be null.
   * @return future of running extraction task, null if the task is rejected
   */
  @VisibleForTesting
  Future<?> submit(Runnable extractionTask) {
    // The wrapper logs any Exception from the task itself, so such failures complete the future
    // normally; only an Error reaches removeCompletedTasks as an ExecutionException.
    ErrorLoggingRunnable task = new ErrorLoggingRunnable(extractionTask);
    try {
      return extractorExecutor.submit(task);
    } catch (RejectedExecutionException e) {
      LOG.error("Rejection when submit tasks", e);
      return null;
    }
  }

  @Override
  public void onSolrStart() {
  }

  @VisibleForTesting
  static class ErrorLoggingRunnable implements Runnable {
    private final Runnable task;

    ErrorLoggingRunnable(Runnable task) {
      this.task = task;
    }

    @Override
    public void run() {
      try {
        // Only Exception is caught; an Error still propagates to the caller.
        task.run();
      } catch (Exception e) {
        if (Throwables.getRootCause(e) instanceof IOException) {
          THROTTLING_LOGGER.warn("Error running extraction task.", e);
        } else {
          LOG.warn("Error running extraction task.", e);
        }
      }
    }
  }

  /**
   * A wrapping runnable that will execute a task (typically a poller) and
   * then check to see if the configured interval time has changed
   * and if so updates the poll time of the given service.
   */
  @VisibleForTesting
  static class RefreshPollPeriod implements Runnable {
    private final Runnable task;
    private ExtractorScheduler service;

    RefreshPollPeriod(ExtractorScheduler service, Runnable task) {
      this.service = service;
      this.task = task;
    }

    @Override
    public void run() {
      // The task runs before the period check, so a changed period takes effect only after the
      // current poll completes.
      task.run();
      long newPollPeriod = service.options.getExtractorPollPeriodSecs();
      if (newPollPeriod != service.lastPollPeriod) {
        service.updatePollPeriod(newPollPeriod);
      }
    }
  }

  @Override
  public void onSolrUpgradeCompletion() {
    start();
  }

  @Override
  public void startScheduler() {
    LOG.info("Create a new ExtractorScheduler and restart tasks.");
    start();
  }

  @Override
  public void stopScheduler() {
    LOG.info("Stopping ExtractorScheduler.");
    if (extractorExecutor != null) {
      // Queued tasks that never started are discarded and cancelled; their class names are logged.
      List<Runnable> remainingTasks = extractorExecutor.shutdownNow();
      for (Runnable task : remainingTasks) {
        LOG.info("remainingTasks for extractorScheduler: '{}' ", (task.getClass()).getName());
        // Tasks queued through submit are Future instances, so this branch cancels them.
        if (task instanceof Future) {
          ((Future<?>) task).cancel(false);
        }
      }
    }
    if (pollerExecutor != null) {
      pollerExecutor.shutdownNow();
    }
  }

  @Override
  public boolean isStartSchedulerSucceed() {
    if (extractorExecutor == null || pollerExecutor == null) return false;
    return !extractorExecutor.isShutdown() && !pollerExecutor.isShutdown();
  }

  @Override
  public boolean isStopSchedulerSucceed() {
    // A scheduler that was never started counts as stopped; with only one executor present, that
    // executor's state decides, and with both, both must be shut down.
    if (extractorExecutor == null && pollerExecutor == null) return true;
    if (pollerExecutor == null || extractorExecutor == null) {
      return pollerExecutor == null
          ? extractorExecutor.isShutdown() :
          pollerExecutor.isShutdown();
    }
    return extractorExecutor.isShutdown()
        && pollerExecutor.isShutdown();
  }

}
