package com.wellerix.nav.server;

import com.google.common.annotations.VisibleForTesting;

/**
 * Coordinates background jobs with maintenance. A job may start only while no maintenance is
 * scheduled or running; maintenance is scheduled first, then started, and at most one maintenance
 * may be scheduled and one running at a time.
 */
public final class ScheduledJobsTracker {
  private static int runningJobCount;
  private static boolean maintenanceScheduled;
  private static boolean maintenanceRunning;

  private ScheduledJobsTracker() {
  }

  /**
   * Counts a job as running, unless maintenance is scheduled or running.
   *
   * @return whether the job may run; only then must it call decrementRunningJobCount when done
   */
  public static synchronized boolean incrementRunningJobCount() {
    if (maintenanceScheduled || maintenanceRunning) {
      return false;
    }
    runningJobCount++;
    return true;
  }

  public static synchronized void decrementRunningJobCount() {
    runningJobCount--;
  }

  public static synchronized boolean areJobsRunning() {
    return runningJobCount > 0;
  }

  public static synchronized void scheduleMaintenance() {
    if (maintenanceScheduled) {
      throw new IllegalStateException("Maintenance is already scheduled.");
    }
    maintenanceScheduled = true;
  }

  public static synchronized void unscheduleMaintenance() {
    maintenanceScheduled = false;
  }

  public static synchronized void startMaintenance() {
    if (maintenanceRunning) {
      throw new IllegalStateException("Maintenance is already running.");
    }
    maintenanceRunning = true;
  }

  public static synchronized void stopMaintenance() {
    maintenanceRunning = false;
  }

  public static synchronized boolean isMaintenanceScheduled() {
    return maintenanceScheduled;
  }

  public static synchronized boolean isMaintenanceRunning() {
    return maintenanceRunning;
  }

  public static synchronized boolean isMaintenanceScheduledOrRunning() {
    return maintenanceScheduled || maintenanceRunning;
  }

  @VisibleForTesting
  static synchronized void reset() {
    runningJobCount = 0;
    maintenanceScheduled = false;
    maintenanceRunning = false;
  }
}
