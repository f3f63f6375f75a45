package com.wellerix.nav.maintenance.purge.hdfs;

import java.util.List;
import java.util.Set;

/**
 * A batch of entity ids produced by PurgableEntityBatches.
 */
class PurgableEntityBatch {

  Set<Long> entityIdsToPurge;
  List<Long> entityIdsToConsiderForPurge;

  /**
   * Both collections are stored as passed, so the getters return these same objects.
   */
  public PurgableEntityBatch(Set<Long> entityIdsToPurge, List<Long> entityIdsToConsiderForPurge) {
    this.entityIdsToPurge = entityIdsToPurge;
    this.entityIdsToConsiderForPurge = entityIdsToConsiderForPurge;
  }

  /**
   * Entity ids of the batch that cleared the relation check and can be purged.
   */
  public Set<Long> getEntityIdsToPurge() {
    return entityIdsToPurge;
  }

  /**
   * Parent entity ids held back from purging because one of their children is part of
   * this batch, in the original query order.
   */
  public List<Long> getEntityIdsToConsiderForPurge() {
    return entityIdsToConsiderForPurge;
  }

}
