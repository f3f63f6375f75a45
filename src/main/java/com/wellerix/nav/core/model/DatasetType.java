package com.wellerix.nav.core.model;

/**
 * Whether an HDFS dataset entity is a whole dataset or a view (a restricted part) of one.
 */
public enum DatasetType {
  DATASET,
  VIEW
}
