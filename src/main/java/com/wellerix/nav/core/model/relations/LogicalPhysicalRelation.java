/*
 * Links logical entities to their physical realization. The builder maps logical setters to end
 * point 1 and physical setters to end point 2. build gives the builder to the private constructor,
 * which fixes the type LOGICAL_PHYSICAL.
 */
package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;

import java.util.Collection;

/**
 * Links a logical entity (end point 1, e.g. a table or a query) to its physical realization
 * (end point 2, e.g. its directory or the jobs that ran it).
 */
public class LogicalPhysicalRelation extends Relation {

  public static Builder<?> builder() {
    return new Impl();
  }

  private LogicalPhysicalRelation(Builder<?> builder) {
    super(RelationshipType.LOGICAL_PHYSICAL, builder);
  }

  /**
   * Reads end points by the LOGICAL and PHYSICAL roles rather than SOURCE and TARGET.
   */
  public EndPoint getLogical() {
    return endPoint(RelationshipRole.LOGICAL);
  }

  public EndPoint getPhysical() {
    return endPoint(RelationshipRole.PHYSICAL);
  }

  @Override
  public Builder<?> cloneBuilder() {
    return fill(new Impl());
  }

  public static class Builder<T extends Builder<T>> extends Relation.Builder<T> {

    /**
     * The logical end point takes one linked id or a collection of unlinked identities; no method
     * takes several linked logical ids.
     */
    public T logicalId(Long id) {
      return ep1Ids(single(id));
    }

    public T unlinkedLogicalIds(Collection<String> identities) {
      return unlinkedEp1Ids(identities);
    }

    public T logicalType(EntityType type) {
      return ep1Type(type);
    }

    public T logicalSourceId(Long sourceId) {
      return ep1SourceId(sourceId);
    }

    public T logicalSourceType(SourceType sourceType) {
      return ep1SourceType(sourceType);
    }

    /**
     * The physical side accepts one or many ids, linked or unlinked; the single-value forms wrap
     * their argument with single.
     */
    public T physicalId(Long id) {
      return ep2Ids(single(id));
    }

    public T physicalIds(Collection<Long> ids) {
      return ep2Ids(ids);
    }

    public T unlinkedPhysicalId(String identity) {
      return unlinkedEp2Ids(single(identity));
    }

    public T unlinkedPhysicalIds(Collection<String> identities) {
      return unlinkedEp2Ids(identities);
    }

    public T physicalType(EntityType type) {
      return ep2Type(type);
    }

    public T physicalSourceId(Long sourceId) {
      return ep2SourceId(sourceId);
    }

    public T physicalSourceType(SourceType sourceType) {
      return ep2SourceType(sourceType);
    }

    @Override
    public LogicalPhysicalRelation build() {
      return new LogicalPhysicalRelation(this);
    }
  }

  /**
   * Closes the self-referencing generic so chained calls return Impl.
   */
  private static final class Impl extends Builder<Impl> {
  }
}
