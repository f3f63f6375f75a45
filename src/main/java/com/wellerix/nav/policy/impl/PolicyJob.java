package com.wellerix.nav.policy.impl;

import com.wellerix.nav.events.EventService;
import com.google.common.annotations.VisibleForTesting;

import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PolicyJob that is invoked by Quartz scheduler on the specified schedule. This,
 * in turn, submits the policy to be executed by the EventService.
 *
 */
public class PolicyJob implements Job, InterruptableJob {
  /**
   * Must match the key the scheduler puts into the job data map.
   */
  @VisibleForTesting
  static final String POLICY_ID = "policyId";

  @Autowired
  private EventService eventService;

  private volatile Thread jobThread;

  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    jobThread = Thread.currentThread();
    try {
      // A missing key fails on unboxing to int.
      int id = (Integer)jobExecutionContext.getJobDetail().getJobDataMap().get(POLICY_ID);
      // The job only publishes an event. The policy itself runs in the EventService.
      PolicyRunEvent runEvent = new PolicyRunEvent(id, null);
      eventService.publish(runEvent);
    } finally {
      jobThread = null;
    }
  }

  @Override
  public void interrupt() {
    Thread thread = jobThread;
    if (thread != null) {
      thread.interrupt();
    }
  }
}
