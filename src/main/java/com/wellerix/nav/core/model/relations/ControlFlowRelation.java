/*
 * Control-flow relation. Its builder's setters name the two end points as sources and targets and
 * forward to the inherited end point 1 and 2 setters. build passes the builder to the private
 * constructor, which fixes the type CONTROL_FLOW.
 */
package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;

import java.util.Collection;

/**
 * Sources (end point 1) that steer but do not feed targets (end point 2), e.g. columns used in a
 * query's predicates.
 */
public class ControlFlowRelation extends Relation {

  public static Builder<?> builder() {
    return new Impl();
  }

  private ControlFlowRelation(Builder<?> builder) {
    super(RelationshipType.CONTROL_FLOW, builder);
  }

  /**
   * Reads end point 1 under the SOURCE role, and getTargets reads end point 2 under TARGET,
   * matching the builder's mapping.
   */
  public EndPoint getSources() {
    return endPoint(RelationshipRole.SOURCE);
  }

  public EndPoint getTargets() {
    return endPoint(RelationshipRole.TARGET);
  }

  @Override
  public Builder<?> cloneBuilder() {
    return fill(new Impl());
  }

  public static class Builder<T extends Builder<T>> extends Relation.Builder<T> {

    /**
     * Sources can be given only as collections: linked by id here, or unlinked by identity below.
     * A single source id needs a one-element collection.
     */
    public T sourceIds(Collection<Long> ids) {
      return ep1Ids(ids);
    }

    public T unlinkedSourceIds(Collection<String> identities) {
      return unlinkedEp1Ids(identities);
    }

    public T sourceType(EntityType type) {
      return ep1Type(type);
    }

    public T sourceSourceId(Long sourceId) {
      return ep1SourceId(sourceId);
    }

    public T sourceSourceType(SourceType sourceType) {
      return ep1SourceType(sourceType);
    }

    /**
     * Wraps the one id with single and sends it to the same setter as targetIds.
     */
    public T targetId(Long id) {
      return ep2Ids(single(id));
    }

    public T targetIds(Collection<Long> ids) {
      return ep2Ids(ids);
    }

    public T targetType(EntityType type) {
      return ep2Type(type);
    }

    public T targetSourceId(Long sourceId) {
      return ep2SourceId(sourceId);
    }

    public T targetSourceType(SourceType sourceType) {
      return ep2SourceType(sourceType);
    }

    @Override
    public ControlFlowRelation build() {
      return new ControlFlowRelation(this);
    }
  }

  private static final class Impl extends Builder<Impl> {
  }
}
