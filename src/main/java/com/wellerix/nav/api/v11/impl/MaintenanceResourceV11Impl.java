/*
 * Extends the v10 maintenance resource with reading and setting the automatic purge schedule, both
 * delegated to the inherited purgeScheduler.
 */
package com.wellerix.nav.api.v11.impl;

import com.wellerix.nav.api.v10.impl.MaintenanceResourceV10Impl;
import com.wellerix.nav.api.v11.MaintenanceResourceV11;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeJobDetails;
import com.wellerix.nav.maintenance.purge.autopurge.PurgeScheduler;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.SecurityUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

@Component
public class MaintenanceResourceV11Impl extends MaintenanceResourceV10Impl
    implements MaintenanceResourceV11 {

  @Autowired
  public MaintenanceResourceV11Impl(MaintenanceHistoryDAO maintenanceHistoryDAO,
      PurgeScheduler purgeScheduler, NavOptions navOptions) {
    super(maintenanceHistoryDAO, purgeScheduler, navOptions);
  }

  @Override
  public PurgeJobDetails getPurgeSchedule() {
    return purgeScheduler.getPurgeSchedule();
  }

  @Override
  public boolean schedulePurge(PurgeJobDetails purgeJobDetails) {
    // Before scheduling, the purge config is stamped with the logged-in user's name, replacing any
    // username the caller supplied. The scheduler's boolean result is returned unchanged.
    User user = SecurityUtil.getLoggedInUser();
    purgeJobDetails.getPurgeConfig().setUsername(user.getUsername());
    return purgeScheduler.scheduleJob(purgeJobDetails);
  }
}
