package com.wellerix.nav.lineage.api;

import static com.wellerix.nav.core.model.Relation.RelationshipType.CONTROL_FLOW;
import static com.wellerix.nav.core.model.Relation.RelationshipType.DATA_FLOW;
import static com.wellerix.nav.core.model.Relation.RelationshipType.LOGICAL_PHYSICAL;

import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.lineage.LineageContext;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

/**
 * Common utility methods for lineage.
 *
 */
public class Util {

  /**
   * Returns all 'ids' from a list of {@link LineageLink}s.
   */
  public static Set<Long> getLinkIds(Set<LineageLink> links) {
    // Links with equal ids collapse, so the result can be smaller than the input only if the input
    // held duplicates.
    Set<Long> ret = Sets.newHashSetWithExpectedSize(links.size());
    for (LineageLink link : links) {
      ret.add(link.getId());
    }
    return ret;
  }

  /**
   * An edge node is a node that does not have any incoming or outgoing data flow or
   * control flow edge.
   * <p/>
   * Ex:
   *          +--------------+
   *          | //hdfs/abc   |
   *          +--------------+
   * One node, /abc, is not the start or end of any data flow or control flow edge.
   *
   * @return whether or not this node is an edge node.
   */
  public static boolean isEdgeNode(LineageNode node) {
    // Only DATA_FLOW and CONTROL_FLOW count. A node linked only through PARENT_CHILD, INSTANCE_OF
    // or LOGICAL_PHYSICAL is still an edge node.
    boolean flowExist =
           hasParentEdge(DATA_FLOW, node)
        || hasParentEdge(CONTROL_FLOW, node)
        || hasChildEdge(DATA_FLOW, node)
        || hasChildEdge(CONTROL_FLOW, node);
    return !flowExist;
  }

  /**
   * @return true if there is a either a data flow or control flow edge leaving this node.
   */
  public static boolean hasOutgoingFlow(LineageNode node) {
    return hasChildEdge(CONTROL_FLOW, node)
        || hasChildEdge(DATA_FLOW, node);
  }

  /**
   * @return true if this node has a parent through a parent-child relation.
   */
  public static boolean hasParent(LineageNode node) {
    return hasParentEdge(RelationshipType.PARENT_CHILD, node);
  }

  /**
   * @return true if this node has children through a parent-child relation.
   */
  public static boolean hasChildren(LineageNode node) {
    return hasChildEdge(RelationshipType.PARENT_CHILD, node);
  }

  /**
   * @return true if there are instances of this node.
   */
  public static boolean hasInstances(LineageNode node) {
    return hasChildEdge(RelationshipType.INSTANCE_OF, node);
  }

  /**
   * @return true if there is a template for this node.
   */
  public static boolean hasTemplate(LineageNode node) {
    return hasParentEdge(RelationshipType.INSTANCE_OF, node);
  }

  /**
   * @return true if there is a physical end for this node.
   */
  public static boolean hasPhysicalEnd(LineageNode node) {
    return hasChildEdge(LOGICAL_PHYSICAL, node);
  }

  /**
   * @return true if there is a logical end for this node.
   */
  public static boolean hasLogicalEnd(LineageNode node) {
    return hasParentEdge(LOGICAL_PHYSICAL, node);
  }

  /**
   * A hanging node is one with no relation to other nodes and its not the requested entity.
   *
   * @return true if there is no relation to any other node and the node is not the requested entity
   */
  public static boolean isHangingNode(LineageNode node) {
    // Unlike hasParentEdge, this counts a key mapped to an empty set as a relation, so such a node
    // is not hanging. The requested entity is never hanging.
    return node.getParents().isEmpty() && node.getChildren().isEmpty()
        && !node.isRequestedEntity();
  }

  public static boolean hasParentEdge(RelationshipType relType, LineageNode node) {
    Map<RelationshipType, Set<LineageLink>> parents = node.getParents();
    // A key mapped to an empty set counts as no edge.
    return parents.containsKey(relType) && !parents.get(relType).isEmpty();
  }

  public static boolean hasChildEdge(RelationshipType relType, LineageNode node) {
    Map<RelationshipType, Set<LineageLink>> children = node.getChildren();
    return children.containsKey(relType) && !children.get(relType).isEmpty();
  }

  /**
   * Gets a lineage node based on the entity id. This is a convenience helper method to only return one
   * element.
   *
   * @param context the lineage context
   * @param nodeId  the entity id
   * @return the lineage node for the id.
   */
  public static LineageNode getLineageNode(LineageContext context,  Long nodeId) {
    Set<LineageNode> nodes = context.getNodes(nodeId);
    // Throws unless the context returns exactly one node for the id.
    return Iterables.getOnlyElement(nodes);
  }

  /**
   * Get the parent node (assuming only a single node defined by the relationship) for a node.
   *
   * @param context the lineage context
   * @param node  the node
   * @param type  the type of parent
   * @return the parent node.
   */
  public static Optional<LineageNode> getParentByRelation(LineageContext context, LineageNode node,
                                                          RelationshipType type) {
    Set<LineageNode> parents =
        context.getLineageNodes(node.getParentsByType(type));

    // Absent when there is no parent of this type. Throws IllegalArgumentException if more than
    // one parent node is found.
    return parents.isEmpty()
        ? Optional.<LineageNode>absent()
        : Optional.of(Iterables.getOnlyElement(parents));
  }

  /**
   * Gets the parents which are NOT of the given type.
   *
   * @param node   the node
   * @param type   the first relationship type to exclude
   * @param rest   the rest of the relationship types to exclude
   * @return the parents of all other relationship types.
   */
  public static Map<RelationshipType, Set<LineageLink>> getParentsNotRelationType(
      LineageNode node, RelationshipType type, RelationshipType... rest) {
    // rest must not be null, since EnumSet.of rejects it. Values in the returned map are the
    // node's live sets.
    EnumSet<RelationshipType> relTypes = EnumSet.of(type, rest);
    Map<RelationshipType, Set<LineageLink>> ret = Maps.newEnumMap(RelationshipType.class);
    for (Entry<RelationshipType, Set<LineageLink>> parent : node.getParents().entrySet()) {
      if (!relTypes.contains(parent.getKey())) {
        ret.put(parent.getKey(), parent.getValue());
      }
    }
    return ret;
  }

  /**
   * Gets the children which are NOT of the given type.
   *
   * @param node   the node
   * @param type   the first relationship type to exclude
   * @param rest   the rest of the relationship types to exclude
   * @return the children of all other relationship types.
   */
  public static Map<RelationshipType, Set<LineageLink>> getChildrenNotRelationType(
      LineageNode node, RelationshipType type, RelationshipType... rest) {
    EnumSet<RelationshipType> relTypes = EnumSet.of(type, rest);
    Map<RelationshipType, Set<LineageLink>> ret = Maps.newEnumMap(RelationshipType.class);
    for (Entry<RelationshipType, Set<LineageLink>> children : node.getChildren().entrySet()) {
      if (!relTypes.contains(children.getKey())) {
        ret.put(children.getKey(), children.getValue());
      }
    }
    return ret;
  }

  /**
   * Collects the links of all relationship types into one set.
   */
  public static Set<LineageLink> getLineageLinks(Map<RelationshipType, Set<LineageLink>> linksByRelation) {
    // Links with equal ids merge and the first one added wins. Values come in enum order, so the
    // flags kept are those of the lowest-ordinal relation type holding that id.
    Set<LineageLink> ret = Sets.newHashSet();
    for (Set<LineageLink> links : linksByRelation.values()) {
      ret.addAll(links);
    }
    return ret;
  }

  /**
   * Get all parent-child nodes starting at the parent nodes.
   *
   * @param parentNodes the nodes whose children need to be retrieved.
   * @param context the lineage information used to retrieve the nodes.
   * @return  a set of all descendants from the parent nodes.
   */
  public static Set<LineageNode> getAllChildren(LineageContext context, Set<LineageNode> parentNodes) {
    // Breadth-first walk over PARENT_CHILD links only. The visited set stops cycles from looping.
    // Starting nodes are in the result only if another reached node lists them as a child.
    Set<LineageNode> ret = Sets.newHashSet();
    Set<LineageNode> visitedNodes = Sets.newHashSet();
    Queue<LineageNode> workingSet = Lists.newLinkedList(parentNodes);

    while (!workingSet.isEmpty()) {
      LineageNode node = workingSet.remove();
      if (visitedNodes.contains(node)) {
        continue;
      }
      visitedNodes.add(node);
      Set<LineageLink> children = node.getChildrenByType(RelationshipType.PARENT_CHILD);
      Set<LineageNode> childNodes = context.getNodes(Util.getLinkIds(children));
      ret.addAll(childNodes);
      workingSet.addAll(childNodes);
    }

    return ret;
  }

  /**
   * A node is parent of the seed if one of its descendants is the seed entity.
   */
  public static boolean isParentOfSeed(LineageContext context, LineageNode node) {
    // The node itself is not checked, unless a PARENT_CHILD cycle reaches it again.
    Set<LineageNode> descendants = Util.getAllChildren(context, Collections.singleton(node));
    for(LineageNode descendant : descendants) {
      if (descendant.isSeedEntity()) {
        return true;
      }
    }
    return false;
  }

}
