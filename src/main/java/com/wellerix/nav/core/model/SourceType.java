package com.wellerix.nav.core.model;

/**
 * Kind of metadata source (one service of a cluster, or a source shared by all clusters).
 */
public enum SourceType {
  HDFS,
  HIVE,
  IMPALA,
  YARN,
  MAPREDUCE,
  OOZIE,
  PIG,
  SQOOP,
  SPARK,
  S3,
  CLUSTER,
  SDK,
  LOCAL,
  NONE;

  /**
   * Global sources (S3, the cluster source) belong to no cluster: their identity is built from the
   * service name alone.
   */
  public boolean isGlobal() {
    return this == S3 || this == CLUSTER;
  }
}
