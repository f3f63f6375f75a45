/*
 * Version 14 maintenance resource that reuses the version 13 implementation unchanged and adds a
 * query for purge status.
 */
package com.wellerix.nav.api.v14.impl;

import com.wellerix.nav.api.v13.impl.MaintenanceResourceV13Impl;
import com.wellerix.nav.api.v14.MaintenanceResourceV14;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeScheduler;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.ScheduledJobsTracker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("maintenanceResourceV14")
public class MaintenanceResourceV14Impl extends MaintenanceResourceV13Impl implements MaintenanceResourceV14 {
  @Autowired
  public MaintenanceResourceV14Impl(MaintenanceHistoryDAO maintenanceHistoryDAO, PurgeScheduler purgeScheduler,
      NavOptions navOptions) {
    super(maintenanceHistoryDAO, purgeScheduler, navOptions);
  }

  /**
   * Reads the static ScheduledJobsTracker, so the result is also true when maintenance is only
   * scheduled and has not started running.
   */
  @Override
  public boolean isPurgeRunning() {
    return ScheduledJobsTracker.isMaintenanceScheduledOrRunning();
  }
}
