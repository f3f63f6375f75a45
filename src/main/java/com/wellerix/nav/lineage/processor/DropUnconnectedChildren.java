/*
 * Drops nodes whose links point only back into their own hierarchy. A breadth-first walk starts at
 * the requested entity nodes and follows every parent and child link. For each node not yet
 * checked, it collects the node's descendants and then recurses down parent_child links, examining
 * children before their parent. A non-requested node with no parent_child children is removed if
 * all of its other neighbours lie within those descendants. alreadyCheckedForDeletionNodes is
 * shared by the walk and the recursion for the length of one apply call.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops children that are not connected to any other nodes in the lineage graph.
 */
public class DropUnconnectedChildren implements LineageAction, RepeatableAction {

  private static final Logger LOG = LoggerFactory.getLogger(DropUnconnectedChildren.class);
  /**
   * Once a node has been checked as part of an ancestor's subtree, it is not checked again against
   * its own narrower set of descendants.
   */
  private Set<LineageNode> alreadyCheckedForDeletionNodes = Sets.newHashSet();

  @Override
  public void apply(LineageContext context) {
    try {
      dropUnconnectedChildren(context);
    } finally {
      // Cleared in finally, so an exception cannot leave stale nodes behind and every run of a
      // reused instance starts empty.
      alreadyCheckedForDeletionNodes.clear();
    }
  }

  private void dropUnconnectedChildren(LineageContext context) {
    Queue<LineageNode> workingSet = Lists.newLinkedList();
    workingSet.addAll(context.getNodes(context.getEntityIds()));

    Set<LineageNode> visitedNodes = Sets.newHashSet();
    while (!workingSet.isEmpty()) {
      LineageNode node = workingSet.remove();

      // visitedNodes is local to one call and stops the walk from looping on cycles in the parent
      // and child links.
      if (visitedNodes.contains(node)) {
        continue;
      }
      visitedNodes.add(node);

      if (!alreadyCheckedForDeletionNodes.contains(node)) {
        Set<LineageNode> descendants = Util.getAllChildren(context, Collections.singleton(node));
        removeUnconnectedChildren(context, node, descendants);
      }

      Set<LineageLink> relations = Sets.newHashSet();
      relations.addAll(node.getAllParentIds());
      relations.addAll(node.getAllChildrenIds());
      workingSet.addAll(context.getLineageNodes(relations));
    }
  }

  private void removeUnconnectedChildren(LineageContext context, LineageNode node,
      Set<LineageNode> descendants) {
    // The recursion goes down first, so a node's children are handled before its own leaf test.
    Set<LineageLink> childLinks = node.getChildrenByType(Relation.RelationshipType.PARENT_CHILD);
    for (LineageNode childNode : context.getLineageNodes(childLinks)) {
      removeUnconnectedChildren(context, childNode, descendants);
    }

    // containsAll on an empty set is true, so a non-requested leaf that has only parent_child
    // links is dropped. For example, a leaf whose only data flow goes to a sibling under the same
    // checked root is dropped, while one that is linked outside that subtree stays.
    Set<LineageLink> nonPcParent = Util.getLineageLinks(Util.getParentsNotRelationType(node,
        Relation.RelationshipType.PARENT_CHILD));
    Set<LineageLink> nonPcChildren = Util.getLineageLinks(Util.getChildrenNotRelationType(node,
        Relation.RelationshipType.PARENT_CHILD));

    // drop leaf nodes whose other relations stay within the same hierarchy
    if (!node.isRequestedEntity() &&
        node.getChildrenByType(Relation.RelationshipType.PARENT_CHILD).isEmpty() &&
        (descendants.containsAll(context.getLineageNodes(nonPcChildren)) &&
        descendants.containsAll(context.getLineageNodes(nonPcParent)))) {
      LOG.debug("dropping node {}", node);

      node.remove(context);
    }

    // A node is marked whether it was removed or kept.
    alreadyCheckedForDeletionNodes.add(node);
  }
}
