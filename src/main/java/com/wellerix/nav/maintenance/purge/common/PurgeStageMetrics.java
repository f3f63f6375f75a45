package com.wellerix.nav.maintenance.purge.common;

import org.joda.time.Instant;

/**
 * Per-stage counters. markStart and markEnd must both be called before toString.
 */
public class PurgeStageMetrics {

  private long entitiesDeleted;
  private long relationsDeleted;
  private Instant start;
  private Instant end;
  private String toStringLiteral = "Following were purged %n"
    + "Entitied deleted : %s%n" + "Relations deleted : %s%n"
    + "Duration : %s minutes";

  /**
   * Instantiate a new {@link PurgeStageMetrics} object
   */
  public PurgeStageMetrics() {

  }

  /**
   * Mark end of the execution of the current stage
   */
  public void markEnd() {
    end = Instant.now();
  }

  /**
   * Mark start of the execution of the current stage
   */
  public void markStart() {

    start = Instant.now();
  }

  /**
   * Increment the entities deleted by the numEntitiesDeleted
   *
   * @param numEntitiesDeleted
   */
  public void addEntitiesDeleted(long numEntitiesDeleted) {
    // Running totals. Nothing here resets them.
    entitiesDeleted = entitiesDeleted + numEntitiesDeleted;
  }

  /**
   * Increment the relations deleted by the numRelationsDeleted
   *
   * @param numRelationsDeleted
   */
  public void addRelationsDeleted(long numRelationsDeleted) {
    relationsDeleted = relationsDeleted + numRelationsDeleted;
  }

  public long getEntitiesDeleted() {
    return entitiesDeleted;
  }

  public long getRelationsDeleted() {
    return relationsDeleted;
  }

  @Override
  public String toString() {
    // Whole minutes, truncated: 90 seconds reports 1. A missing start or end throws here.
    long duration = (end.getMillis() - start.getMillis()) / (60 * 1000);
    return String.format(toStringLiteral, entitiesDeleted, relationsDeleted,
      duration);
  }
}
