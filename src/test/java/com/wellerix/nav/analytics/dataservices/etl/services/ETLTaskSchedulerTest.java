/*
 * Runs ETLTaskScheduler with two factories: one that schedules a mocked data task, and a
 * MaintainanceTaskFactory with a DWMaintainanceTask over mocked source and hourly-metrics
 * services. The tests check that the refresh of source definitions and the zero-metric rows for
 * the one cluster both come before the first data task run. They also check that a failing refresh
 * keeps the data task from running at all.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.analytics.dataservices.etl.tasks.DWMaintainanceTask;
import com.wellerix.nav.analytics.dataservices.etl.tasks.DataProcessingETLTask;
import com.wellerix.nav.analytics.dataservices.etl.tasks.MaintainanceTask;
import com.wellerix.nav.analytics.dataservices.etl.tasks.MaintainanceTaskFactory;
import com.wellerix.nav.server.NavOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;

public class ETLTaskSchedulerTest {
  private final NavOptions options = mock(NavOptions.class);
  private final SourceInfoService sourceInfoService = mock(SourceInfoService.class);
  private final HourlyMetricsService hourlyMetricsService = mock(HourlyMetricsService.class);
  private final DataProcessingETLTask dataTask = mock(DataProcessingETLTask.class);
  private ETLTaskScheduler scheduler;

  @Before
  public void setUp() {
    // The dashboard is on, and cluster1 is the one supported cluster for the maintenance task to
    // populate.
    when(options.isDashboardEnabled()).thenReturn(true);
    when(options.getETLTaskExecutionInteval()).thenReturn(10L);
    when(sourceInfoService.getAllSupportedClusterIds()).thenReturn(Arrays.asList("cluster1"));
    ETLTaskFactory dataFactory = new ETLTaskFactory() {
      @Override
      public void scheduleTasks(ETLTaskScheduler etlTaskScheduler) {
        // No initial delay and an hourly period, so the task runs once during a test.
        etlTaskScheduler.scheduleDataProcessingTask(dataTask, 0, 1, TimeUnit.HOURS);
      }

      @Override
      public LEVEL getInitializationLevel() {
        return LEVEL.FINALLY;
      }
    };
    MaintainanceTaskFactory maintainanceFactory = new MaintainanceTaskFactory(
        Collections.<MaintainanceTask>singletonList(
            new DWMaintainanceTask(sourceInfoService, hourlyMetricsService)), options);
    scheduler = new ETLTaskScheduler(Arrays.asList(dataFactory, maintainanceFactory), options);
  }

  @After
  public void tearDown() {
    // Stops the scheduler so no scheduled task of one test runs into the next.
    scheduler.stopScheduler();
  }

  @Test
  public void testSourcesAndHourlyRowsAreReadyBeforeTheDataTasksRun() throws Exception {
    scheduler.scheduleETLTasks();
    // Waits up to 5 s for the data task's first run before the order of calls is checked.
    verify(dataTask, timeout(5000)).run();
    InOrder inOrder = inOrder(sourceInfoService, hourlyMetricsService, dataTask);
    inOrder.verify(sourceInfoService).refreshSourceDefinitions();
    inOrder.verify(hourlyMetricsService).populateZeroMetrics(eq("cluster1"), any(Date.class), eq(1));
    inOrder.verify(dataTask).run();
  }

  @Test
  public void testFailedRefreshPausesTheDataTasks() throws Exception {
    doThrow(new IllegalStateException("no cluster manager"))
        .when(sourceInfoService).refreshSourceDefinitions();
    scheduler.scheduleETLTasks();
    // A run that never happens can only be checked after a fixed wait, here 500 ms.
    Thread.sleep(500);
    verify(dataTask, never()).run();
  }
}
