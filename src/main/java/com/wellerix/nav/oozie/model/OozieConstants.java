/*
 * Configuration keys and values used to find Oozie services, detect SSL, and recognise
 * Oozie-launched MapReduce jobs.
 */
package com.wellerix.nav.oozie.model;

public class OozieConstants {
  public static final String SERVICE_TYPE = "OOZIE";

  public static final String METADATA_OOZIE_JOB_ID = "oozie.job.id";
  public static final String METADATA_MAPRED_MAPPER_CLASS = "mapred.mapper.class";
  /**
   * Compared with the value under mapred.mapper.class to detect launcher jobs.
   */
  public static final String METADATA_OOZIE_MAPPER_CLASS = "org.apache.oozie.action.hadoop.LauncherMapper";
  public static final String OOZIE_USE_SSL = "oozie_use_ssl";

}
