package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For logical edges in the lineage, if the lineage is implemented in an isolated set of
 * physical edges, then the endpoints of the physical lineage are dropped.
 */
public class DropPhysicalEdgeEndpoints implements LineageAction, RepeatableAction {

  /**
   * Only nodes of these types have their LOGICAL_PHYSICAL children examined.
   */
  private static Set<EntityType> LOGICAL_ENTITY_TYPES = EnumSet.of(
      EntityType.TABLE,
      EntityType.VIEW,
      EntityType.OPERATION,
      EntityType.OPERATION_EXECUTION);
  private static final Logger LOG = LoggerFactory.getLogger(DropPhysicalEdgeEndpoints.class);

  /**
   * Handle the case of a logical edge.
   * @param context the LineageContext
   */
  @Override
  public void apply(LineageContext context) {

    // Removal waits until the scan ends, so the node collection is not changed while it is
    // iterated.
    Set<LineageNode> nodesToDelete = Sets.newHashSet();
    Collection<LineageNode> nodes = context.getAllNodes();

    for (LineageNode node : nodes) {
      Entity entity = node.getEntity();


      // Nodes already collected are not walked again as logical roots.
      if (LOGICAL_ENTITY_TYPES.contains(entity.getType()) && !nodesToDelete.contains(node)) {
        nodesToDelete.addAll(getPhysicalNodesToDelete(context, node));
      }
    }

    for (LineageNode node : nodesToDelete) {
      LOG.debug("dropping node {}", node);
      node.remove(context);
    }
  }

  /**
   * Collect all edge physical nodes to the logical node.
   * @param context the lineage context
   * @param logicalNode the logical node in the lineage.
   * @return all edge physical nodes to a logicalNode.
   */
  private Set<LineageNode> getPhysicalNodesToDelete(LineageContext context,
      LineageNode logicalNode) {
    Set<LineageLink> physicalLinks =
        logicalNode.getChildrenByType(Relation.RelationshipType.LOGICAL_PHYSICAL);
    Set<LineageNode> physicalNodes = context.getNodes(Util.getLinkIds(physicalLinks));

    Set<LineageNode> ret = Sets.newHashSet();

    for (LineageNode physicalNode : physicalNodes) {
      ret.addAll(getEdgePhysicalNodes(context, physicalNode));
    }
    return ret;
  }

  /**
   * Explores all the children from the physical node and checks if it is a leaf nodes.
   * @return empty set, if not an edge node, else return the edge node along with all its children.
   */
  private Set<LineageNode> getEdgePhysicalNodes(LineageContext context,
      LineageNode physicalNode) {

    Set<LineageNode> allPhysicalNodes = Util.getAllChildren(context, Collections.singleton(physicalNode));
    allPhysicalNodes.add(physicalNode);

    Set<LineageLink> logicalLinks = Sets.newHashSet();

    for (LineageNode node : allPhysicalNodes) {
      // A requested entity anywhere in the subtree keeps the whole subtree.
      if (node.isRequestedEntity()) {
        return Collections.emptySet();
      }
      // Accumulated across the subtree. Two different logical parent links mean the subtree serves
      // more than one logical node, so it is kept.
      logicalLinks.addAll(node.getParentsByType(Relation.RelationshipType.LOGICAL_PHYSICAL));

      if (logicalLinks.size() > 1) {
        return Collections.emptySet();
      }

      Set<LineageLink> flowLinks =  Sets.newHashSet(
          node.getParentsByType(Relation.RelationshipType.DATA_FLOW));
      flowLinks.addAll(node.getParentsByType(Relation.RelationshipType.CONTROL_FLOW));
      flowLinks.addAll(node.getChildrenByType(Relation.RelationshipType.DATA_FLOW));
      flowLinks.addAll(node.getChildrenByType(Relation.RelationshipType.CONTROL_FLOW));
      Set<LineageNode> flowNodes = context.getNodes(Util.getLinkIds(flowLinks));

      // Any data or control flow to a node outside the subtree means the physical lineage is not
      // isolated, so nothing is dropped.
      if (!Sets.difference(flowNodes, allPhysicalNodes).isEmpty()) {
        return Collections.emptySet();
      }
    }

    // Only a fully isolated subtree is returned, including its root.
    return allPhysicalNodes;
  }
}
