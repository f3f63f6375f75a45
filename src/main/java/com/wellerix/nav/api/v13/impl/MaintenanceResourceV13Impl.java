/*
 * Extends the V11 maintenance resource in two ways: it reports the purge schedule together with
 * the current purge-enabled option, and it starts a purge at once on request. triggerPurge checks
 * its guards in order: purge must be enabled, no maintenance job may be scheduled or running, and
 * both the delete threshold and the runtime cap must be given. Only then does it build a
 * PurgeConfig for the logged-in user and pass it to the scheduler.
 */
package com.wellerix.nav.api.v13.impl;

import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v11.impl.MaintenanceResourceV11Impl;
import com.wellerix.nav.api.v13.MaintenanceResourceV13;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeJobDetails;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeScheduler;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.wellerix.nav.utils.SecurityUtil;
import com.google.common.base.Preconditions;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link MaintenanceResourceV13}.
 */
@Primary
@Component("maintenanceResourceV13")
public class MaintenanceResourceV13Impl extends MaintenanceResourceV11Impl
    implements MaintenanceResourceV13 {

  private static final Logger LOG =
      LoggerFactory.getLogger(MaintenanceResourceV13Impl.class);

  @Autowired
  public MaintenanceResourceV13Impl(MaintenanceHistoryDAO maintenanceHistoryDAO,
      PurgeScheduler purgeScheduler, NavOptions navOptions) {
    super(maintenanceHistoryDAO, purgeScheduler, navOptions);
  }

  @Override
  public PurgeJobDetails getPurgeSchedule() {
    // The schedule comes from the scheduler, but its enabled flag is overwritten from NavOptions
    // so the reply shows the current option setting.
    PurgeJobDetails purgeJobDetails = purgeScheduler.getPurgeSchedule();
    // update if purge is enabled or not
    purgeJobDetails.setPurgeEnabled(navOptions.isPurgeEnabled());
    return purgeJobDetails;
  }

  @Override
  public void triggerPurge(Long deleteTimeThresholdMinutes,
                           Long runtimeCapMinutes,
                           Boolean deleteSelectOperations,
                           Integer staleQueryThresholdDays,
                           Integer runWithinMins) {

    if (!navOptions.isPurgeEnabled()) {
      LOG.info("Ignoring Purge request since it is disabled");
      // Both refusals answer with 503 Service Unavailable and skip the branch that starts the
      // purge.
      ApiUtils.sendErrorQuietly(Response.Status.SERVICE_UNAVAILABLE, "Purge is disabled.");
    } else if (ScheduledJobsTracker.isMaintenanceScheduledOrRunning()) {
      ApiUtils.sendErrorQuietly(Response.Status.SERVICE_UNAVAILABLE, "Maintenance is already in progress or scheduled.");
    } else {
      // A missing threshold or cap raises IllegalArgumentException through Guava before any user
      // lookup or scheduling.
      Preconditions.checkArgument(deleteTimeThresholdMinutes != null, "deleteTimeThresholdMinutes not provided.");
      Preconditions.checkArgument(runtimeCapMinutes != null, "runtimeCapMinutes not provided.");

      User user = SecurityUtil.getLoggedInUser();

      // The second argument is fixed to false for this on-demand run, while the optional values,
      // which may be null, are passed through unchanged.
      PurgeConfig config = new PurgeConfig(deleteSelectOperations, false,
          user.getUsername(), staleQueryThresholdDays, deleteTimeThresholdMinutes,
          runtimeCapMinutes, runWithinMins);

      purgeScheduler.runJobNow(config);
    }
  }
}
