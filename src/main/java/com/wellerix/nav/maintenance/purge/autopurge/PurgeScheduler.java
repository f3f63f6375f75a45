package com.wellerix.nav.maintenance.purge.autopurge;

import com.wellerix.nav.maintenance.purge.PurgeJob;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.maintenance.purge.common.PurgeDefaults;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.TimeZone;

import org.apache.solr.client.solrj.SolrServer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PurgeScheduler extends MaintenanceScheduler {

  private static final Logger LOG = LoggerFactory.getLogger(PurgeScheduler.class);
  private static final String PURGE_JOB_KEY = "purge";
  private static final String UTC = "UTC";
  private static final Class<? extends Job> PURGEJOB_CLASS = PurgeJob.class;
  private final PurgeSchedulerDAO purgeSchedulerDAO;

  @Autowired
  @VisibleForTesting
  public PurgeScheduler(Scheduler scheduler,
      PurgeSchedulerDAO purgeSchedulerDAO, NavOptions options,
      SolrServer elementStore) {
    super(scheduler, options, elementStore);
    this.purgeSchedulerDAO = purgeSchedulerDAO;
  }

  /**
   * Creates a default schedule for the purge job (Saturday of the upcoming week) and
   * default scheduling configs.
   * @return PurgeJobDetails
   */
  private static final PurgeJobDetails createDefaultScheduleInUTC() {
    // Builds the default weekly slot from local midnight of the coming Saturday, expressed in UTC.
    final PurgeSchedule defaultSchedule = new PurgeSchedule();
    DateTime t = DateTime.now();
    // Midnight today in the JVM default zone. If today is already Saturday the loop leaves it
    // unchanged, so the default day is today, not next week.
    DateTime s = new DateTime(t.getYear(), t.getMonthOfYear(), t.getDayOfMonth(), 0, 0);

    // use Saturday of upcoming week
    while (s.getDayOfWeek() != DateTimeConstants.SATURDAY) {
      s = s.plusDays(1);
    }

    // default time has to be in UTC
    int utcDayOfWeek = s.withZone(DateTimeZone.UTC).getDayOfWeek();
    // Joda numbers Monday=1 to Sunday=7. Adding one and wrapping 8 to 1 gives Sunday=1 to
    // Saturday=7, the order Quartz cron uses: Saturday 6 becomes 7, Sunday 7 becomes 1. The UTC
    // day can differ from the local one, e.g. local Saturday 00:00 at UTC+2 is Friday 22:00 UTC.
    defaultSchedule.setDayOfWeek((utcDayOfWeek + 1) == 8 ? 1 : (utcDayOfWeek + 1));
    // Hours, minutes and seconds are also read in UTC, so the stored time is local midnight, not
    // 00:00 UTC.
    defaultSchedule.setHours(s.withZone(DateTimeZone.UTC).getHourOfDay());
    defaultSchedule.setMinutes(s.withZone(DateTimeZone.UTC).getMinuteOfHour());
    defaultSchedule.setSeconds(s.withZone(DateTimeZone.UTC).getSecondOfMinute());

    // Argument order matches mapRow in the DAO: delete read ops on, 60 stale-query days, 86400
    // delete-threshold minutes, 1440 runtime-cap minutes (24 h) and 180 run-within minutes (6 x
    // 30).
    return new PurgeJobDetails(
        new PurgeConfig(true, PurgeDefaults.DEFAULT_STALE_QUERY_THRESHOLD_DAYS,
            PurgeDefaults.DEFAULT_THRESHOLD_MINS, PurgeDefaults.DEFAULT_RUNTIME_CAP_MINS,
            PurgeDefaults.DEFAULT_RUN_WITHIN_MINS), defaultSchedule);
  }

  @Override
  public void scheduleJob() {
    if (!options.isPurgeEnabled()) {
      LOG.info("Skipping Purge since it is disabled");
    } else {
      LOG.info("Scheduling auto-purge job");
      // if the schedule table doesn't have a purge schedule, create a default one for now.
      if (!purgeSchedulerDAO.doesScheduleExist()) {
        PurgeJobDetails defaultJobDetails = createDefaultScheduleInUTC();
        purgeSchedulerDAO.insertDefaultSchedule(defaultJobDetails);
      }

      // Schedule the job with the trigger.
      PurgeJobDetails purgeJobDetails = purgeSchedulerDAO.getSavedScheduleJob();
      String chronScheduleString = purgeJobDetails.getPurgeSchedule().getChronScheduleString();
      PurgeConfig purgeConfig = purgeJobDetails.getPurgeConfig();
      // The stored cron string is evaluated in UTC. With do-nothing misfire handling, a fire time
      // missed while the scheduler was down is skipped, not run late.
      CronScheduleBuilder scheduleBuilder =
          CronScheduleBuilder.cronSchedule(chronScheduleString)
              .inTimeZone(TimeZone.getTimeZone(UTC))
              .withMisfireHandlingInstructionDoNothing();
      Trigger trigger = newTriggerBuilder(PURGE_JOB_KEY).withSchedule(scheduleBuilder).build();
      addPurgeJobToScheduler(trigger, purgeConfig, new JobKey(PURGE_JOB_KEY));
    }
  }

  /**
   * Return the schedule details. The timezone is UTC.
   * @return PurgeJobDetails
   */
  public PurgeJobDetails getPurgeSchedule() {
    return purgeSchedulerDAO.getSavedScheduleJob();
  }

  /**
   *  Update the schedule of the existing job with a new trigger.
   *
   * @param purgeJobDetails purge job details containing scheduling config
   * @return scheduledSuccessfully Whether job was scheduled successfully
   */
  public boolean scheduleJob(PurgeJobDetails purgeJobDetails) {
    // Returns false when deleting the old job throws a SchedulerException or the new job was not
    // stored by addPurgeJobToScheduler; DAO errors propagate.
    String purgeCronSchedule = purgeJobDetails.getPurgeSchedule().getChronScheduleString();
    CronScheduleBuilder scheduleBuilder =
        CronScheduleBuilder.cronSchedule(purgeCronSchedule).inTimeZone(
            TimeZone.getTimeZone(UTC))
            .withMisfireHandlingInstructionDoNothing();
    Trigger trigger = newTriggerBuilder(PURGE_JOB_KEY)
        .withSchedule(scheduleBuilder).build();
    boolean scheduledSuccessfully = updatePurgeJobSchedule(trigger, purgeJobDetails);
    return scheduledSuccessfully;
  }

  /**
   * Schedules a purge job to run now. The job is completely separate from the scheduled job
   *
   * @param config containing purge config info
   */
  public void runJobNow(PurgeConfig config) {
    // A separate key keeps the on-demand job from replacing the recurring one. A second call
    // replaces an earlier on-demand job with the same key.
    String onDemandKey = PURGE_JOB_KEY + "_on_demand";
    // No schedule is set, so the trigger fires once, starting now.
    Trigger trigger = newTriggerBuilder(onDemandKey).build();
    addPurgeJobToScheduler(trigger, config, new JobKey(onDemandKey));
  }

  private TriggerBuilder<Trigger> newTriggerBuilder(String triggerKey) {
    // The trigger name equals the job name. Deleting the job drops its triggers, so a new trigger
    // with the same identity can be stored afterwards.
    return TriggerBuilder.newTrigger().withIdentity(triggerKey,
        "maintenance");
  }

  /**
   * Same monitor as addPurgeJobToScheduler, so concurrent reschedules and on-demand runs do not
   * interleave their delete and add steps.
   */
  private synchronized boolean updatePurgeJobSchedule(Trigger trigger,
      PurgeJobDetails purgeJobDetails) {
    boolean scheduledSuccessfully = true;
    try {
      scheduler.deleteJob(new JobKey(PURGE_JOB_KEY));
      addPurgeJobToScheduler(trigger, purgeJobDetails.getPurgeConfig(),
          new JobKey(PURGE_JOB_KEY));
      if (options.isPurgeEnabled() && !scheduler.checkExists(new JobKey(PURGE_JOB_KEY))) {
        return false;
      }
      // update schedule in the database.
      purgeSchedulerDAO.updateSchedule(purgeJobDetails);
    } catch (SchedulerException se) {
      scheduledSuccessfully = false;
      LOG.error("Internal error while scheduling purge task", se);
    }
    return scheduledSuccessfully;
  }

  /**
   * Does nothing when purge is disabled, which also covers runJobNow and schedule updates.
   */
  private synchronized void addPurgeJobToScheduler(Trigger trigger, PurgeConfig config,
      JobKey jobKey) {
    try {
      if (options.isPurgeEnabled()) {
        JobDetail detail = JobBuilder.newJob(PurgeJob.class).withIdentity(
            jobKey).build();
        // PurgeJob receives its settings through the JobDataMap.
        detail.getJobDataMap().putAll(config.toMap());
        // update the schedule
        if (scheduler.checkExists(jobKey)) {
          scheduler.deleteJob(jobKey);
        }
        scheduler.scheduleJob(detail, trigger);
      } else {
        LOG.info("Skipping Purge since it is disabled");
      }
    } catch (SchedulerException e) {
      LOG.error("Internal error while scheduling purge task", e);
    }
  }

  /**
   * Check if any purgeJob is running
   * @return whether any purgeJob is running
   */
  public boolean isAnyPurgeJobRunning() {
    try {
      List<JobExecutionContext> currentRunningJobs = scheduler.getCurrentlyExecutingJobs();
      if (currentRunningJobs == null || currentRunningJobs.size() == 0) {
        return false;
      }
      for (JobExecutionContext jobExecutionContext : currentRunningJobs) {
        // Exact class comparison: both the recurring and the on-demand job count, while subclasses
        // of PurgeJob do not.
        if (jobExecutionContext.getJobInstance().getClass().equals(PURGEJOB_CLASS)) {
          return true;
        }
      }
    } catch (SchedulerException e) {
      LOG.error("Internal error while counting running purgeJob", e);
      // On error a job is reported as running, so callers treat the scheduler as busy.
      return true;
    }
    return false;
  }

  /**
   * Count the number of running purgeJob if any
   * Probably should be only 0 or 1
   * @return number of running purgeJob
   */
  public int getRunningPurgeJobNum() {
    int runningJobNum = 0;
    try {
      List<JobExecutionContext> currentRunningJobs = scheduler.getCurrentlyExecutingJobs();
      if (currentRunningJobs == null || currentRunningJobs.size() == 0) {
        return runningJobNum;
      }
      for (JobExecutionContext jobExecutionContext : currentRunningJobs) {
        if (jobExecutionContext.getJobInstance().getClass().equals(PURGEJOB_CLASS)) {
          runningJobNum++;
        }
      }
    } catch (SchedulerException e) {
      LOG.error("Exception when getting RunningPurgeJobNum ", e);
      // Rethrows unchecked, so the return below is not reached on error.
      Throwables.propagate(e);
    }
    return runningJobNum;
  }
}
