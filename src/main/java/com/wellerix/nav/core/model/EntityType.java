package com.wellerix.nav.core.model;

/**
 * Kind of a metadata entity, stored in the Solr "type" field.
 */
public enum EntityType {
  FILE,
  DIRECTORY,
  DATABASE,
  TABLE,
  VIEW,
  FIELD,
  PARTITION,
  DATASET,
  OPERATION,
  OPERATION_EXECUTION,
  SUB_OPERATION,
  SOURCE,
  S3BUCKET,
  CLUSTER_INSTANCE,
  CLUSTER_TEMPLATE,
  UNKNOWN
}
