// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// the kinds of services a snapshot names.
package com.wellerix.cdx.extractor.model;

public enum ServiceType {
  HDFS, HIVE, IMPALA, YARN, OOZIE, SPARK_ON_YARN, SPARK2_ON_YARN
}
