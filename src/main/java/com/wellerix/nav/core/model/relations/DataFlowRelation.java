/*
 * Data-flow relation between sources and targets. Each builder setter renames an inherited end
 * point setter: source methods feed end point 1 and target methods feed end point 2. They take
 * ids, unlinked identities, entities, or the end point's type, source id and source type. build
 * then hands the builder to the private constructor, which fixes the type DATA_FLOW.
 */
package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;

import java.util.Collection;

/**
 * Data moving from sources (end point 1) to targets (end point 2), e.g. files read and written by
 * a job execution.
 */
public class DataFlowRelation extends Relation {

  public static Builder<?> builder() {
    return new Impl();
  }

  private DataFlowRelation(Builder<?> builder) {
    super(RelationshipType.DATA_FLOW, builder);
  }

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
     * Single-value forms wrap their argument with single and reach the same setter as the
     * collection forms, so both kinds fill the same end point.
     */
    public T sourceId(Long id) {
      return ep1Ids(single(id));
    }

    public T sourceIds(Collection<Long> ids) {
      return ep1Ids(ids);
    }

    public T unlinkedSourceId(String identity) {
      return unlinkedEp1Ids(single(identity));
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
     * Passes the entity itself to endPoint1 rather than its id.
     */
    public T source(Entity source) {
      return endPoint1(source);
    }

    public T targetId(Long id) {
      return ep2Ids(single(id));
    }

    public T targetIds(Collection<Long> ids) {
      return ep2Ids(ids);
    }

    public T unlinkedTargetId(String identity) {
      return unlinkedEp2Ids(single(identity));
    }

    public T unlinkedTargetIds(Collection<String> identities) {
      return unlinkedEp2Ids(identities);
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

    public T target(Entity target) {
      return endPoint2(target);
    }

    /**
     * Only calls the inherited method. Declaring it here as public with return type T keeps it
     * callable and chainable on a data-flow builder.
     */
    @Override
    public T operationEndTime(Long operationEndTime) {
      return super.operationEndTime(operationEndTime);
    }

    @Override
    public DataFlowRelation build() {
      return new DataFlowRelation(this);
    }
  }

  /**
   * Fixes T to Impl so builder() and cloneBuilder() have a concrete builder to return.
   */
  private static final class Impl extends Builder<Impl> {
  }
}
