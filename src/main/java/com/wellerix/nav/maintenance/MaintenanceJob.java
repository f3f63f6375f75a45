/*
 * Base for scheduled Quartz maintenance jobs that wraps each subclass run with tracker state and a
 * history row. execute marks maintenance as scheduled and started in ScheduledJobsTracker, inserts
 * an IN_PROGRESS history row and records timing in the job data map before calling
 * executeInternal. The row is then closed as SUCCESS or, on an exception, as FAILED with the error
 * text. Subclasses supply only the work and the history Type.
 */
package com.wellerix.nav.maintenance;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.wellerix.nav.utils.MaintenanceHistory.Status;
import com.wellerix.nav.utils.MaintenanceHistory.Type;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class MaintenanceJob implements Job {

  private static final Logger LOG = LoggerFactory.getLogger(MaintenanceJob.class);
  private static final ThrottlingLogger THROTTLING_LOGGER =
    new ThrottlingLogger(LOG, Duration.standardMinutes(10));

  @Autowired protected  MaintenanceHistoryDAO maintenanceHistoryDAO;

  /**
   * Job data map key from which the history row's username is read; if the key is absent, the
   * username is null.
   */
  public static final String USERNAME_KEY = "username";

  @Override
  public void execute(JobExecutionContext context)
      throws JobExecutionException {
    MaintenanceHistory history = null;
    try {
      // Captured before the tracker calls and the history insert, so scheduledAtTime can be
      // earlier than runningAtTime by however long those take.
      Instant scheduledRunTime = Instant.now();
      ScheduledJobsTracker.scheduleMaintenance();
      ScheduledJobsTracker.startMaintenance();
      history = logStartToDb(getUsername(context));
      context.getJobDetail().getJobDataMap()
        .put("scheduledAtTime", scheduledRunTime.getMillis());
      context.getJobDetail().getJobDataMap()
        .put("runningAtTime", Instant.now().getMillis());
      executeInternal(context);
    } catch (Exception e) {
      LOG.error("Internal error while running maintenance ", e);
      ScheduledJobsTracker.stopMaintenance();
      if (history != null) {
        history.setMessage("ERROR: " + e.toString());
        history.setStatus(Status.FAILED);
        logEndToDb(history);
      }
      return;
    } finally {
      ScheduledJobsTracker.unscheduleMaintenance();
      ScheduledJobsTracker.stopMaintenance();
    }
    // Reached only when no exception was thrown, so history is non-null here.
    history.setStatus(Status.SUCCESS);
    logEndToDb(history);
  }

  private String getUsername(JobExecutionContext context) {
    JobDataMap data = context.getJobDetail().getJobDataMap();
    if (data.containsKey(USERNAME_KEY)) {
      return data.getString(USERNAME_KEY);
    }
    return null;
  }

  protected abstract void executeInternal(JobExecutionContext context) throws Exception;
  protected abstract Type getType();

  private MaintenanceHistory logStartToDb(String username) {
    MaintenanceHistory history = new MaintenanceHistory();
    history.setType(getType());
    history.setUsername(username);
    history.setStartTime(Instant.now());
    history.setStatus(Status.IN_PROGRESS);
    long id = maintenanceHistoryDAO.insert(history);
    history.setId(id);
    return history;
  }

  private void logEndToDb(MaintenanceHistory history) {
    history.setEndTime(Instant.now());
    maintenanceHistoryDAO.update(history);
  }
}
