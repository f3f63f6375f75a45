/*
 * Tests the Quartz job factory on a mocked Spring context. A created job is handed to the
 * context's bean factory for autowiring, and while ScheduledJobsTracker has maintenance scheduled,
 * running the created job leaves CountingJob's counter at zero.
 */
package com.wellerix.nav;

import com.wellerix.nav.server.ScheduledJobsTracker;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class MaintenanceAwareAutowiringJobFactoryTest {

  public static class CountingJob implements Job {
    /**
     * Static because the factory builds its own instances, so runs is the only way to see whether
     * execute ran; setup resets it before each test.
     */
    static int runs;

    @Override
    public void execute(JobExecutionContext context) {
      runs++;
    }
  }

  private MaintenanceAwareAutowiringJobFactory factory;
  private AutowireCapableBeanFactory beanFactory;
  private TriggerFiredBundle bundle;

  @Before
  public void setup() {
    ApplicationContext context = Mockito.mock(ApplicationContext.class);
    beanFactory = Mockito.mock(AutowireCapableBeanFactory.class);
    Mockito.when(context.getAutowireCapableBeanFactory()).thenReturn(beanFactory);
    factory = new MaintenanceAwareAutowiringJobFactory();
    factory.setApplicationContext(context);
    bundle = new TriggerFiredBundle(JobBuilder.newJob(CountingJob.class).build(),
        Mockito.mock(OperableTrigger.class), null, false, null, null, null, null);
    CountingJob.runs = 0;
  }

  @Test
  public void testJobIsAutowired() throws Exception {
    Object job = factory.createJobInstance(bundle);
    Assert.assertTrue(job instanceof CountingJob);
    Mockito.verify(beanFactory).autowireBean(job);
  }

  @Test
  public void testJobIsSkippedWhileMaintenanceIsScheduled() throws Exception {
    ScheduledJobsTracker.scheduleMaintenance();
    try {
      ((Job) factory.createJobInstance(bundle)).execute(null);
      Assert.assertEquals(0, CountingJob.runs);
    } finally {
      // Maintenance is static state, so it is cleared even when the assertion fails, keeping it
      // out of the other tests.
      ScheduledJobsTracker.unscheduleMaintenance();
    }
  }
}
