package com.wellerix.nav.persist.impl.processors;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.Builder;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * Mutable wrapper for {@link Relation}
 */
class MutableRelation {

  private final Relation relation;
  /**
   * Null until the first mutation. Until then the getters read the wrapped relation's endpoints.
   */
  private Collection<Long> ep1Ids = null;
  private Collection<Long> ep2Ids = null;
  private boolean isChanged = false;

  MutableRelation(Relation relation) {
    this.relation = relation;
  }

  /**
   * Builds an immutable relation from the current endpoints.
   *
   * @return the relation, or null if all endpoints on either side were removed
   */
  Relation buildRelation() {
    // Unmutated relations are returned as the same instance.
    if (!isChanged) {
      // If the relation was not mutated we safely return the original relation
      return relation;
    }

    Builder<?> builder = relation.cloneBuilder();

      // If all the endpoints points were removed we should remove the relation
      Collection<Long> ep1Ids = getEP1Ids();
      Collection<Long> ep2Ids = getEP2Ids();
      // Null tells the caller to drop the relation because one side has no endpoints left.
      if (ep1Ids.isEmpty() || ep2Ids.isEmpty()) {
        return null;
      }

      builder.ep1Ids(ep1Ids)
         .ep2Ids(ep2Ids);

    return builder.build();
  }

  /**
   * Copies the original endpoints into a set once, so duplicate ids collapse. Marks the relation
   * changed even if the later add or remove alters nothing.
   */
  private Collection<Long> createEndPoints(RelationshipRole relationshipRole) {
    // part of mutation, to make the calculation once
    isChanged = true;
    return Sets.newHashSet(relation.getEndPointIds(relationshipRole));
  }

  void addEp1EntityIds(Set<Long> targetEntityIds) {
    if (ep1Ids == null) {
      ep1Ids = createEndPoints(RelationshipRole.ENDPOINT1);
    }
    ep1Ids.addAll(targetEntityIds);
  }

  void deleteEp1Entity(Node node) {
    if (ep1Ids == null) {
      ep1Ids = createEndPoints(RelationshipRole.ENDPOINT1);
    }
    ep1Ids.remove(node.getEntity().getId());
  }

  void addEp2EntityIds(Collection<Long> targetEntityIds) {
    if (ep2Ids == null) {
      ep2Ids = createEndPoints(RelationshipRole.ENDPOINT2);
    }
    ep2Ids.addAll(targetEntityIds);
  }

  void deleteEp2Entity(Node node) {
    if (ep2Ids == null) {
      ep2Ids = createEndPoints(RelationshipRole.ENDPOINT2);
    }
    ep2Ids.remove(node.getEntity().getId());
  }

  public Long getIdentity() {
    return relation.getId();
  }

  public Relation getRelation() {
    return relation;
  }

  /**
   * After the first mutation this returns the internal set itself, so later changes show through
   * it.
   */
  public Collection<Long> getEP1Ids() {
    return ep1Ids != null ? ep1Ids : relation.getEndPointIds(RelationshipRole.ENDPOINT1);
  }

  public Collection<Long> getEP2Ids() {
    return ep2Ids != null ? ep2Ids : relation.getEndPointIds(RelationshipRole.ENDPOINT2);
  }

}
