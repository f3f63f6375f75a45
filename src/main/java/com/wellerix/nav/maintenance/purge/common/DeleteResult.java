package com.wellerix.nav.maintenance.purge.common;

import com.wellerix.nav.core.model.Relation;

import java.util.Set;

/**
 * Result of deleting relations, holding the IDs of the relations to delete,
 * the IDs of endpoint one to delete and the relations to update.
 */
public class DeleteResult {
  private final Set<Long> relationsToDelete;
  private final Set<Long> ep1IdsToDelete;
  private final Set<Relation> relationsToUpdate;

  public DeleteResult(
      Set<Long> relationsToDelete,
      Set<Long> ep1IdsToDelete,
      Set<Relation> relationsToUpdate) {
    this.relationsToDelete = relationsToDelete;
    this.ep1IdsToDelete = ep1IdsToDelete;
    this.relationsToUpdate = relationsToUpdate;
  }

  public Set<Long> getRelationsToDelete() {
    return relationsToDelete;
  }

  public Set<Long> getEp1IdsToDelete() {
    return ep1IdsToDelete;
  }

  public Set<Relation> getRelationsToUpdate() {
    return relationsToUpdate;
  }
}
