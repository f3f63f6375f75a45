package com.wellerix.nav.persist.impl.processors;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A node in a directed graph.
 * Each node represents an entity and holds its relation to other entities.
 * Each node holds entities for which it is an ep1 of a relation and entities for which it is
 * ep2 of a relation.
 */
class Node {
  private Entity entity;
  // Mapping from relation id to relation object, of relations for which this node
  // is an ep1
  private Map<Long, MutableRelation> ep1OfRelations = Maps.newHashMap();
  // Mapping from relation id to relation object, of relations for which this node
  // is an ep2
  private Map<Long, MutableRelation> ep2OfRelations = Maps.newHashMap();
  private String parentPath;
  private String path;

  Node(Entity entity) {
    this.entity = entity;
    // An FSEntity whose path has no parent, such as the root, gets a null parent path.
    this.parentPath = entity instanceof FSEntity ? getParentPath((FSEntity) entity).orNull() : null;
    this.path = entity instanceof FSEntity ? ((FSEntity)entity).getFileSystemPath() : null;
  }

  private Optional<String> getParentPath(FSEntity fsEntity) {
    String path = fsEntity.getFileSystemPath();
    return HdfsExtractorUtils.getParentPath(path);
  }

  void addEp1OfRelation(MutableRelation relation) {
    // Keyed by relation id, so adding the same relation twice keeps a single entry.
    ep1OfRelations.put(relation.getIdentity(), relation);
  }

  void deleteEp1OfRelation(MutableRelation relation) {
    ep1OfRelations.remove(relation.getIdentity());
  }

  void addEp2OfRelation(MutableRelation relation) {
    ep2OfRelations.put(relation.getIdentity(), relation);
  }

  void deleteEp2OfRelation(MutableRelation relation) {
    ep2OfRelations.remove(relation.getIdentity());
  }

  Entity getEntity() {
    return entity;
  }

  boolean isEntityOfType(EntityType type) {
    return entity.getType() == type;
  }

  Collection<MutableRelation> getEp1OfRelations() {
    // This is a live view of the map. Adding or deleting relations on this node while iterating it
    // throws ConcurrentModificationException.
    return ep1OfRelations.values();
  }

  Collection<MutableRelation> getEp2OfRelations() {
    return ep2OfRelations.values();
  }

  public String getParentPath() {
    return parentPath;
  }

  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    // String representation of a node.
    // If the given entity is FSEntity, we want to show the path, for other cases we
    // will use the original name
    String name = path != null ? path : entity.getOriginalName();
    return String.format("Type: [%1$s], Name: [%2$s], Id: [%3$s]", entity.getClass().getSimpleName(), name, entity.getIdentity());
  }

  /**
   * Checks whether the node lies at the edge of the flow graph.
   *
   * @return true if there is no flow relation on the ep1 side or on the ep2 side of this node
   */
  public boolean isEdgeNode() {
    // True when either side lacks a flow. For example, a node with only incoming data flow is an
    // edge node.
    return !doesFlowExist(ep1OfRelations.values()) || !doesFlowExist(ep2OfRelations.values());
  }

  public boolean doesFlowExist(Collection<MutableRelation> epOfRelations) {
    boolean isFlowExists = false;
    for (MutableRelation relation : epOfRelations) {
      RelationshipType type = relation.getRelation().getType();
      // Only DATA_FLOW and CONTROL_FLOW count as flow. Relations such as ALIAS or PARENT_CHILD do
      // not.
      if (type == RelationshipType.DATA_FLOW || type == RelationshipType.CONTROL_FLOW) {
        isFlowExists = true;
        break;
      }
    }
    return isFlowExists;
  }

  Collection<MutableRelation> getChildRelations() {
    // PARENT_CHILD relations where this node is ep1, that is, links to its children.
    return getRelations(ep1OfRelations.values(), ImmutableSet.of(RelationshipType.PARENT_CHILD), null);
  }

  Collection<MutableRelation> getOutgoingRelations() {
    // Every relation where this node is ep1, except PARENT_CHILD.
    return getRelations(ep1OfRelations.values(), null, ImmutableSet.of(RelationshipType.PARENT_CHILD));
  }

  /**
   * Get filtered relations according to a white list and black list
   * If the whitelist is not null, includes only relations that are in the white list
   * If the blacklist is not null, excludes relations that are in the black list
   */
  private Collection<MutableRelation> getRelations(Collection<MutableRelation> relations, Set<RelationshipType> include, Set<RelationshipType> exclude) {
    // A new set, so callers may change the node's relations while holding the result.
    Set<MutableRelation> ret = Sets.newHashSet();
    for (MutableRelation mutableRelation : relations) {
      RelationshipType type = mutableRelation.getRelation().getType();

      // The exclude list is checked first, so a type in both lists is left out.
      if (exclude != null && exclude.contains(type)) {
        continue;
      }
      if (include != null && !include.contains(type)) {
        continue;
      }

      ret.add(mutableRelation);
    }
    return ret;
  }

  static class EntityTypePredicate implements Predicate<Node> {
    EntityType type;

    EntityTypePredicate(EntityType type) {
      this.type = type;
    }

    @Override
    public boolean apply(Node node) {
      return node.isEntityOfType(type);
    }
  }

  static class RelationTypePredicate implements Predicate<MutableRelation> {
    private final RelationshipType relationType;

    RelationTypePredicate(RelationshipType type) {
      relationType = type;
    }

    @Override
    public boolean apply(MutableRelation relation) {
      return relation.getRelation().getType() == relationType;
    }
  }

  static class SourceTypePredicate implements Predicate<Node> {
    private final SourceType sourceType;

    SourceTypePredicate(SourceType type) {
      sourceType = type;
    }

    @Override
    public boolean apply(Node node) {
      return node.getEntity().getSourceType() == sourceType;
    }
  }

}
