/*
 * Exercises ScheduledJobsTracker's static gate between running jobs and maintenance. Jobs are
 * counted in and out, and a maintenance that is running or scheduled refuses new jobs. Because the
 * state is static, setup resets it before each test.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.BaseTest;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ScheduledJobsTrackerTest extends BaseTest {

  @Before
  public void setup() {
    // Without this reset, job counts or maintenance flags left by one test would carry into the
    // next.
    ScheduledJobsTracker.reset();
  }

  @Test
  public void testAddingAndRemovingRunningJobs() {
    Assert.assertFalse(ScheduledJobsTracker.areJobsRunning());
    // incrementRunningJobCount returns true when the job is admitted.
    Assert.assertTrue(ScheduledJobsTracker.incrementRunningJobCount());
    Assert.assertTrue(ScheduledJobsTracker.areJobsRunning());

    Assert.assertTrue(ScheduledJobsTracker.incrementRunningJobCount());
    Assert.assertTrue(ScheduledJobsTracker.areJobsRunning());

    // Two admitted jobs need two decrements before areJobsRunning turns false.
    ScheduledJobsTracker.decrementRunningJobCount();
    Assert.assertTrue(ScheduledJobsTracker.areJobsRunning());

    ScheduledJobsTracker.decrementRunningJobCount();
    Assert.assertFalse(ScheduledJobsTracker.areJobsRunning());
  }

  @Test
  public void testStartingAndStoppingMaintenance() {
    Assert.assertFalse(ScheduledJobsTracker.isMaintenanceRunning());
    ScheduledJobsTracker.startMaintenance();
    Assert.assertTrue(ScheduledJobsTracker.isMaintenanceRunning());

    ScheduledJobsTracker.stopMaintenance();
    Assert.assertFalse(ScheduledJobsTracker.isMaintenanceRunning());
  }

  @Test
  public void testThatJobCannotBeAddedDuringMaintenance() {
    Assert.assertFalse(ScheduledJobsTracker.areJobsRunning());
    ScheduledJobsTracker.startMaintenance();
    // A refused job returns false and is not counted.
    Assert.assertFalse(ScheduledJobsTracker.incrementRunningJobCount());
    Assert.assertFalse(ScheduledJobsTracker.areJobsRunning());
  }

  @Test
  public void testThatJobCannotBeAddedWhenMaintenanceIsScheduled() {
    Assert.assertFalse(ScheduledJobsTracker.areJobsRunning());
    // Scheduling alone, before maintenance starts, already blocks new jobs.
    ScheduledJobsTracker.scheduleMaintenance();
    Assert.assertFalse(ScheduledJobsTracker.incrementRunningJobCount());
    Assert.assertFalse(ScheduledJobsTracker.areJobsRunning());
  }

  @Test(expected = IllegalStateException.class)
  public void testThatMaintenanceCannotStartWhenMaintenanceIsAlreadyRunning() {
    ScheduledJobsTracker.startMaintenance();
    // This assertion passes, so the expected exception can only come from the second
    // startMaintenance call.
    Assert.assertTrue(ScheduledJobsTracker.isMaintenanceRunning());
    ScheduledJobsTracker.startMaintenance();
  }

  @Test(expected = IllegalStateException.class)
  public void testThatMaintenanceCannotScheduleWhenMaintenanceIsAlreadyScheduled() {
    ScheduledJobsTracker.scheduleMaintenance();
    Assert.assertTrue(ScheduledJobsTracker.isMaintenanceScheduled());
    // Scheduling twice throws IllegalStateException, just as starting twice does above.
    ScheduledJobsTracker.scheduleMaintenance();
  }
}
