package com.wellerix.nav.hdfs.upgrade;

import com.wellerix.nav.hdfs.extractor.VersionString;

/**
 * Representation of an upgrade task type. New tasks should be added and not
 * modified to ensure that the upgrade status for an entity is correctly
 * preserved.
 *
 * Tasks run in the order they are declared here and in which they were
 * first added to the state.
 *
 * NOTE: Because the way that we handle task execution, it is imperative that
 * we ensure the upgrades are idempotent, since a task may be ran again.
 */
public enum TaskType {
  /**
   * Declaration order is both the execution order and the positional key matched against saved
   * state. New constants go at the end, and existing ones must not be reordered or removed.
   */
  SET_MISSING_ATTRIBUTES(VersionString.of("2.4.0")),
  UNDELETE(VersionString.of("2.4.0")),
  BLOCK_SIZE(VersionString.of("2.4.0")),
  REPLICATION_COUNT(VersionString.of("2.4.0")),
  UPDATE_XATTRS(VersionString.of("2.10.0"));

  private final VersionString minNavVersion;

  private TaskType(VersionString minNavVersion) {
    this.minNavVersion = minNavVersion;
  }

  public VersionString getMinNavVersion() {
    return minNavVersion;
  }
}
