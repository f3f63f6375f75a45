/*
 * String constants: a service-level key for the Hadoop SSL setting and the type names of the
 * services.
 */
package com.wellerix.nav.utils;

public class Constants {

  // Service level Constants
  public static final String IS_HADOOP_SSL_ENABLED = "hdfs_hadoop_ssl_enabled";

  // Service Types
  public static final String MR_SERVICE_TYPE = "MAPREDUCE";
  public static final String YARN_SERVICE_TYPE = "YARN";
  public static final String HDFS_SERVICE_TYPE = "HDFS";
  public static final String HIVE_SERVICE_TYPE = "HIVE";
  public static final String SQOOP_SERVICE_TYPE = "SQOOP";
  public static final String PIG_SERVICE_TYPE = "PIG";
  public static final String OOZIE_SERVICE_TYPE = "OOZIE";

}
