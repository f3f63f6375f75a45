/*
 * Exposes maintenance operations: reading the running job and paged purge history from the history
 * DAO, and starting a purge on demand. triggerPurge first checks that purge is enabled, then that
 * no maintenance is scheduled or running, and in either failing case sends a 503 and starts
 * nothing. Otherwise it builds a PurgeConfig from the request parameters and the logged-in user's
 * name and asks the scheduler to run it at once.
 */
package com.wellerix.nav.api.v9.impl;

import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v9.MaintenanceResource;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeScheduler;
import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.ScheduledJobsTracker;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.wellerix.nav.utils.SecurityUtil;

import java.util.Collection;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Api to purge operations and view maintenance history
 */
@Component
public class MaintenanceResourceImpl implements MaintenanceResource {

  private static final Logger LOG = LoggerFactory.getLogger(MaintenanceResourceImpl.class);

  private final MaintenanceHistoryDAO maintenanceHistoryDAO;
  protected final NavOptions navOptions;
  protected final PurgeScheduler purgeScheduler;

  @Autowired
  public MaintenanceResourceImpl(MaintenanceHistoryDAO maintenanceHistoryDAO,
                                 PurgeScheduler purgeScheduler,
                                 NavOptions navOptions) {
    this.maintenanceHistoryDAO = maintenanceHistoryDAO;
    this.purgeScheduler = purgeScheduler;
    this.navOptions = navOptions;
  }

  @Override
  public MaintenanceHistory getRunningJob() {
    // Returns whatever the DAO reports for the running job.
    return maintenanceHistoryDAO.getRunningJob();
  }

  @Override
  public Collection<MaintenanceHistory> getMaintenanceHistory(Integer offset, Integer limit) {
    // Offset and limit go to the DAO unchanged.
    return maintenanceHistoryDAO.getAllPurgeHistory(offset, limit);
  }

  @Override
  public void triggerPurge(Long deleteTimeThresholdMinutes, Long runtimeCapMinutes,
                           Boolean deleteSelectOperations, Integer staleQueryThresholdDays) {
    // The enabled check comes first, so a disabled purge reports that reason even if maintenance
    // is also running.
    if(!navOptions.isPurgeEnabled()) {
      LOG.info("Ignoring Purge request since it is disabled");
      // Only the error response is sent; the method returns normally with no job started.
      ApiUtils.sendErrorQuietly(Response.Status.SERVICE_UNAVAILABLE, "Purge is disabled.");
    } else if (ScheduledJobsTracker.isMaintenanceScheduledOrRunning()) {
      ApiUtils.sendErrorQuietly(Response.Status.SERVICE_UNAVAILABLE, "Maintenance is already " +
          "in progress or scheduled.");
    } else {
      // The user name is recorded in the config so the purge run can be attributed to the caller.
      User user = SecurityUtil.getLoggedInUser();
      PurgeConfig config = new PurgeConfig(deleteSelectOperations, false, user.getUsername(),
              staleQueryThresholdDays, deleteTimeThresholdMinutes, runtimeCapMinutes, 180);
      // Runs the job immediately through the scheduler instead of waiting for a scheduled slot.
      purgeScheduler.runJobNow(config);
    }
  }
}
