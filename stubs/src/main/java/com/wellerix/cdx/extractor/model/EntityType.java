// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// the kinds of things a record describes.
package com.wellerix.cdx.extractor.model;

public enum EntityType {
  DATABASE, DATASET, DIRECTORY, FIELD, FILE, OPERATION_EXECUTION, PARTITION, SERVICE, TABLE, VIEW,
  UNKNOWN
}
