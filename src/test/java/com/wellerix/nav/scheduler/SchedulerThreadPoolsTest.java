/*
 * Checks SchedulerThreadPools lookup by name using mocked NavOptions, where every pool size query
 * returns 1.
 */
package com.wellerix.nav.scheduler;

import com.wellerix.nav.server.NavOptions;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class SchedulerThreadPoolsTest {

  private SchedulerThreadPools schedulerThreadPools;

  @Mock
  private NavOptions options;

  @Before
  public void setup() {
    // Built before each test with the mock; stubbing happens afterwards inside each test.
    schedulerThreadPools = new SchedulerThreadPools(options);
  }

  /**
   * Test that when getting a threadpool that does not exist, null is returned
   */
  @Test
  public void testGetPoolsDoesNotExist() {
    Mockito.when(options.getThreadPoolSize(Matchers.anyString(), Matchers.anyInt())).thenReturn(1);
    String threadName = "SchedPool";
    // "SchedPool" is not one of the names SchedulerThreadPools knows, so getPool returns null
    // instead of creating a pool.
    ScheduledExecutorService service = schedulerThreadPools.getPool(threadName);
    Assert.assertNull(service);
  }

  /**
   * Test that when getting a threadpool that exists it is returned
   */
  @Test
  public void testGetPoolsExists() {
    Mockito.when(options.getThreadPoolSize(Matchers.anyString(), Matchers.anyInt())).thenReturn(1);
    // "stats_thread_pool" is a known name, so a non-null executor comes back.
    ScheduledExecutorService service = schedulerThreadPools.getPool(
        "stats_thread_pool");
    Assert.assertNotNull(service);
  }
}
