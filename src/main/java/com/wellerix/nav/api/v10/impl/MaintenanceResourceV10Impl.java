/*
 * Adds the on-demand purge endpoint to the v9 maintenance resource. It reuses the history DAO,
 * purge scheduler and options that the superclass constructor receives, and uses the superclass's
 * navOptions and purgeScheduler fields. triggerPurge checks two gates in order and starts a job
 * for the calling user only when both pass.
 */
package com.wellerix.nav.api.v10.impl;

import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v10.MaintenanceResourceV10;
import com.wellerix.nav.api.v9.impl.MaintenanceResourceImpl;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeScheduler;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.wellerix.nav.utils.SecurityUtil;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Maintenance resource that adds an on-demand purge of disabled managed
 * properties.
 */
@Component("maintenanceResourceV10")
public class MaintenanceResourceV10Impl extends MaintenanceResourceImpl
    implements MaintenanceResourceV10 {

  private static final Logger LOG =
      LoggerFactory.getLogger(MaintenanceResourceV10Impl.class);

  @Autowired
  public MaintenanceResourceV10Impl(MaintenanceHistoryDAO maintenanceHistoryDAO,
              PurgeScheduler purgeScheduler, NavOptions navOptions) {
    super(maintenanceHistoryDAO, purgeScheduler, navOptions);
  }

  @Override
  public void triggerPurge() {
    // Purge must be enabled in the options. This check runs before the schedule check, so a
    // disabled purge reports the disabled message even while maintenance is busy.
    if (!navOptions.isPurgeEnabled()) {
      LOG.info("Ignoring Purge request since it is disabled");
      ApiUtils.sendErrorQuietly(Response.Status.SERVICE_UNAVAILABLE, "Purge is disabled.");

    } else if (ScheduledJobsTracker.isMaintenanceScheduledOrRunning()) {
      // Returns the same 503 status as the disabled case, with a message saying another
      // maintenance job is running or scheduled.
      ApiUtils.sendErrorQuietly(Response.Status.SERVICE_UNAVAILABLE,
          "Maintenance is already in progress or scheduled.");

    } else {
      User user = SecurityUtil.getLoggedInUser();
      // Runs the job at once with a PurgeConfig built from true and the logged-in user's name.
      purgeScheduler.runJobNow(new PurgeConfig(true, user.getUsername()));
    }
  }
}
