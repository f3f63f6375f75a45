package com.wellerix.nav;

import com.wellerix.nav.maintenance.MaintenanceJob;
import com.wellerix.nav.server.ScheduledJobsTracker;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.spi.TriggerFiredBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Quartz job factory that autowires each job from the Spring context. While maintenance is
 * scheduled or running, other jobs are replaced by a job that only logs that the run is skipped.
 */
public class MaintenanceAwareAutowiringJobFactory extends SpringBeanJobFactory
    implements ApplicationContextAware {
  private static final Logger LOG =
      LoggerFactory.getLogger(MaintenanceAwareAutowiringJobFactory.class);

  private AutowireCapableBeanFactory beanFactory;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.beanFactory = applicationContext.getAutowireCapableBeanFactory();
  }

  @Override
  protected Object createJobInstance(TriggerFiredBundle bundle) throws Exception {
    final Object job = super.createJobInstance(bundle);
    if (!(job instanceof MaintenanceJob)
        && ScheduledJobsTracker.isMaintenanceScheduledOrRunning()) {
      return new Job() {
        @Override
        public void execute(JobExecutionContext context) {
          LOG.info("Skipping job {} while maintenance is scheduled or running.",
              job.getClass().getSimpleName());
        }
      };
    }
    beanFactory.autowireBean(job);
    return job;
  }
}
