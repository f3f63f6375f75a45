// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// the streams of records a client can read.
package com.wellerix.cdx.client;

public enum CdxSourceType {
  CM_SNAPSHOT, CDH5_HIVE_METASTORE, CDH5_HIVE_QUERY_LINEAGE, CDH5_IMPALA_QUERY_LINEAGE,
  CDH5_SPARK_LINEAGE, CDH5_YARN_JOBS, CDH5_OOZIE_WORKFLOWS
}
