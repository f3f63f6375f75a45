/*
 * Maps each policy's schedule onto a Quartz job keyed by the policy id, paired with a trigger
 * built from the schedule's type, start, interval and end. schedulePolicy refuses an id that
 * already has a job, so rescheduling means calling unschedulePolicy first. startScheduler and
 * stopScheduler move the shared scheduler out of and into standby. Stopping first interrupts
 * running jobs of the policy job class, and the two status methods report success by reading the
 * standby mode.
 */
package com.wellerix.nav.policy.impl;

import com.wellerix.nav.policy.model.PolicySchedule;
import com.wellerix.nav.scheduler.NavScheduler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.List;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Policies are re-run on other events as well ({@link PolicyListener}). However,
 * if a policy requires to be acting on metadata that is not changing then it needs
 * to be scheduled and run multiple times.
 */
@Component
public class PolicyScheduler implements NavScheduler {

  /**
   * Used both to build each policy job and to recognise running policy jobs when stopping.
   */
  private static Class<? extends Job> JOB_CLASS = PolicyJob.class;
  private final Scheduler scheduler;

  private static final Logger LOG =
      LoggerFactory.getLogger(PolicyScheduler.class);

  @Autowired
  public PolicyScheduler(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  /**
   * Schedules a policy to run.
   */
  void schedulePolicy(PolicySchedule schedule) {
    try {
      // A one-time immediate policy that has already run is not run again.
      if (schedule.getScheduleType() == PolicySchedule.ScheduleType.IMMEDIATE &&
          schedule.getLastRunOn() != null) {
        return;
      }

      // The key is the policy id as text in the default group, so 42 gives "42" and each policy
      // has at most one job.
      JobKey key = createKey(schedule.getPolicyId());
      if (scheduler.checkExists(key)) {
        // An existing schedule must be removed before calling this method.
        throw new IllegalStateException(
            "Cannot schedule a job for an already scheduled policy with Id: " +
                schedule.getPolicyId());
      }

      JobDetail detail = JobBuilder.newJob(JOB_CLASS)
          .withIdentity(key)
          .usingJobData("policyId",
              schedule.getPolicyId())
          .build();

      Trigger trigger = createTrigger(schedule);
      scheduler.scheduleJob(detail, trigger);
    } catch (SchedulerException e) {
      // Scheduler errors are only logged, but the IllegalStateException above is not a
      // SchedulerException and reaches the caller.
      LOG.error("Error when scheduling a policy.", e);
    }
  }

  private Trigger createTrigger(PolicySchedule schedule) {
    Preconditions.checkArgument(schedule != null);
    // The interval is later cast to int; this check keeps the cast from wrapping, so 3000000000 is
    // rejected.
    Preconditions.checkArgument(schedule.getRepeatInterval() <= Integer.MAX_VALUE);

    TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger();
    // IMMEDIATE fires now; every other type starts at the schedule's start time.
    if (schedule.getScheduleType() == PolicySchedule.ScheduleType.IMMEDIATE) {
      tb.startNow();
    } else {
      tb.startAt(schedule.getStartTime().toDate());
    }

    // Calendar intervals keep MONTH and YEAR on calendar boundaries; on a misfire Quartz skips the
    // missed fire and waits for the next one.
    if (schedule.getScheduleType() == PolicySchedule.ScheduleType.RECURRING) {
      long interval = schedule.getRepeatInterval();
      CalendarIntervalScheduleBuilder schBuilder =
          CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
              .withMisfireHandlingInstructionDoNothing();
      tb.withSchedule(
          schBuilder.withInterval((int)interval,
              convertToQuartzIntervalUnit(schedule.getRepeatIntervalUnit()))
      );
    } else {
      // Non-recurring triggers fire once; with misfires ignored, a missed fire still runs as soon
      // as the scheduler can.
      tb.withSchedule(SimpleScheduleBuilder.simpleSchedule()
          .withMisfireHandlingInstructionIgnoreMisfires());
    }

    // Without an end time a recurring trigger repeats indefinitely.
    if (schedule.getEndTime() != null) {
      tb.endAt(schedule.getEndTime().toDate());
    }

    return tb.build();
  }

  @VisibleForTesting
  protected JobKey createKey(int id) {
    return new JobKey(String.valueOf(id));
  }

  private DateBuilder.IntervalUnit convertToQuartzIntervalUnit(
      PolicySchedule.ScheduleRepeatIntervalUnit repeatIntervalUnit) {
    switch (repeatIntervalUnit) {
      case SECOND : return DateBuilder.IntervalUnit.SECOND;
      case MINUTE : return DateBuilder.IntervalUnit.MINUTE;
      case HOUR   : return DateBuilder.IntervalUnit.HOUR;
      case DAY    : return DateBuilder.IntervalUnit.DAY;
      case WEEK   : return DateBuilder.IntervalUnit.WEEK;
      case MONTH  : return DateBuilder.IntervalUnit.MONTH;
      case YEAR   : return DateBuilder.IntervalUnit.YEAR;
      // Reached only by an interval unit constant not listed above.
      default:
        throw new IllegalArgumentException(
            "Invalid schedule interval unit - " + repeatIntervalUnit);
    }
  }

  /**
   * Unschedules a policy.
   */
  void unschedulePolicy(int id) {
    try {
      // deleteJob also removes the job's triggers and returns false when no job exists, so
      // unscheduling an unknown id does nothing.
      scheduler.deleteJob(createKey(id));
    } catch (SchedulerException e) {
      LOG.error("Unable to unschedule policy.", e);
    }
  }

  public void startScheduler(){
    LOG.info("Restarting policyScheduler");
    if (scheduler == null) {
      return;
    }
    try {
      // start also brings the scheduler back out of standby after stopScheduler.
      scheduler.start();
      LOG.info("Restart policy scheduler.");
    } catch (SchedulerException e) {
      LOG.error("Error when start a policy scheduler.", e);
    }
  }

  public void stopScheduler(){
    LOG.info("Stopping policyScheduler");
    if (scheduler == null) {
      return;
    }
    try {
      List<JobExecutionContext> jobs = scheduler.getCurrentlyExecutingJobs();
      for (JobExecutionContext jobExecutionContext : jobs) {
        JobDetail jobDetail = jobExecutionContext.getJobDetail();
        // Only policy jobs are interrupted; other jobs on this scheduler keep running.
        if (jobDetail.getJobClass().equals(JOB_CLASS)) {
          try {
            scheduler.interrupt(jobDetail.getKey());
          } catch (UnableToInterruptJobException e){
            LOG.error("Unable to stop running PolicyJob!");
            // propagate wraps the checked exception in a RuntimeException that escapes the outer
            // catch, so standby is not reached.
            Throwables.propagate(e);
          }
        }
      }
      // Standby stops triggers from firing without shutting the scheduler down, which lets
      // startScheduler resume it.
      scheduler.standby();
      LOG.info("Stop Policy Scheduler.");
    } catch (SchedulerException e) {
      LOG.info("Stop Policy Scheduler Failed.", e);
    }
  }

  public boolean isStartSchedulerSucceed() {
    // Reports success only when a scheduler exists and is out of standby; any error while checking
    // counts as failure.
    if (scheduler == null) {
      return false;
    }
    try {
      return !scheduler.isInStandbyMode();
    } catch (SchedulerException e) {
      LOG.info("Start Policy Scheduler Failed.", e);
    }
    return false;
  }

  public boolean isStopSchedulerSucceed() {
    if (scheduler == null) {
      // With no scheduler there is nothing running, so stopping counts as successful.
      return true;
    }
    try {
      return scheduler.isInStandbyMode();
    } catch (SchedulerException e) {
      LOG.info("Stop Policy Scheduler Failed.", e);
    }
    return false;
  }
}
