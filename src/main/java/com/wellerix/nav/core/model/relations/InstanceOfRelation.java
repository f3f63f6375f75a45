package com.wellerix.nav.core.model.relations;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;

import java.util.Collection;

/**
 * Links a template (end point 1, e.g. an operation) to its instances (end point 2, e.g. the
 * executions of that operation).
 */
public class InstanceOfRelation extends Relation {

  public static Builder<?> builder() {
    return new Impl();
  }

  private InstanceOfRelation(Builder<?> builder) {
    super(RelationshipType.INSTANCE_OF, builder);
  }

  public SingleEndPoint getTemplate() {
    return singleEndPoint(RelationshipRole.SOURCE);
  }

  public EndPoint getInstances() {
    return endPoint(RelationshipRole.TARGET);
  }

  @Override
  public Builder<?> cloneBuilder() {
    return fill(new Impl());
  }

  public static class Builder<T extends Builder<T>> extends Relation.Builder<T> {

    public T templateId(Long id) {
      return ep1Ids(single(id));
    }

    public T templateType(EntityType type) {
      return ep1Type(type);
    }

    public T instanceId(Long id) {
      return ep2Ids(single(id));
    }

    public T instanceIds(Collection<Long> ids) {
      return ep2Ids(ids);
    }

    public T instanceType(EntityType type) {
      return ep2Type(type);
    }

    /** Source type of both template and instances. */
    public T sourceType(SourceType sourceType) {
      return ep1SourceType(sourceType).ep2SourceType(sourceType);
    }

    /** Source id of both template and instances. */
    public T sourceId(Long sourceId) {
      return ep1SourceId(sourceId).ep2SourceId(sourceId);
    }

    @Override
    public InstanceOfRelation build() {
      return new InstanceOfRelation(this);
    }
  }

  private static final class Impl extends Builder<Impl> {
  }
}
