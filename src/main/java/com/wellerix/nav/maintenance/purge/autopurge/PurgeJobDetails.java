package com.wellerix.nav.maintenance.purge.autopurge;

import com.wellerix.nav.maintenance.purge.common.PurgeConfig;

import io.swagger.annotations.ApiModel;

/**
 * Represents info required to run Purge Job. This is one instance in time
 * for the all the info required by a PurgeJob
 */
@ApiModel(description = ""
    + "Represents information required to run a Purge job. It includes "
    + "the configuration required to run the job as well as the schedule on "
    + "which to run the job on.")
public class PurgeJobDetails {
  private PurgeConfig purgeConfig;
  private PurgeSchedule purgeSchedule;
  /**
   * Not set by either constructor, so it stays false until setPurgeEnabled is called.
   */
  private boolean purgeEnabled;

  public PurgeJobDetails(){
  }

  /**
   * Leaves purgeEnabled at its default false.
   */
  public PurgeJobDetails(PurgeConfig purgeConfig, PurgeSchedule purgeSchedule){
    this.purgeConfig = purgeConfig;
    this.purgeSchedule = purgeSchedule;
  }

  public void setPurgeEnabled(boolean purgeEnabled){
    this.purgeEnabled = purgeEnabled;
  }

  public PurgeConfig getPurgeConfig(){
    return purgeConfig;
  }

  public PurgeSchedule getPurgeSchedule(){
    return purgeSchedule;
  }

  public boolean getPurgeEnabled(){
    return purgeEnabled;
  }

}
