package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.analytics.dataservices.etl.tasks.DataProcessingETLTask;
import com.wellerix.nav.analytics.dataservices.etl.tasks.DiagnosticTask;
import com.wellerix.nav.analytics.dataservices.etl.tasks.ETLTask;
import com.wellerix.nav.analytics.dataservices.etl.tasks.MaintainanceTask;
import com.wellerix.nav.scheduler.NavScheduler;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Scheduler class to start/stop ETL tasks. Initialize ETL tasks by invoking the
 * factories and manage schedule/pause/resume/stop tasks.
 *
 */
@Component
public class ETLTaskScheduler implements NavScheduler {
  private static final Logger LOG = LoggerFactory
      .getLogger(ETLTaskScheduler.class);

  /**
   * Core size of the pool: at most five wrapped tasks run at the same time, and further due runs
   * wait for a free thread. A periodic task never overlaps with itself, even when a run outlasts
   * its period.
   */
  private static final int MAX_THREAD_POOL_SIZE = 5;
  // Scheduled thread pool executor to manage all ETL tasks.
  private ScheduledThreadPoolExecutor etlTaskExecutor;
  // If pause is requested for all data processing ETL tasks this will be set
  // to true and the task wrappers will check this flag to make the decision
  // of skipping the execution or running the task.
  private volatile boolean pauseRequestedForDataProcessingTasks;
  // Various ETL task factories.
  private final List<ETLTaskFactory> etlTaskFactories;
  private final NavOptions navOptions;

  public ETLTaskScheduler(List<ETLTaskFactory> etlTaskFactories,
      NavOptions navOptions) {
    etlTaskExecutor = new ScheduledThreadPoolExecutor(MAX_THREAD_POOL_SIZE);
    this.etlTaskFactories = etlTaskFactories;
    this.navOptions = navOptions;
  }

  /**
   * Schedules a data processing ETL task.
   *
   * @param etlTask ETL task to be scheduled.
   * @param delay ETL task initial delay.
   * @param period ETL task execution period.
   * @param timeUnit {@code TimeUnit} for both delay and period.
   */
  public void scheduleDataProcessingTask(DataProcessingETLTask etlTask, long delay,
      long period, TimeUnit timeUnit) {
    // A periodic task that throws is never run again, so every scheduled task goes through a
    // wrapper that catches Throwable.
    etlTaskExecutor.scheduleAtFixedRate(new DataTaskWrapper(etlTask), delay,
        period, timeUnit);
    LOG.info("Scheduled the Data Processing ETL task '{}' to run every {} {}" +
        "(s) starting after {} {}(s).", etlTask.getName(), period,
        timeUnit.name(), delay, timeUnit.name());
  }

  /**
   * Schedules a EDH ETL task.
   *
   * @param etlTask ETL task to be scheduled.
   * @param delay ETL task initial delay.
   * @param period ETL task execution period.
   * @param timeUnit {@code TimeUnit} for both delay and period.
   */
  public void scheduleEDHTask(ETLTask etlTask, long delay, long period,
      TimeUnit timeUnit) {
    // Wrapped so that EDH tasks are also skipped while maintenance has failed.
    etlTaskExecutor.scheduleAtFixedRate(new EDHTaskWrapper(etlTask), delay,
        period, timeUnit);
    LOG.info("Scheduled the EDH ETL task '{}' to run every {} {}(s) starting " +
            "after {} {}(s).", etlTask.getName(), period, timeUnit.name(),
        delay, timeUnit.name());
  }

  /**
   * Schedules the maintainance tasks.
   *
   * @param maintainanceTasks Instances of maintainance tasks.
   * @param maintainanceTaskInitialDelay Initial delay for the first execution
   * of the maintainance tasks.
   * @param maintainanceTaskExecPeriodInMinutes Period at which the maintainance
   * task will be executed.
   */
  public void scheduleMaintainanceTasks(List<MaintainanceTask> maintainanceTasks,
      long maintainanceTaskInitialDelay, long maintainanceTaskExecPeriodInMinutes) {
    // The first pass runs on the calling thread before scheduling, so a failure sets the pause
    // flag at once. No exception escapes, since the wrapper catches every Throwable.
    MaintainanceTaskWrapper maintainanceTaskWrapper =
        new MaintainanceTaskWrapper(maintainanceTasks);
    // It is okay to run the maintainance tasks immediately.
    maintainanceTaskWrapper.run();
    // A maintainance tasks should run in a safe manner. Any error encountered
    // in the execution of the task pauses the execution of the ETL data
    // processing tasks until the maintainance tasks succeed again.
    etlTaskExecutor
        .scheduleAtFixedRate(maintainanceTaskWrapper, maintainanceTaskInitialDelay,
            maintainanceTaskExecPeriodInMinutes, TimeUnit.MINUTES);
    LOG.info("Scheduled the maintainance tasks to run every {} minute(s).",
        maintainanceTaskExecPeriodInMinutes);
  }

  /**
   * Schedules a list of diagnostic tasks. Any error encountered running these
   * tasks is recovered by the wrapper.
   *
   * @param diagnosticTasks diagnostic tasks to be scheduled.
   * @param initialDelayInHours initial delay for the first execution in hours.
   * @param periodInHours intervals in hours between each execution of the
   * diagnostic tasks.
   */
  public void scheduleDiagnosticTasks(List<DiagnosticTask> diagnosticTasks,
      long initialDelayInHours, long periodInHours) {
    DiagnosticTaskWrapper diagnosticTaskWrapper =
        new DiagnosticTaskWrapper(diagnosticTasks);
    etlTaskExecutor
        .scheduleAtFixedRate(diagnosticTaskWrapper, initialDelayInHours, periodInHours,
            TimeUnit.HOURS);
    LOG.info("Scheduled the diagnostic tasks to run every {} hour(s).",
        periodInHours);
  }

  /**
   * Initializes all ETL tasks and sets a schedule. This is the entry point for
   * scheduling ETL tasks.
   * <p>The task factories are invoked in the order of their initialization
   * level.
   */
  void scheduleETLTasks() {
    if (navOptions.isDashboardEnabled()) {
      try {
        // Sorting a copy leaves the injected list in its order. Arrays.sort on objects is stable,
        // so factories with equal levels keep their list order.
        ETLTaskFactory[] sortedTaskFactories =
            etlTaskFactories
                .toArray(new ETLTaskFactory[etlTaskFactories.size()]);
        Arrays.sort(sortedTaskFactories, new Comparator<ETLTaskFactory>() {
          @Override
          public int compare(ETLTaskFactory task1, ETLTaskFactory task2) {
            // A null initialization level throws NullPointerException here, which the catch below
            // logs and rethrows.
            return task1.getInitializationLevel()
                .compareTo(task2.getInitializationLevel());
          }
        });
        // Each factory registers its tasks by calling back the schedule methods of this class.
        for (ETLTaskFactory etlTaskFactory : sortedTaskFactories) {
          etlTaskFactory.scheduleTasks(this);
        }
      } catch (Throwable t) {
        LOG.error("Error encountered in initializng the ETL Service.", t);
        // Rethrows unchecked, wrapping checked exceptions in RuntimeException, so the success
        // message below is reached only when every factory finished. Tasks scheduled by earlier
        // factories stay scheduled.
        Throwables.propagate(t);
      }
      LOG.info("ETL Service initialization completed successfully.");
    } else {
      LOG.info("Dashboard feature is disabled. Disabling the ETL Service as " +
          "dashboard. No ETL tasks will be scheduled.");
    }
  }

  /**
   * Pause all ETL data processing tasks.
   */
  private void pauseAllETLDataProcessingTasks() {
    LOG.warn("Pausing ETL data processing tasks.");
    // Volatile because the maintenance wrapper writes the flag and the data and EDH wrappers read
    // it on other pool threads.
    pauseRequestedForDataProcessingTasks = true;
  }

  /**
   * Resume all ETL data processing tasks.
   */
  private void resumeAllETLDataProcessingTasks() {
    // Logs only on an actual change from paused to running; the maintenance wrapper calls this
    // after every clean pass.
    if (pauseRequestedForDataProcessingTasks) {
      LOG.info("Resuming ETL data processing tasks.");
    }
    pauseRequestedForDataProcessingTasks = false;
  }

  /**
   * Wrapper class for all ETL data processing tasks. If a maintainance task
   * encounters an error during its execution, then all ETL data processing
   * tasks will be skipped until the maintainance tasks run again successfully.
   */
  class DataTaskWrapper implements Runnable {
    private DataProcessingETLTask etlTask;

    public DataTaskWrapper(DataProcessingETLTask etlTask) {
      this.etlTask = etlTask;
    }

    @Override
    public void run() {
      // A skipped run still uses up its period; the next attempt is at the next fixed-rate tick,
      // not when maintenance recovers.
      try {
        // if the execution of ETL data processing tasks is paused until
        // maintainance tasks succeed, skip the current run.
        if (pauseRequestedForDataProcessingTasks) {
          LOG.warn("Skipping the execution of the ETL task '{}' until all " +
              "Maintainance tasks succeeded.", etlTask.getName());
          return;
        }
        LOG.debug("Running the ETL task '{}'.", etlTask.getName());
        etlTask.run();
      } catch (Throwable t) {
        // There is no point in propagating the error. So swallowing it and
        // logging the error.
        LOG.error("Error encountered in running the ETL task '{}'.",
            etlTask.getName(), t);
      }
    }
  }

  /**
   * Wrapper class for maintainance tasks. If any maintainance task encounters
   * an error during its execution, then all ETL data processing tasks will be
   * discontinued until the maintainance tasks run again successfully.
   */
  class MaintainanceTaskWrapper implements Runnable {
    private List<MaintainanceTask> maintainanceTasks;

    public MaintainanceTaskWrapper(List<MaintainanceTask> maintainanceTasks) {
      this.maintainanceTasks = maintainanceTasks;
    }

    @Override
    public void run() {
      // Every task runs even after one fails. Any failure sets the pause, and only a pass with no
      // failure clears it. An empty list counts as success and resumes.
      boolean allTasksSucceeded = true;
      for (MaintainanceTask maintainanceTask : maintainanceTasks) {
        try {
          LOG.debug("Running the maintainance task '{}'.",
              maintainanceTask.getName());
          maintainanceTask.run();
          LOG.debug("Ran the maintainance task '{}'.",
              maintainanceTask.getName());
        } catch (Throwable t) {
          LOG.error("Error encountered in running the maintainance task '{}' " +
                  "will pause until all ETL data processing tasks until all " +
                  "maintainance tasks ran succesfully.",
              maintainanceTask.getName(), t);
          allTasksSucceeded = false;
          pauseAllETLDataProcessingTasks();
        }
      }
      // resume all paused ETL tasks if all maintainance tasks were successful.
      if (allTasksSucceeded) {
        resumeAllETLDataProcessingTasks();
      }
    }
  }

  /**
   * Diagnostic task wrapper that handles errors encountered in the execution of
   * diagnostic tasks so that rest of the diagnostic tasks can run.
   */
  static class DiagnosticTaskWrapper implements Runnable {
    private List<DiagnosticTask> diagnosticTasks;

    public DiagnosticTaskWrapper(List<DiagnosticTask> diagnosticTasks) {
      this.diagnosticTasks = diagnosticTasks;
    }

    @Override
    public void run() {
      LOG.debug("Running the the diagnostic tasks '{}'.");
      for (DiagnosticTask diagnosticTask : diagnosticTasks) {
        try {
          LOG.debug("Running the diagnostic task '{}'.",
              diagnosticTask.getName());
          diagnosticTask.run();
          LOG.debug("Ran the diagnostic task '{}'.", diagnosticTask.getName());
        } catch (Throwable t) {
          LOG.error("Error encountered in running the diagnostic task '{}'.",
              diagnosticTask.getName(), t);
        }
      }
    }
  }

  /**
   * Wrapper class for the EDH ETL tasks.
   */
  class EDHTaskWrapper implements Runnable {
    private ETLTask etlTask;

    public EDHTaskWrapper(ETLTask etlTask) {
      this.etlTask = etlTask;
    }

    @Override
    public void run() {
      try {
        // if the execution of ETL data processing tasks is paused until
        // maintainance tasks succeed, skip the current run.
        if (pauseRequestedForDataProcessingTasks) {
          LOG.warn("Skipping the execution of the ETL task '{}' until all " +
              "Maintainance tasks succeeded.", etlTask.getName());
          return;
        }
        LOG.debug("Running the ETL task '{}'.", etlTask.getName());
        etlTask.run();
      } catch (Throwable t) {
        // There is no point in propagating the error. So swallowing it and
        // logging the error.
        LOG.error("Error encountered in running the ETL task '{}'.",
            etlTask.getName(), t);
      }
    }
  }

  @Override
  public void startScheduler() {
    LOG.info("New ETLTaskScheduler is created and tasks will be restarted.");
    // A shut down executor cannot be reused, so each start builds a new pool and schedules all
    // factory tasks on it again.
    etlTaskExecutor = new ScheduledThreadPoolExecutor(MAX_THREAD_POOL_SIZE);
    scheduleETLTasks();
  }

  @Override
  public void stopScheduler() {
    LOG.info("Stopping ETLTaskScheduler.");
    if (etlTaskExecutor != null) {
      // shutdownNow interrupts running tasks and returns the queued ones. For a scheduled executor
      // these are its own future objects, so the logged class is that future type, not the
      // wrapper.
      List<Runnable> tasks = etlTaskExecutor.shutdownNow();
      for (Runnable task : tasks) {
        LOG.info("Remaining task for ETLTaskScheduler: '{}'.", task.getClass().getName());
      }
    }
  }

  @Override
  public boolean isStartSchedulerSucceed() {
    if (etlTaskExecutor == null) {
      return false;
    }
    // True right after shutdownNow, even while interrupted tasks are still finishing.
    return !etlTaskExecutor.isShutdown();
  }

  @Override
  public boolean isStopSchedulerSucceed() {
    if (etlTaskExecutor == null) {
      return true;
    }
    return etlTaskExecutor.isShutdown();
  }
}
