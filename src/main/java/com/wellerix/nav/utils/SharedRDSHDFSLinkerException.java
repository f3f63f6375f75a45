package com.wellerix.nav.utils;

/**
 * Raised when a table's HDFS source cannot be told apart because several Hive services share one
 * metastore database.
 */
public class SharedRDSHDFSLinkerException extends RuntimeException {

  public SharedRDSHDFSLinkerException() {
    super("Several Hive sources share the metastore; the HDFS source is ambiguous.");
  }
}
