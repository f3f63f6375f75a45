// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// the state of a cluster in a snapshot.
package com.wellerix.cdx.extractor.model;

public enum ClusterStatus {
  RUNNING, SHUTDOWN_INITIATED
}
