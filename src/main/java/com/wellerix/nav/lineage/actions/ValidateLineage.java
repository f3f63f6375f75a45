/*
 * Checks two invariants of the finished lineage graph, failing with an IllegalStateException from
 * Preconditions on the first violation. Parent and child links must mirror each other between
 * nodes, and INSTANCE_OF links may only lead to requested entities unless
 * SKIP_ADD_INSTANCE_OF_LINKS_TO_TEMPLATE is set.
 */
package com.wellerix.nav.lineage.actions;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.LineageOptions;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Validate that output lineage graph is coherent.
 */
public class ValidateLineage implements LineageAction {
  @Override
  public void apply(LineageContext context) {
    checkParentChild(context);
    checkNoInstanceOf(context);
  }

  /**
   * Only ids that getLineageNodes resolves are checked, and links are compared by node id
   * regardless of relationship type; e.g. if node 5 lists parent 3 but 3's children lack 5, it
   * fails with "Parent 3 doesn't contain child 5".
   */
  @VisibleForTesting
  void checkParentChild(LineageContext context) {
    for (LineageNode node : context.getLineage()) {
      Set<LineageLink> parentIds = node.getAllParentIds();
      for (LineageNode parent : context.getLineageNodes(parentIds)) {
        Preconditions.checkState(parent.getAllChildrenIds()
            .contains(new LineageLink(node.getId())),
            "Parent %s doesn't contain child %s", parent.getId(), node.getId());
      }
      Set<LineageLink> childrenIds = node.getAllChildrenIds();
      for (LineageNode child : context.getLineageNodes(childrenIds)) {
        Preconditions.checkState(child.getAllParentIds().contains(
            new LineageLink(node.getId())),
            "Child %s doesn't contain parent %s", child.getId(), node.getId());
      }
    }
  }

  // Check that all INSTANCE_OF relations were removed (unless requested explicitly).
  @VisibleForTesting
  void checkNoInstanceOf(LineageContext context) {
    // The check is bypassed when SKIP_ADD_INSTANCE_OF_LINKS_TO_TEMPLATE is set.
    if (LineageOptions.isOptionSet(context.getLineageOptions(),
      LineageOptions.SKIP_ADD_INSTANCE_OF_LINKS_TO_TEMPLATE)) {
      return;
    }

    // The nodes of the requested entity ids are the only ones allowed at the other end of an
    // INSTANCE_OF link.
    Set<LineageNode> requestedNodes = context.getNodes(context.getEntityIds());
    for (LineageNode node : context.getLineage()) {
      // Requested instances can be in the graph.
      if (node.isRequestedEntity()) {
        continue;
      }

      Set<LineageLink> children = node.getChildrenByType(Relation.RelationshipType.INSTANCE_OF);
      Set<LineageLink> parents = node.getParentsByType(Relation.RelationshipType.INSTANCE_OF);
      if (!children.isEmpty() || !parents.isEmpty()) {
        // Collects the nodes linked by INSTANCE_OF in either direction, and any of them that is
        // not requested makes the check fail.
        Set<LineageNode> nodes = context.getLineageNodes(Sets.union(children,
            parents));
        Sets.SetView<LineageNode> nonRequestedInstances =
            Sets.difference(nodes, requestedNodes);
        Preconditions.checkState(nonRequestedInstances.isEmpty(),
            "Instances present in graph %s", nonRequestedInstances);
      }
    }
  }
}
