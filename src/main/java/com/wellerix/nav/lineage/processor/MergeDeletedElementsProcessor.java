/*
 * Removes deleted, non-seed file system nodes from the lineage graph in two passes. The first pass
 * deletes nodes that canMergeNode accepts. deleteNode does the deleting, rewiring the node's flow,
 * logical-physical and alias links so its parents point straight at its children. The second pass
 * runs on the graph left by the first and drops deleted directories that
 * isEmptyUnConnectedDirectory accepts.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

/**
 * Collapses deleted file system entities whose only non parent-child outgoing relation is a single
 * DATA_FLOW to another file system entity, then drops deleted directories that are empty and carry no flow links.
 */
public class MergeDeletedElementsProcessor implements LineageAction {
  /**
   * Relation types that deleteNode bridges across a removed node; links of any other type,
   * PARENT_CHILD included, are not rewired.
   */
  private static final Set<RelationshipType> MOVABLE_RELATIONS = Sets.newHashSet(
      RelationshipType.DATA_FLOW,
      RelationshipType.CONTROL_FLOW,
      RelationshipType.LOGICAL_PHYSICAL,
      RelationshipType.ALIAS
  );

  @Override
  public void apply(LineageContext context) {
    // Candidates are collected before any deletion so every check in a pass sees the same graph;
    // the list is cleared and reused for the second pass.
    List<LineageNode> nodesToDelete = Lists.newLinkedList();
    for (LineageNode node : context.getAllNodes()) {
      if (isDeletedFsEntity(node) && canMergeNode(context, node)) {
        nodesToDelete.add(node);
      }
    }
    for (LineageNode node : nodesToDelete) {
      deleteNode(context, node);
    }
    nodesToDelete.clear();

    for (LineageNode node : context.getAllNodes()) {
      if (isDeletedFsEntity(node) && isEmptyUnConnectedDirectory(context, node)) {
        nodesToDelete.add(node);
      }
    }
    for (LineageNode node : nodesToDelete) {
      deleteNode(context, node);
    }
  }

  /**
   * A null deleted flag counts as not deleted, and seed nodes are never candidates.
   */
  private boolean isDeletedFsEntity(LineageNode node) {
    Entity entity = node.getEntity();
    if (node.isSeedEntity()) {
      return false;
    }
    if (!(entity instanceof FSEntity)) {
      return false;
    }
    FSEntity fsEntity = (FSEntity) entity;
    if (BooleanUtils.isNotTrue(fsEntity.isDeleted())) {
      return false;
    }
    return true;
  }

  /**
   * Recursive: every PARENT_CHILD child must itself qualify, so a directory holding any file
   * fails, while one with no children passes that step. Child directories are not checked for the
   * deleted flag.
   */
  private boolean isEmptyUnConnectedDirectory(LineageContext context, LineageNode node) {
    if (node.getEntity().getType() != EntityType.DIRECTORY) {
      return false;
    }
    Collection<LineageLink> childIds = node.getChildrenByType(RelationshipType.PARENT_CHILD);
    Collection<LineageNode> childNodes = context.getLineageNodes(childIds);
    for (LineageNode childNode : childNodes) {
      if (!isEmptyUnConnectedDirectory(context, childNode)) {
        return false;
      }
    }
    Map<RelationshipType, Set<LineageLink>> parents = node.getParents();
    if (parents.containsKey(RelationshipType.CONTROL_FLOW) || parents.containsKey(RelationshipType.DATA_FLOW)) {
      return false;
    }
    Set<RelationshipType> nonPCRelations = Sets.difference(node.getChildren().keySet(), ImmutableSet.of(RelationshipType.PARENT_CHILD));
    if (!nonPCRelations.isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * The PARENT_CHILD parent, if present, must merge too, checked recursively upward, so a deleted
   * file under a live directory never merges. Example: children {PARENT_CHILD, DATA_FLOW: {f}}
   * with f an FSEntity gives true; an extra CONTROL_FLOW type makes the type set size 2 and gives
   * false.
   */
  private boolean canMergeNode(LineageContext context, LineageNode node) {
    Optional<LineageNode> parent = Util.getParentByRelation(context, node, RelationshipType.PARENT_CHILD);
    if (isDeletedFsEntity(node) && (!parent.isPresent() || canMergeNode(context, parent.get()))) {
      Set<RelationshipType> nonPCRelations = Sets.difference(node.getChildren().keySet(), ImmutableSet.of(RelationshipType.PARENT_CHILD));
      if (nonPCRelations.size() == 1) {
        RelationshipType relType = Iterables.getOnlyElement(nonPCRelations);
        if (relType == RelationshipType.DATA_FLOW) {
          if (node.getChildrenByType(relType).size() == 1) {
            LineageLink childId = Iterables.getOnlyElement(node.getChildrenByType(relType));
            LineageNode childNode = Iterables.getOnlyElement(context.getNodes(childId.getId()));
            if (childNode.getEntity() instanceof FSEntity) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * With parents {A, B} and children {B, C} of one type, A gains children B and C, B gains only C,
   * C gains parents A and B, and B gains only A. The set difference keeps a node from being linked
   * to itself.
   */
  private void deleteNode(LineageContext context, LineageNode node) {
    for (RelationshipType relType : MOVABLE_RELATIONS) {
      Set<LineageLink> parents = node.getParentsByType(relType);
      Set<LineageLink> children = node.getChildrenByType(relType);
      if (CollectionUtils.isNotEmpty(parents) && CollectionUtils.isNotEmpty(children)) {
        for (LineageLink parentLink : parents) {
          LineageNode parent = Util.getLineageNode(context, parentLink.getId());
          parent.addChildrenLinks(relType, Sets.difference(children, Collections.singleton(parentLink)));
        }
        for (LineageLink childLink : children) {
          LineageNode child = Util.getLineageNode(context, childLink.getId());
          child.addParentLinks(relType, Sets.difference(parents, Collections.singleton(childLink)));
        }
      }
    }
    node.remove(context);
  }
}
