/*
 * Deletes non-seed nodes whose entity type string is among the configured usage types and that
 * Util.hasOutgoingFlow rejects. Everything reachable from them through PARENT_CHILD and
 * LOGICAL_PHYSICAL children is deleted with them. apply picks these roots,
 * collectRelatedNodesToDelete gathers the closure into one set, and removal starts only after
 * every node has been scanned.
 */
package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes non-seed end points of the configured usage types that have no outgoing flow,
 * together with their parent-child and logical-physical descendants.
 */
public class RemoveUsageEndPointTypes implements LineageAction, RepeatableAction {
  private static final Logger LOG = LoggerFactory.getLogger(RemoveUsageEndPointTypes.class);

  private final NavOptions options;

  public RemoveUsageEndPointTypes(NavOptions options) {
    this.options = options;
  }

  @Override
  public void apply(LineageContext context) {
    // The configured list is copied into a set for lookups; an empty list removes nothing.
    Set<String> endPointTypesToRemove = Sets.newHashSet(options.getUnconnectedUsageTypesToRemove());
    Set<LineageNode> nodesToDelete = Sets.newHashSet();
    Collection<LineageNode> nodes = context.getAllNodes();
    for (LineageNode node : nodes) {
      Entity entity = node.getEntity();
      if (endPointTypesToRemove.contains(entity.getEntityType())
          && !node.isSeedEntity()
          && !Util.hasOutgoingFlow(node)) {
        collectRelatedNodesToDelete(context, node, nodesToDelete);
      }
    }
    for (LineageNode node : nodesToDelete) {
      LOG.debug("dropping node {}", node);
      node.remove(context);
    }
  }

  /**
   * Descendants are collected regardless of their own type, seed status or flows. Example: a
   * matching node n with PARENT_CHILD children c1 and c2 and LOGICAL_PHYSICAL child p yields n,
   * c1, c2 and p.
   */
  private void collectRelatedNodesToDelete(LineageContext context, LineageNode node, Set<LineageNode> nodesToDelete) {
    // A false result from add means the node was already collected, which stops repeats and
    // cycles.
    if (!nodesToDelete.add(node)) {
      return;
    }

    // Delete parent-child and logical-physical children as well
    Set<LineageNode> currentNodesToDelete = Sets.newHashSet();
    Collection<LineageLink> pcNodeIds = node.getChildrenByType(RelationshipType.PARENT_CHILD);
    if (!pcNodeIds.isEmpty()) {
      currentNodesToDelete.addAll(context.getLineageNodes(pcNodeIds));
    }
    Collection<LineageLink> lpNodeIds = node.getChildrenByType(RelationshipType.LOGICAL_PHYSICAL);
    if (!lpNodeIds.isEmpty()) {
      currentNodesToDelete.addAll(context.getLineageNodes(lpNodeIds));
    }
    for (LineageNode lineageNode : currentNodesToDelete) {
      collectRelatedNodesToDelete(context, lineageNode, nodesToDelete);
    }
  }
}
