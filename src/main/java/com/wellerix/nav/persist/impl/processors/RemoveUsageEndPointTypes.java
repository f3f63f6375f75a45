package com.wellerix.nav.persist.impl.processors;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Removes non-seed nodes whose entity type is listed in the options when they are edge nodes of
 * the flow graph. Their parent-child and logical-physical descendants are removed with them.
 */
public class RemoveUsageEndPointTypes extends LineageGraphProcessor {

  private final NavOptions options;

  public RemoveUsageEndPointTypes(NavOptions options) {
    this.options = options;
  }

  @Override
  public void run(LineageGraph graph) {
    HashSet<String> endPointTypesToRemove =
        Sets.newHashSet(options.getUnconnectedUsageTypesToRemove());

    // A set, so a node reached from several edge nodes is deleted once.
    Set<Long> nodesToDelete = Sets.newHashSet();
    // Copy nodes into a list so we can modify the nodes collection while iterating
    Collection<Node> nodes = Lists.newArrayList(graph.getNodes());
    for (Node node : nodes) {
      Entity entity = node.getEntity();
      if (endPointTypesToRemove.contains(entity.getEntityType())) {
        if (!graph.isSeedEntity(entity.getId())) {
          // For usage endpoints, we only remove the edge nodes.
          if (node.isEdgeNode()) {
            // We remove this node and the nodes connected to it by parent-child or
            // logical-physical relations
            collectRelatedNodesToDelete(graph, node, nodesToDelete);
          }
        }
      }
    }

    // Deletion waits until all nodes are scanned, so the edge checks see the full graph.
    for (Long nodeId : nodesToDelete) {
      graph.deleteNode(nodeId);
    }
  }

  /**
   * If the node is connected to other nodes through a parent-child or logical-physical
   * ep1 of relation, these nodes need to be removed as well.
   */
  private void collectRelatedNodesToDelete(LineageGraph graph, Node node, Set<Long> nodesToDelete) {
    // Descendants are collected without the type, seed or edge checks applied to the starting
    // node.
    if (!nodesToDelete.add(node.getEntity().getId())) {
      return;
    }
    Set<Long> currentNodesToDelete = Sets.newHashSet();
    for (MutableRelation relation : node.getEp1OfRelations()) {
      RelationshipType type = relation.getRelation().getType();
      if (type == RelationshipType.PARENT_CHILD || type == RelationshipType.LOGICAL_PHYSICAL) {
        currentNodesToDelete.addAll(relation.getEP2Ids());
      }
    }

    for (Long nodeId : currentNodesToDelete) {
      collectRelatedNodesToDelete(graph, graph.getNode(nodeId), nodesToDelete);
    }
  }
}
