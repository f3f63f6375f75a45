package com.wellerix.nav.core.model;

import com.wellerix.nav.search.SchemaField;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A typed edge between two end points, stored as one document of the relation collection. Each end
 * point holds linked entity ids, unlinked entity identities (not yet resolved to ids), an entity
 * type and a source id and type. End points are addressed by role: ENDPOINT1 and the first role of
 * each relationship type (PARENT, SOURCE, LOGICAL) select end point 1, the others end point 2.
 * Relations are immutable; they are made with a builder and changed through {@link #cloneBuilder()}.
 */
public abstract class Relation {

  public enum RelationshipRole {
    ENDPOINT1(SchemaField.ENDPOINT1_IDS),
    ENDPOINT2(SchemaField.ENDPOINT2_IDS),
    PARENT(SchemaField.ENDPOINT1_IDS),
    CHILD(SchemaField.ENDPOINT2_IDS),
    SOURCE(SchemaField.ENDPOINT1_IDS),
    TARGET(SchemaField.ENDPOINT2_IDS),
    LOGICAL(SchemaField.ENDPOINT1_IDS),
    PHYSICAL(SchemaField.ENDPOINT2_IDS);

    private final SchemaField schemaField;

    RelationshipRole(SchemaField schemaField) {
      this.schemaField = schemaField;
    }

    /** The end point field of the role: ENDPOINT1_IDS or ENDPOINT2_IDS. */
    public SchemaField getSchemaField() {
      return schemaField;
    }

    /** The role of the other end point, e.g. CHILD for PARENT. */
    public RelationshipRole getInverseRole() {
      switch (this) {
        case ENDPOINT1: return ENDPOINT2;
        case ENDPOINT2: return ENDPOINT1;
        case PARENT: return CHILD;
        case CHILD: return PARENT;
        case SOURCE: return TARGET;
        case TARGET: return SOURCE;
        case LOGICAL: return PHYSICAL;
        default: return LOGICAL;
      }
    }

    private boolean isEndpoint1() {
      return schemaField == SchemaField.ENDPOINT1_IDS;
    }
  }

  public enum RelationshipType {
    PARENT_CHILD(RelationshipRole.PARENT, RelationshipRole.CHILD),
    DATA_FLOW(RelationshipRole.SOURCE, RelationshipRole.TARGET),
    INSTANCE_OF(RelationshipRole.SOURCE, RelationshipRole.TARGET),
    LOGICAL_PHYSICAL(RelationshipRole.LOGICAL, RelationshipRole.PHYSICAL),
    CONTROL_FLOW(RelationshipRole.SOURCE, RelationshipRole.TARGET),
    ALIAS(RelationshipRole.ENDPOINT1, RelationshipRole.ENDPOINT2),
    CONJOINT(RelationshipRole.ENDPOINT1, RelationshipRole.ENDPOINT2);

    private final RelationshipRole endpoint1Role;
    private final RelationshipRole endpoint2Role;

    RelationshipType(RelationshipRole endpoint1Role, RelationshipRole endpoint2Role) {
      this.endpoint1Role = endpoint1Role;
      this.endpoint2Role = endpoint2Role;
    }

    public RelationshipRole getEndpoint1Role() {
      return endpoint1Role;
    }

    public RelationshipRole getEndpoint2Role() {
      return endpoint2Role;
    }
  }

  /** An end point holding several entity ids. */
  public static class EndPoint {
    private final Collection<Long> entityIds;

    EndPoint(Collection<Long> entityIds) {
      this.entityIds = entityIds;
    }

    public Collection<Long> getEntityIds() {
      return entityIds;
    }
  }

  /** An end point holding at most one entity id. */
  public static class SingleEndPoint {
    private final Long entityId;

    SingleEndPoint(Long entityId) {
      this.entityId = entityId;
    }

    public Long getEntityId() {
      return entityId;
    }
  }

  /** The values of one end point; mutable in builders, copied into immutable sets by build(). */
  private static final class Ends {
    Collection<Long> ids = ImmutableSet.of();
    Collection<String> unlinkedIds = ImmutableSet.of();
    EntityType type;
    SourceType sourceType;
    Long sourceId;

    Ends copy() {
      Ends c = new Ends();
      c.ids = ImmutableSet.copyOf(ids);
      c.unlinkedIds = ImmutableSet.copyOf(unlinkedIds);
      c.type = type;
      c.sourceType = sourceType;
      c.sourceId = sourceId;
      return c;
    }

    List<Object> values() {
      return Lists.<Object>newArrayList(ids, unlinkedIds, type, sourceType, sourceId);
    }
  }

  private final RelationshipType type;
  private final Long id;
  private final Ends ep1;
  private final Ends ep2;
  private final boolean unlinked;
  private final boolean partial;
  private final boolean propagatable;
  private final boolean userSpecified;
  private final Long propagatorId;
  private final Long operationEndTime;
  private final String extractorRunId;
  private final String namespace;

  protected Relation(RelationshipType type, Builder<?> builder) {
    this.type = type;
    this.id = builder.id;
    this.ep1 = builder.ep1.copy();
    this.ep2 = builder.ep2.copy();
    this.unlinked = builder.unlinked;
    this.partial = builder.partial;
    this.propagatable = builder.propagatable;
    this.userSpecified = builder.userSpecified;
    this.propagatorId = builder.propagatorId;
    this.operationEndTime = builder.operationEndTime;
    this.extractorRunId = builder.extractorRunId;
    this.namespace = builder.namespace;
  }

  public RelationshipType getType() {
    return type;
  }

  @JsonProperty("identity")
  public Long getId() {
    return id;
  }

  private Ends ends(RelationshipRole role) {
    return role.isEndpoint1() ? ep1 : ep2;
  }

  public Collection<Long> getEndPointIds(RelationshipRole role) {
    return ends(role).ids;
  }

  /** The only linked id of the end point, null if it has none; fails if it has several. */
  public Long getEndPointId(RelationshipRole role) {
    return Iterables.getOnlyElement(ends(role).ids, null);
  }

  public Collection<String> getUnlinkedEndPointIds(RelationshipRole role) {
    return ends(role).unlinkedIds;
  }

  /** The only unlinked id of the end point, null if it has none; fails if it has several. */
  public String getUnlinkedEndPointId(RelationshipRole role) {
    return Iterables.getOnlyElement(ends(role).unlinkedIds, null);
  }

  /** The unlinked ids of both end points. */
  public Collection<String> getUnlinkedEndPointIds() {
    return ImmutableSet.<String>builder().addAll(ep1.unlinkedIds).addAll(ep2.unlinkedIds).build();
  }

  public EntityType getEndPointType(RelationshipRole role) {
    return ends(role).type;
  }

  public SourceType getEndPointSourceType(RelationshipRole role) {
    return ends(role).sourceType;
  }

  public Long getEndPointSourceId(RelationshipRole role) {
    return ends(role).sourceId;
  }

  public boolean isUnlinked() {
    return unlinked;
  }

  public boolean isPartial() {
    return partial;
  }

  public boolean isPropagatable() {
    return propagatable;
  }

  public boolean isUserSpecified() {
    return userSpecified;
  }

  public Long getPropagatorId() {
    return propagatorId;
  }

  public Long getOperationEndTime() {
    return operationEndTime;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }

  protected EndPoint endPoint(RelationshipRole role) {
    return new EndPoint(getEndPointIds(role));
  }

  protected SingleEndPoint singleEndPoint(RelationshipRole role) {
    return new SingleEndPoint(getEndPointId(role));
  }

  /**
   * Checks the relation can be stored: an end point with linked ids must carry its entity type,
   * and a parent-child, instance-of or logical-physical relation has at most one parent, template
   * or logical end point (linked or unlinked).
   *
   * @throws IllegalStateException if it cannot
   */
  public void validate() {
    Preconditions.checkState(ep1.ids.isEmpty() || ep1.type != null,
        "%s relation %s has no entity type for its %s end point.", type, id, type.getEndpoint1Role());
    Preconditions.checkState(ep2.ids.isEmpty() || ep2.type != null,
        "%s relation %s has no entity type for its %s end point.", type, id, type.getEndpoint2Role());
    if (type == RelationshipType.PARENT_CHILD || type == RelationshipType.INSTANCE_OF
        || type == RelationshipType.LOGICAL_PHYSICAL) {
      Preconditions.checkState(ep1.ids.size() <= 1 && ep1.unlinkedIds.size() <= 1,
          "%s relation %s has more than one %s end point.", type, id, type.getEndpoint1Role());
    }
  }

  /** A builder of the same relation type holding all the values of this relation. */
  public abstract Builder<?> cloneBuilder();

  /** Fills the given fresh builder with the values of this relation. */
  protected <B extends Builder<?>> B fill(B target) {
    Builder<?> builder = target;
    builder.id = id;
    builder.ep1 = ep1.copy();
    builder.ep2 = ep2.copy();
    builder.unlinked = unlinked;
    builder.partial = partial;
    builder.propagatable = propagatable;
    builder.userSpecified = userSpecified;
    builder.propagatorId = propagatorId;
    builder.operationEndTime = operationEndTime;
    builder.extractorRunId = extractorRunId;
    builder.namespace = namespace;
    return target;
  }

  private List<Object> values() {
    List<Object> values = Lists.<Object>newArrayList(getClass(), type, id, unlinked, partial,
        propagatable, userSpecified, propagatorId, operationEndTime, extractorRunId, namespace);
    values.addAll(ep1.values());
    values.addAll(ep2.values());
    return values;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Relation && values().equals(((Relation) o).values());
  }

  @Override
  public int hashCode() {
    return values().hashCode();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("id", id).add("type", type)
        .add("ep1Ids", ep1.ids).add("unlinkedEp1Ids", ep1.unlinkedIds)
        .add("ep2Ids", ep2.ids).add("unlinkedEp2Ids", ep2.unlinkedIds).toString();
  }

  /**
   * Fluent builder of a relation; T is the concrete builder type returned by every setter.
   * Collections passed in are copied by build(), so one builder can build several relations.
   */
  public abstract static class Builder<T extends Builder<T>> {
    private Long id;
    private Ends ep1 = new Ends();
    private Ends ep2 = new Ends();
    private boolean unlinked;
    private boolean partial;
    private boolean propagatable;
    private boolean userSpecified;
    private Long propagatorId;
    private Long operationEndTime;
    private String extractorRunId;
    private String namespace;

    @SuppressWarnings("unchecked")
    protected T self() {
      return (T) this;
    }

    public abstract Relation build();

    public T id(long id) {
      this.id = id;
      return self();
    }

    public T ep1Ids(Collection<Long> ids) {
      ep1.ids = ids == null ? ImmutableSet.<Long>of() : ids;
      return self();
    }

    public T ep2Ids(Collection<Long> ids) {
      ep2.ids = ids == null ? ImmutableSet.<Long>of() : ids;
      return self();
    }

    /** Sets the linked ids of the end point of the given role. */
    public T epIds(RelationshipRole role, Collection<Long> ids) {
      return role.isEndpoint1() ? ep1Ids(ids) : ep2Ids(ids);
    }

    /** Sets the linked ids of end point 2 to the ids of the given entities. */
    public T ep2(Collection<? extends Entity> entities) {
      List<Long> ids = Lists.newArrayListWithCapacity(entities.size());
      for (Entity e : entities) {
        ids.add(e.getId());
      }
      return ep2Ids(ids);
    }

    public T unlinkedEp1Ids(Collection<String> ids) {
      ep1.unlinkedIds = ids == null ? ImmutableSet.<String>of() : ids;
      return self();
    }

    public T unlinkedEp2Ids(Collection<String> ids) {
      ep2.unlinkedIds = ids == null ? ImmutableSet.<String>of() : ids;
      return self();
    }

    public T ep1Type(EntityType type) {
      ep1.type = type;
      return self();
    }

    public T ep2Type(EntityType type) {
      ep2.type = type;
      return self();
    }

    public T ep1SourceType(SourceType sourceType) {
      ep1.sourceType = sourceType;
      return self();
    }

    public T ep2SourceType(SourceType sourceType) {
      ep2.sourceType = sourceType;
      return self();
    }

    public T ep1SourceId(Long sourceId) {
      ep1.sourceId = sourceId;
      return self();
    }

    public T ep2SourceId(Long sourceId) {
      ep2.sourceId = sourceId;
      return self();
    }

    public T isUnlinked(boolean unlinked) {
      this.unlinked = unlinked;
      return self();
    }

    public T isPartial(boolean partial) {
      this.partial = partial;
      return self();
    }

    public T isPropagatable(boolean propagatable) {
      this.propagatable = propagatable;
      return self();
    }

    public T isUserSpecified(boolean userSpecified) {
      this.userSpecified = userSpecified;
      return self();
    }

    public T propagatorId(Long propagatorId) {
      this.propagatorId = propagatorId;
      return self();
    }

    public T extractorRunId(String extractorRunId) {
      this.extractorRunId = extractorRunId;
      return self();
    }

    public T namespace(String namespace) {
      this.namespace = namespace;
      return self();
    }

    protected T operationEndTime(Long operationEndTime) {
      this.operationEndTime = operationEndTime;
      return self();
    }

    /** Sets end point 1 to the given entity: its id, type, source type and source id. */
    protected T endPoint1(Entity e) {
      return ep1Ids(single(e.getId())).ep1Type(e.getType()).ep1SourceType(e.getSourceType())
          .ep1SourceId(e.getSourceId());
    }

    /** Sets end point 2 to the given entity: its id, type, source type and source id. */
    protected T endPoint2(Entity e) {
      return ep2Ids(single(e.getId())).ep2Type(e.getType()).ep2SourceType(e.getSourceType())
          .ep2SourceId(e.getSourceId());
    }

    /** A one-element collection, or an empty one for null. */
    protected static <V> Collection<V> single(V value) {
      return value == null ? Collections.<V>emptySet() : Collections.singleton(value);
    }
  }
}
