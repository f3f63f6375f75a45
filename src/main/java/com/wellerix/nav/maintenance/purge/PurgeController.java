/*
 * Spring bean that pauses and resumes background work around a purge, and reports running purge
 * jobs through PurgeScheduler. Stopping disables all extractors and then stops each scheduler.
 * Starting works in the reverse order: it starts the schedulers and then re-enables the
 * extractors. Any failure is logged and then rethrown to the caller.
 */
package com.wellerix.nav.maintenance.purge;

import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeScheduler;
import com.wellerix.nav.scheduler.NavScheduler;
import com.google.common.base.Throwables;

import java.util.List;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("PurgeController")
public class PurgeController {
  /**
   * Spring fills this list with every NavScheduler bean.
   */
  private List<NavScheduler> schedulers;
  private final ExtractorManager extractorManager;
  private final PurgeScheduler purgeScheduler;
  private final static Logger LOG = LoggerFactory
      .getLogger(PurgeController.class);

  @Autowired
  public PurgeController(
      List<NavScheduler> schedulers,
      ExtractorManager extractorManager,
      PurgeScheduler purgeScheduler
      ) {
    this.schedulers = schedulers;
    this.extractorManager = extractorManager;
    this.purgeScheduler = purgeScheduler;
  }

  /**
   * Stops schedulers in list order. An exception ends the loop, so schedulers later in the list
   * keep running.
   */
  private void stopTasks() {
    for (NavScheduler scheduler : schedulers) {
      scheduler.stopScheduler();
      LOG.info("Stopped '{}' .", scheduler.getClass().getSimpleName());
    }
  }

 private void startTasks() {
    for (NavScheduler scheduler : schedulers) {
      scheduler.startScheduler();
      LOG.info("Started '{}'. ", scheduler.getClass().getSimpleName());
    }
  }


  /**
   * Disable background tasks.
   */
  public void stopTasksForStartPurgeNow() {
    try {
      LOG.info("Stopping schedulers.");
      // Extractors are disabled before any scheduler is stopped. If disabling throws, no scheduler
      // is stopped.
      extractorManager.disableAllExtractors();
      stopTasks();
    } catch (Exception e) {
      LOG.error("Exception when stop tasks when purge starts ", e);
      // Throwables.propagate rethrows runtime exceptions and errors as they are and wraps checked
      // exceptions in a RuntimeException.
      Throwables.propagate(e);
    }
  }

  /**
   * Start background tasks that were stopped when Purge started.
   */
  public void startTasksForStartPurgeNow() {
    try {
      LOG.info("Starting schedulers.");
      startTasks();
      // Extractors are re-enabled only after every scheduler has started. If a scheduler fails to
      // start, the extractors stay disabled.
      extractorManager.enableAllExtractors();
    } catch (Exception e) {
      LOG.error("Exception when start tasks when purge ends ", e);
      Throwables.propagate(e);
    }
  }

  /**
   * Delegates directly to the purge scheduler.
   */
  public boolean isAnyPurgeJobRunning() {
    return purgeScheduler.isAnyPurgeJobRunning();
  }

  /**
   * Get Running purge job num.
   * @return Running purge job num.
   * @throws SchedulerException Scheduler Exception.
   */
  public int getRunningPurgeJobNum() throws SchedulerException {
    return purgeScheduler.getRunningPurgeJobNum();
  }

}
