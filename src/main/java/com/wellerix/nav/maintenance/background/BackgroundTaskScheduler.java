package com.wellerix.nav.maintenance.background;

import com.wellerix.nav.events.AbstractNavInfraEventListener;
import com.wellerix.nav.events.NavInfraEventListener;
import com.wellerix.nav.scheduler.NavScheduler;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The scheduler that runs the background tasks.
 * The same scheduler will take care of starting and stopping all the background tasks.
 */
@Component
public class BackgroundTaskScheduler extends AbstractNavInfraEventListener implements NavScheduler {
  private static final Logger LOG = LoggerFactory.getLogger(BackgroundTaskScheduler.class);

  // The set of all the task keys that are currently running.
  private final Set<String> runningTasks = Sets.newHashSet();
  private ScheduledExecutorService executor;
  private final Collection<BackgroundTaskFactory> factories;
  private final  NavOptions options;


  @Autowired
  public BackgroundTaskScheduler(Collection<BackgroundTaskFactory> factories,
                                 NavOptions options) {
    super(NavInfraEventListener.Level.FINAL);
    this.factories = factories;
    this.options = options;
  }

  /**
   * Override this method to test regular scheduling of background tasks.
   */
  @VisibleForTesting
  public ScheduledExecutorService createExecutor() {
    // With a single thread, tasks never run concurrently, and a long task delays later ones.
    // Daemon threads do not keep the JVM alive.
    return Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("[BackgroundTaskExecutor-%d]").build());
  }

  /**
   * Does nothing. Scheduling waits until the upgrade has completed.
   */
  public void onSolrStart() {}

  /**
   * Starts the scheduler only once. stopScheduler does not reset the executor, so this never
   * restarts a stopped scheduler.
   */
  public void onSolrUpgradeCompletion() {
    if (executor != null) {
      return;
    }
    startScheduler();
  }

  @Override
  public void startScheduler() {
    LOG.info("Create a new BackgroundTaskScheduler and restart tasks.");
    executor = createExecutor();
    // The first pass starts with no delay. At a fixed rate, a pass that runs longer than the
    // interval delays the next one, and passes never overlap.
    executor.scheduleAtFixedRate(new Runnable() {
      /**
       * Runs the tasks created by every factory one after another,
       * skipping tasks that are already running or have already succeeded.
       */
      @Override
      public void run() {
        for (BackgroundTaskFactory taskFactory : factories) {
          for (final BackgroundTask task : taskFactory.newTasks()) {
            boolean alreadyRunning = runningTasks.contains(task.getTaskKey());
            if (alreadyRunning) {
              LOG.info("Task {} is already running. Skipping current run.", task.getTaskKey());
            }
            // Only the stored SUCCEEDED status stops a task from running. FAILED, ABORTED, SKIPPED
            // and waiting tasks are tried again on every tick.
            boolean success = task.loadState().getStatus() == BackgroundTaskState.Status.SUCCEEDED;

            if (success) {
              LOG.debug("Task {} already succeeded.", task.getTaskKey());
            }

            if (!alreadyRunning && !success) {
              runTask(task);              
            }
          }
        }
      }
    }, 0, options.getBackgroundInterval(), options.getBackgroundIntervalUnits());
  }

  private void runTask(BackgroundTask task) {
    // Exceptions are caught here because one that escaped would stop all later runs of the
    // fixed-rate schedule.
    try {
      final String key = task.getTaskKey();
      runningTasks.add(key);
      new MaintenanceAwareRunnable(task, new Callable<Void>() {
        @Override
        public Void call() {
          // This hook runs even when the task throws, so the key is removed for the next tick.
          runningTasks.remove(key);
          LOG.debug("Done running task {}.", key);
          return null;
        }
      }).run();
      runningTasks.remove(key);
    } catch (Exception e) {
      LOG.info("Unexpected error executing background task", e);
    }
  }

  @Override
  public void stopScheduler() {
    LOG.info("Stopping BackgroundTaskScheduler.");
    if (executor != null) {
      // shutdownNow interrupts the running task, which BackgroundTask records as ABORTED if
      // executeTask throws InterruptedException. The pending periodic run is only logged.
      List<Runnable> remainingTasks = executor.shutdownNow();
      for (Runnable task : remainingTasks) {
        LOG.info("Remaining Tasks for bg task: '{}' ", task.getClass().getName());
      }
    }
  }

  /**
   * Whether the background task is started successfully.
   *
   * @return true if it is started.
   */
  public boolean isStartSchedulerSucceed() {
    // A scheduler that was never started counts as not started.
    if (executor == null) {
      return false;
    }
    return !executor.isShutdown();
  }

  /**
   * Whether the background task is shutdown successfully.
   *
   * @return true if it is shutdown.
   */
  public boolean isStopSchedulerSucceed() {
    // A scheduler that was never started counts as stopped.
    if (executor == null) {
      return true;
    }
    return executor.isShutdown();
  }

  /*
   * A wrapper runnable that runs the task only if the running job counter could be incremented,
   * and decrements the counter afterwards.
   */
  private static class MaintenanceAwareRunnable implements Runnable {
    private final BackgroundTask task;
    private final Callable<?> postExecHook;

    public MaintenanceAwareRunnable(BackgroundTask task, Callable<?> postExecHook) {
      this.task = task;
      this.postExecHook = postExecHook;
    }

    @Override
    public void run() {
      // When the tracker refuses the increment, the task is not run and its stored status stays
      // unchanged. The decrement happens only after a successful increment, which keeps the count
      // balanced.
      if (ScheduledJobsTracker.incrementRunningJobCount()) {
        try {
          LOG.debug("Running background task: {}.", task.getTaskKey());
          runTask();
        } finally {
          ScheduledJobsTracker.decrementRunningJobCount();
        }
      }
    }

    private void runTask() {
      try {
        task.run();
      } finally {
        // Do hook, even in case of exceptions.
        try {
          postExecHook.call();
        } catch (Exception e) {
          // A failure in the hook is rethrown unchecked.
          Throwables.propagate(e);
        }
      }
    }
  }
}
