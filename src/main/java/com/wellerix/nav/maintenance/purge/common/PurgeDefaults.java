/*
 * Holds the JobDataMap key names shared by PurgeConfig.fromJobDataMap and toMap, plus the values
 * used when a key is missing.
 */
package com.wellerix.nav.maintenance.purge.common;

public class PurgeDefaults {
  
  public static final String DELETION_TIME_THRESHOLD_MINUTES = "deletionTimeThresholdMinutes";
  public static final String RUNTIME_CAP_MINUTES = "runtimeCapMinutes";
  public static final String DELETE_SELECT_OPERATIONS = "deleteSelectOperations";
  public static final String STALE_QUERY_THRESHOLD_DAYS = "staleQueryThresholdDays";
  /**
   * The key text differs from the constant name; it carries PurgeConfig's properties-only flag.
   */
  public static final String MANAGED_PROPERTIES_ONLY = "onlyRemoveDisabledManagedProperties";
  public static final String RUN_WITHIN_MINS = "runWithinMins";
  public static final String SCHEDULED_AT_TIME = "scheduledAtTime";
  public static final String RUNNING_AT_TIME = "runningAtTime";
  public static final String DEFAULT_USERNAME = "";
  
  // These defaults are basically the defaults to use if these keys weren't found
  // in the JobDataMap
  public static final long DEFAULT_THRESHOLD_MINS = 86400l;
  /**
   * 1440 minutes is 24 hours; the threshold default above, 86400 minutes, is 60 days.
   */
  public static final long DEFAULT_RUNTIME_CAP_MINS = 1440l;
  public static final boolean DEFAULT_DELETE_SELECT_OPS = true;
  public static final int DEFAULT_STALE_QUERY_THRESHOLD_DAYS = 60;
  public static final boolean DEFAULT_MANAGED_PROPS_ONLY = false;
  /**
   * 180 minutes, a three-hour window after the scheduled time.
   */
  public static final int DEFAULT_RUN_WITHIN_MINS = 180;
}
