package com.wellerix.nav.lineage.api;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.lineage.LineageContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.swagger.annotations.ApiModel;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A node in the lineage graph. Contains the parents and children of this node.
 */
@ApiModel(description = "A LineageNode class to serialize and return to api clients. " +
    "Contains information that are needed for api client (including UI) to consume lineage.")
public class LineageNode {
  private static final Logger LOG = LoggerFactory.getLogger(LineageNode.class);

  /**
   * -1 means the count has not been captured yet. The serializer leaves collapsedChildCount out
   * while it holds this value.
   */
  public static final int DEFAULT_COLLAPSED_PC_RELATION_CHILD_COUNT = -1;

  private final Long id;
  private Entity entity;
  private boolean isRequestedEntity;
  private boolean isSeedEntity;
  private boolean capacityLimitReached;
  private int collapsedPcRelationChildCount = DEFAULT_COLLAPSED_PC_RELATION_CHILD_COUNT;
  /**
   * Maps are keyed by relation type and iterate in enum order. A key can map to an empty set if
   * every id given to an add call was this node's own id.
   */
  private Map<RelationshipType, Set<LineageLink>> parents =
      Maps.newEnumMap(RelationshipType.class);
  private Map<RelationshipType, Set<LineageLink>> children =
      Maps.newEnumMap(RelationshipType.class);

  /**
   * The id comes from the entity, so the entity must already carry a non-null id.
   */
  public LineageNode(Entity entity) {
    Preconditions.checkNotNull(entity);
    this.entity = entity;
    this.id = entity.getId();
    Preconditions.checkNotNull(id);
  }

  /**
   * Leaves entity null. toString and the serializer read the entity, so it must be set before
   * either is used.
   */
  public LineageNode(Long id) {
    Preconditions.checkNotNull(id);
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  /**
   * @see #entity
   */
  public Entity getEntity() {
    return entity;
  }

  /**
   * Sets the metadata associated with this entity id.
   */
  public void setEntity(Entity entity) {
    this.entity = entity;
  }

  /**
   * Can be captured only once; a second call throws IllegalStateException. It records the
   * PARENT_CHILD child count at this moment, 0 if there are none, and later adds or removes do not
   * update it.
   */
  public void captureCollapsedPcRelationChildCount() {
    Preconditions.checkState(collapsedPcRelationChildCount == DEFAULT_COLLAPSED_PC_RELATION_CHILD_COUNT);
    collapsedPcRelationChildCount = getChildrenByType(RelationshipType.PARENT_CHILD).size();
  }

  public int getCollapsedPcRelationChildCount() {
    return collapsedPcRelationChildCount;
  }

  /**
   * @see #capacityLimitReached
   */
  public boolean isCapacityLimitReached() {
    return capacityLimitReached;
  }

  /**
   * One-way flag; nothing clears it.
   */
  public void setCapacityLimitReached() {
    this.capacityLimitReached = true;
  }

  /**
   * @return the collection of parents as a map of relation type to its corresponding parent link.
   */
  public Map<RelationshipType, Set<LineageLink>> getParents() {
    // Only the map is read-only; its values are the live sets held by this node.
    return Collections.unmodifiableMap(parents);
  }

  public Set<LineageLink> getParentsByType(RelationshipType relType) {
    Preconditions.checkNotNull(relType);
    Set<LineageLink> parentIds = parents.get(relType);
    // Returns an immutable empty set when the type has no parents.
    return parentIds == null ? Collections.<LineageLink>emptySet() :  Collections.unmodifiableSet(parentIds);
  }

  /**
   * Gets the parents which have the provided relationshipTypes.
   *
   * @param relType the first relation type
   * @param rest    the rest of the relation types.
   * @return the parent links for each requested relationship type
   */
  public Map<RelationshipType, Set<LineageLink>> getParents(RelationshipType relType,
                                                            RelationshipType... rest) {
    Preconditions.checkNotNull(relType);
    Map<RelationshipType, Set<LineageLink>> parentIds = Maps.newEnumMap(RelationshipType.class);
    parentIds.put(relType, getParentsByType(relType));
    // rest may be passed as an explicit null. Every requested type gets an entry, even when its
    // set is empty.
    if (rest != null) {
      for (RelationshipType restType : rest) {
        parentIds.put(restType, getParentsByType(restType));
      }
    }
    return parentIds;
  }

  /**
   * Returns all parent ids.
   *
   * @return the parent links of all relationship types as a set.
   */
  public Set<LineageLink> getAllParentIds() {
    return Util.getLineageLinks(parents);
  }

  /**
   *
   * @return all children and parents links of the node.
   */
  public Set<LineageLink> getAllRelatedIds() {
    // A view over two fresh sets. A neighbor that is both parent and child appears once, because
    // links compare by id.
    return Sets.union(getAllParentIds(), getAllChildrenIds());
  }


  public void addParent(RelationshipType relType, Long parentId) {
    addParent(relType, Collections.singleton(parentId));
  }

  public void addParent(RelationshipType relType, Collection<Long> parentIds) {
    addParent(relType, parentIds, LineageLink.DEFAULT_CREATOR);
  }

  /**
   * Adds links pointing to one or more parents.
   *
   * @param relType the relation that holds between node and each parent (e.g. data flow).
   * @param parentIds the parent nodes' ids.
   */
  public void addParent(RelationshipType relType, Collection<Long> parentIds,
                                   LineageLinkCreator linkCreator) {
    // Null or empty input does nothing and creates no key.
    if (CollectionUtils.isEmpty(parentIds)) {
      return;
    }
    if (!parents.containsKey(relType)) {
      parents.put(relType, Sets.<LineageLink>newHashSet());
    }
    Set<LineageLink> links = parents.get(relType);
    for (Long parentId : parentIds) {
      // A link to itself is skipped and logged with a stack trace, not thrown.
      if (id.equals(parentId)) {
        LOG.warn(id + " getting added as parent", new Throwable());
      } else {
        // If the id is already linked, the existing link and its flags are kept and the new link
        // is dropped.
        links.add(linkCreator.create(parentId));
      }
    }
  }

  /**
   * Same as addParent: builds a plain link through the default creator.
   */
  public void addParentLinks(RelationshipType relType, Long parentId) {
    addParent(relType, Collections.singleton(parentId));
  }

  /**
   * Adds links pointing to one or more parents.
   *
   * @param relType the relation that holds between node and each parent (e.g. data flow).
   * @param parentIds the parent nodes' ids.
   */
  public void addParentLinks(RelationshipType relType, Collection<LineageLink> parentIds) {
    if (CollectionUtils.isEmpty(parentIds)) {
      return;
    }
    if (!parents.containsKey(relType)) {
      parents.put(relType, Sets.<LineageLink>newHashSet());
    }
    Set<LineageLink> links = parents.get(relType);
    for (LineageLink parentId : parentIds) {
      if (id.equals(parentId.getId())) {
        LOG.warn(id + " getting added as parent", new Throwable());
      } else {
        // The caller's link object is stored as given, not copied.
        links.add(parentId);
      }
    }
  }

  /**
   * relType must already have parents, or this throws NullPointerException. The key is dropped
   * once its set is empty, so isHangingNode can see the node as unlinked.
   */
  public void removeParent(RelationshipType relType, LineageLink parentId) {
    parents.get(relType).remove(parentId);
    if (parents.get(relType).isEmpty()) {
      parents.remove(relType);
    }
  }

  /**
   * @return the collection of children as a map of relation type to its corresponding children links.
   */
  public Map<RelationshipType, Set<LineageLink>> getChildren() {
    return Collections.unmodifiableMap(children);
  }

  /**
   * Returns all children ids.
   *
   * @return the children links of all relationship types as a set.
   */
  public Set<LineageLink> getAllChildrenIds() {
    return Util.getLineageLinks(children);
  }

  public Set<LineageLink> getChildrenByType(RelationshipType relType) {
    Preconditions.checkNotNull(relType);
    Set<LineageLink> childIds = children.get(relType);
    return childIds == null ? Collections.<LineageLink>emptySet() : Collections.unmodifiableSet(childIds);
  }

  /**
   * Gets the children which have the provided relationshipTypes.
   *
   * @param relType the first relation type
   * @param rest    the rest of the relation types.
   * @return the children links for each requested relationship type
   */
  public Map<RelationshipType, Set<LineageLink>> getChildren(RelationshipType relType,
                                                             RelationshipType... rest) {
    Preconditions.checkNotNull(relType);
    Map<RelationshipType, Set<LineageLink>> childIds = Maps.newEnumMap(RelationshipType.class);
    childIds.put(relType, getChildrenByType(relType));
    if (rest != null) {
      for (RelationshipType restType : rest) {
        childIds.put(restType, getChildrenByType(restType));
      }
    }
    return childIds;
  }

  public void addChild(RelationshipType relType, Long childId) {
    addChildren(relType, Collections.singleton(childId));
  }

  public void addChildren(RelationshipType relType, Collection<Long> childIds) {
    addChildren(relType, childIds, LineageLink.DEFAULT_CREATOR);
  }

  /**
   * Adds links pointing to one or more children.
   *
   * @param relType the relation that holds between node and each child (e.g. data flow).
   * @param childIds the children nodes' ids.
   */
  public void addChildren(RelationshipType relType, Collection<Long> childIds,
                          LineageLinkCreator linkCreator) {
    if (CollectionUtils.isEmpty(childIds)) {
      return;
    }
    if (!children.containsKey(relType)) {
      children.put(relType, Sets.<LineageLink>newHashSet());
    }
    Set<LineageLink> links = children.get(relType);
    for (Long childId : childIds) {
      if (id.equals(childId)) {
        LOG.warn(id + " getting added as child", new Throwable());
      } else {
        links.add(linkCreator.create(childId));
      }
    }
  }

  /**
   * Adds links pointing to one or more children.
   *
   * @param relType the relation that holds between node and each child (e.g. data flow).
   * @param childIds the children nodes' ids.
   */
  public void addChildrenLinks(RelationshipType relType, Collection<LineageLink> childIds) {
    if (CollectionUtils.isEmpty(childIds)) {
      return;
    }
    if (!children.containsKey(relType)) {
      children.put(relType, Sets.<LineageLink>newHashSet());
    }
    Set<LineageLink> links = children.get(relType);
    for (LineageLink childId : childIds) {
      if (id.equals(childId.getId())) {
        LOG.warn(id + " getting added as child", new Throwable());
      } else {
        links.add(childId);
      }
    }
  }

  public void removeChild(RelationshipType relType, LineageLink childId) {
    children.get(relType).remove(childId);
    if (children.get(relType).isEmpty()) {
      children.remove(relType);
    }
  }

  /**
   * Detaches this node from every neighbor and removes any neighbor left hanging. It then clears
   * its own links and removes itself. Each neighbor must hold the reverse link under the same
   * relation type, or removeChild or removeParent throws.
   */
  public void remove(LineageContext context) {
    for (RelationshipType relationshipType : parents.keySet()) {
      Collection<LineageLink> parentIds = parents.get(relationshipType);
      Collection<LineageNode> parentNodes = context.getLineageNodes(parentIds);

      for (LineageNode parentNode : parentNodes) {
        // A bare link with this id is enough to find the entry, because links compare by id only.
        parentNode.removeChild(relationshipType, new LineageLink(id));
        if (Util.isHangingNode(parentNode)) {
          context.removeNode(parentNode.getId());
        }
      }
    }
    for (RelationshipType relationshipType : children.keySet()) {
      Collection<LineageLink> childIds = children.get(relationshipType);
      Collection<LineageNode> childNodes = context.getLineageNodes(childIds);

      for (LineageNode childNode : childNodes) {
        childNode.removeParent(relationshipType, new LineageLink(id));
        if (Util.isHangingNode(childNode)) {
          context.removeNode(childNode.getId());
        }
      }
    }
    // Cleared only after both loops, so the maps being iterated are not changed during iteration.
    children.clear();
    parents.clear();
    context.removeNodeNoCheck(getId());
  }

  /**
   * @see #isRequestedEntity
   */
  public boolean isRequestedEntity() {
    return isRequestedEntity;
  }

  /**
   * One-way flag; nothing clears it.
   */
  public void setRequestedEntity() {
    this.isRequestedEntity = true;
  }

  /**
   * @see #isSeedEntity
   */
  public boolean isSeedEntity() {
    return isSeedEntity;
  }

  @VisibleForTesting
  public void setSeedEntity(boolean isSeedEntity) {
    this.isSeedEntity = isSeedEntity;
  }

  /**
   * Nodes compare by id only, as links do.
   */
  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LineageNode) {
      LineageNode other = (LineageNode)obj;
      return other.getId().equals(id);
    }
    return false;
  }

  @Override
  public String toString() {
    // Needs a non-null entity.
    return MessageFormat.format("{0} (type: {1}, sourceType: {2}, id: {3})",
        entity.getOriginalName(), entity.getType(), entity.getSourceType(), getId());
  }
}
