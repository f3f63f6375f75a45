package com.wellerix.nav.scheduler;

import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task run periodically on a scheduled executor. The period, in seconds, is read from the
 * options under the task name ("nav.task.<name>.poll_period") and re-read after every run, so a
 * changed setting reschedules the task.
 */
public abstract class AbstractScheduledTask {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractScheduledTask.class);

  protected ScheduledExecutorService pollerExecutor;
  private final String name;
  private final int defaultPollPeriod;
  private final NavOptions options;
  private int lastPollPeriod;
  private Runnable scheduledTask;
  private ScheduledFuture<?> future;

  protected AbstractScheduledTask(ScheduledExecutorService pollerExecutor, String name,
      int defaultPollPeriod, NavOptions options) {
    this.pollerExecutor = Preconditions.checkNotNull(pollerExecutor);
    this.name = name;
    this.defaultPollPeriod = defaultPollPeriod;
    this.options = options;
    this.lastPollPeriod = defaultPollPeriod;
  }

  protected abstract Runnable getTask();

  public int getTaskPollPeriod() {
    return options.getTaskPollPeriodSecs(name, defaultPollPeriod);
  }

  /**
   * Starts the task right away and repeats it every poll period.
   */
  public synchronized void schedule() {
    scheduledTask = new ErrorLoggingRunnable(new RefreshPollPeriod(this, getTask()));
    lastPollPeriod = getTaskPollPeriod();
    future = pollerExecutor.scheduleAtFixedRate(scheduledTask, 0, lastPollPeriod,
        TimeUnit.SECONDS);
  }

  /**
   * Reschedules the task with the new period; the next run comes one new period from now.
   */
  @VisibleForTesting
  synchronized void updatePollPeriod(int newPollPeriod) {
    LOG.info("Poll period of task {} changed from {} to {} seconds.", name, lastPollPeriod,
        newPollPeriod);
    lastPollPeriod = newPollPeriod;
    if (future != null) {
      future.cancel(false);
      future = pollerExecutor.scheduleAtFixedRate(scheduledTask, newPollPeriod, newPollPeriod,
          TimeUnit.SECONDS);
    }
  }

  /**
   * Keeps an exception from ending the periodic schedule.
   */
  @VisibleForTesting
  static class ErrorLoggingRunnable implements Runnable {
    private final Runnable task;

    ErrorLoggingRunnable(Runnable task) {
      this.task = task;
    }

    @Override
    public void run() {
      try {
        task.run();
      } catch (Exception e) {
        LOG.warn("Error running scheduled task.", e);
      }
    }
  }

  /**
   * Runs the task, then reschedules it if its configured period has changed.
   */
  @VisibleForTesting
  static class RefreshPollPeriod implements Runnable {
    private final AbstractScheduledTask scheduledTask;
    private final Runnable task;

    RefreshPollPeriod(AbstractScheduledTask scheduledTask, Runnable task) {
      this.scheduledTask = scheduledTask;
      this.task = task;
    }

    @Override
    public void run() {
      try {
        task.run();
      } finally {
        int pollPeriod = scheduledTask.getTaskPollPeriod();
        if (pollPeriod != scheduledTask.lastPollPeriod) {
          scheduledTask.updatePollPeriod(pollPeriod);
        }
      }
    }
  }
}
