/*
 * Tests AbstractScheduledTask through anonymous subclasses whose task is a mock runnable, with
 * poll periods stubbed on the options object inherited from BaseTest. Task name "name" and default
 * period 10 are passed to the constructor, and each stub returns a different period. The tests
 * check that the configured value wins over the default, that RefreshPollPeriod passes it to
 * updatePollPeriod, and that schedule submits a fixed-rate job with those settings.
 */
package com.wellerix.nav.scheduler;

import com.wellerix.nav.BaseTest;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class AbstractScheduledTaskTest extends BaseTest {

  @Test
  public void testRefreshPollPeriod() {
    AbstractScheduledTask scheduledTask = Mockito.spy(
        new AbstractScheduledTask(
            Mockito.mock(ScheduledExecutorService.class), "name", 10, options) {
          @Override
          protected Runnable getTask() {
            return Mockito.mock(Runnable.class);
          }
        });
    // Stubbing updatePollPeriod on the spy records the value without touching the mocked executor.
    Mockito.doNothing().when(scheduledTask).updatePollPeriod(Mockito.anyInt());

    Runnable delegate = Mockito.mock(Runnable.class);
    // First test increasing poll period.
    Mockito.when(options.getTaskPollPeriodSecs("name", 10)).thenReturn(100);
    // RefreshPollPeriod reads the period from options for the task's name and default, then calls
    // updatePollPeriod with it; the delegate is not checked here.
    AbstractScheduledTask.RefreshPollPeriod task =
        Mockito.spy(new AbstractScheduledTask.RefreshPollPeriod(scheduledTask, delegate));
    task.run();

    ArgumentCaptor<Integer> origPollPeriod = ArgumentCaptor.forClass(Integer.class);
    Mockito.verify(scheduledTask).updatePollPeriod(origPollPeriod.capture());
    // The captured value is the options value 100, not the constructor default 10.
    Assert.assertEquals(100, (int) origPollPeriod.getValue());

    // Then an increased poll period
    Mockito.when(options.getTaskPollPeriodSecs("name", 10)).thenReturn(600);

    // Reset clears both recorded calls and stubbing on the spy, so the do-nothing stub is set
    // again and the next verify sees only the second run.
    Mockito.reset(scheduledTask);
    Mockito.doNothing().when(scheduledTask).updatePollPeriod(Mockito.anyInt());
    task.run();

    ArgumentCaptor<Integer> newPollPeriod = ArgumentCaptor.forClass(Integer.class);
    Mockito.verify(scheduledTask).updatePollPeriod(newPollPeriod.capture());
    Assert.assertEquals(600, (int) newPollPeriod.getValue());
  }

  @Test
  public void testGetTaskPollPeriod() {
    AbstractScheduledTask scheduledTask = Mockito.spy(
        new AbstractScheduledTask(
            Mockito.mock(ScheduledExecutorService.class), "name", 10, options) {

          @Override
          protected Runnable getTask() {
            return Mockito.mock(Runnable.class);
          }
        });
    // getTaskPollPeriod must return the options value, 100, instead of the default of 10.
    Mockito.when(options.getTaskPollPeriodSecs("name", 10)).thenReturn(100);

    int poll_period = scheduledTask.getTaskPollPeriod();
    Assert.assertEquals(100, poll_period);
  }

  @Test
  public void testStart() {
    ScheduledExecutorService executorService = Mockito.mock(ScheduledExecutorService.class);
    Mockito.when(options.getTaskPollPeriodSecs("name", 10)).thenReturn(600);
    // The mocked executor returns a mock future, so schedule gets a non-null result.
    Mockito.doReturn(Mockito.mock(ScheduledFuture.class))
        .when(executorService)
        .scheduleAtFixedRate(Mockito.any(Runnable.class), Matchers.anyLong(), Matchers.anyLong(),
            Mockito.any(TimeUnit.class));

    AbstractScheduledTask scheduledTask = Mockito.spy(
        new AbstractScheduledTask(executorService, "name", 10, options) {

          @Override
          protected Runnable getTask() {
            return Mockito.mock(Runnable.class);
          }
        });
    scheduledTask.schedule();

    ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
    ArgumentCaptor<Long> initDelay = ArgumentCaptor.forClass(Long.class);
    ArgumentCaptor<Long> period = ArgumentCaptor.forClass(Long.class);
    ArgumentCaptor<TimeUnit> timeUnit = ArgumentCaptor.forClass(TimeUnit.class);
    Mockito.verify(executorService).scheduleAtFixedRate(
        task.capture(), initDelay.capture(), period.capture(), timeUnit.capture());

    // The submitted runnable is the task wrapped in ErrorLoggingRunnable, not the raw task from
    // getTask.
    Assert.assertEquals(AbstractScheduledTask.ErrorLoggingRunnable.class, task.getValue().getClass());
    Assert.assertEquals(0, initDelay.getValue().intValue());
    // The period of 600 comes from options rather than the default of 10, and the time unit below
    // confirms it is in seconds.
    Assert.assertEquals(600, period.getValue().intValue());
    Assert.assertEquals(TimeUnit.SECONDS, timeUnit.getValue());
  }

  /**
   * Constructing a task with a null executor must fail at once with a NullPointerException, before
   * anything is scheduled.
   */
  @Test(expected = NullPointerException.class)
  public void testNonExistingPollerExecutor() {
    AbstractScheduledTask scheduledTask = Mockito.spy(
        new AbstractScheduledTask(null, "name", 10, options) {
          @Override
          protected Runnable getTask() {
            return Mockito.mock(Runnable.class);
          }
        });
  }
}
