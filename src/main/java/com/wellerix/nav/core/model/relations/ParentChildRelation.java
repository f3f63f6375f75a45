/*
 * Parent-child containment. Parent setters fill end point 1 and child setters fill end point 2, by
 * id, unlinked identity, entity, type or source. build hands the builder to the private
 * constructor, which fixes the type PARENT_CHILD. The getters read the PARENT role as a single end
 * point and the CHILD role as a possibly multi-valued one.
 */
package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;

import java.util.Collection;

/**
 * Containment of children (end point 2) in one parent (end point 1), e.g. a directory and its
 * files or a table and its columns.
 */
public class ParentChildRelation extends Relation {

  public static Builder<?> builder() {
    return new Impl();
  }

  private ParentChildRelation(Builder<?> builder) {
    super(RelationshipType.PARENT_CHILD, builder);
  }

  public SingleEndPoint getParent() {
    return singleEndPoint(RelationshipRole.PARENT);
  }

  public EndPoint getChildren() {
    return endPoint(RelationshipRole.CHILD);
  }

  @Override
  public Builder<?> cloneBuilder() {
    return fill(new Impl());
  }

  public static class Builder<T extends Builder<T>> extends Relation.Builder<T> {

    public T parentId(Long id) {
      return ep1Ids(single(id));
    }

    /**
     * The parent can be given unlinked only as one identity; children have no unlinked setter.
     */
    public T unlinkedParentId(String identity) {
      return unlinkedEp1Ids(single(identity));
    }

    public T parentType(EntityType type) {
      return ep1Type(type);
    }

    public T parentSourceId(Long sourceId) {
      return ep1SourceId(sourceId);
    }

    public T parentSourceType(SourceType sourceType) {
      return ep1SourceType(sourceType);
    }

    public T parent(Entity parent) {
      return endPoint1(parent);
    }

    public T childId(Long id) {
      return ep2Ids(single(id));
    }

    public T childrenIds(Collection<Long> ids) {
      return ep2Ids(ids);
    }

    public T childType(EntityType type) {
      return ep2Type(type);
    }

    public T childSourceId(Long sourceId) {
      return ep2SourceId(sourceId);
    }

    public T childSourceType(SourceType sourceType) {
      return ep2SourceType(sourceType);
    }

    public T child(Entity child) {
      return endPoint2(child);
    }

    /** Source type of both parent and children. */
    public T sourceType(SourceType sourceType) {
      // Sets the same source type on both end points in one chained call, for a parent and
      // children from one source.
      return ep1SourceType(sourceType).ep2SourceType(sourceType);
    }

    /** Source id of both parent and children. */
    public T sourceId(Long sourceId) {
      return ep1SourceId(sourceId).ep2SourceId(sourceId);
    }

    @Override
    public ParentChildRelation build() {
      return new ParentChildRelation(this);
    }
  }

  /**
   * Gives builder() and cloneBuilder() a concrete builder whose chained setters return Impl.
   */
  private static final class Impl extends Builder<Impl> {
  }
}
