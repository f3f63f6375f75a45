package com.wellerix.nav.core.model;

/**
 * Storage format of the files of an HDFS dataset.
 */
public enum FileFormat {
  AVRO,
  PARQUET,
  CSV,
  JSON,
  INPUTFORMAT
}
