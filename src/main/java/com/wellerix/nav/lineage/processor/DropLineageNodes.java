package com.wellerix.nav.lineage.processor;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.LineageBuilder;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.wellerix.nav.lineage.predicate.EntityPredicates;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action allows dropping nodes based on a given predicate.
 */
public class DropLineageNodes implements LineageAction, RepeatableAction {

  /**
   * Decides which nodes are dropped and how links bridged across a dropped node are flagged.
   */
  public interface DropLineageNodePredicate {
    boolean apply(LineageNode node);
    LineageLink setLinkFlag(LineageLink link);
  }

  /**
   * Predicate for removing nodes based on their deleted flag.
   */
  public static class DropDeletedNodesPredicate implements DropLineageNodePredicate {
    private LineageContext context;

    public DropDeletedNodesPredicate(LineageContext context) {
      this.context = context;
    }

    /**
     * Intermediate stages in the DAG should be dropped if they have the deleted flag,
     * there are no connections from the parent/children that are not just parent_child.
     * In addition, any node hanging off of a node that would qualify is also marked for deletion.
     */
    @Override
    public boolean apply(LineageNode node) {
      // Starts true so it ends as the AND of the deleted flags of the node and every ancestor
      // read.
      boolean isDeleted = true;
      boolean hasNonPcRelations = false;
      Predicate<LineageNode> isDeletedPredicate = EntityPredicates.getIsDeletedPredicate();
      Optional<LineageNode> currentNode = Optional.of(node);

      // walk up the parent_child chain while no other relations are found
      while (currentNode.isPresent() && !hasNonPcRelations) {
        isDeleted = isDeleted && isDeletedPredicate.apply(currentNode.get());
        // Tests the starting node, not currentNode, so an OOZIE node is judged by its own deleted
        // flag alone.
        if (SourceType.OOZIE.equals(node.getEntity().getSourceType())) {
          break;
        }
        currentNode = Util.getParentByRelation(context,
            currentNode.get(), Relation.RelationshipType.PARENT_CHILD);
        if (currentNode.isPresent()) {
          LineageNode parentNode = currentNode.get();
          Set<LineageLink> nonPcParent = Util.getLineageLinks(
              Util.getParentsNotRelationType(parentNode,
                  Relation.RelationshipType.PARENT_CHILD)
              );
          Set<LineageLink> nonPcChildren = Util.getLineageLinks(
              Util.getChildrenNotRelationType(parentNode,
                  Relation.RelationshipType.PARENT_CHILD));
          // Once a parent has other relations, the loop ends before that parent's deleted flag is
          // read.
          hasNonPcRelations = hasNonPcRelations ||
              !nonPcParent.isEmpty() || !nonPcChildren.isEmpty();
        }
      }

      // A node that is not deleted always gives false. Example: a deleted node, an undeleted
      // parent, and a grandparent with a DATA_FLOW link give false. isDeleted turns false at the
      // parent, and hasNonPcRelations is true.
      return isDeleted || (isDeletedPredicate.apply(node) && !hasNonPcRelations);
    }

    @Override
    public LineageLink setLinkFlag(LineageLink link) {
      // The flag is set on the copy returned by copy(), not on the link passed in.
      LineageLink copy = link.copy();
      copy.setIsDeleteEntityLink(true);
      return copy;
    }
  }

  /**
   * Predicate for dropping candidate operations and their execution.
   */
  public static class DropOperationPredicate implements DropLineageNodePredicate {
    /**
     * Holds no state, so one shared instance serves all callers.
     */
    public static final DropLineageNodePredicate INSTANCE = new DropOperationPredicate();

    private DropOperationPredicate() {
    }

    @Override public boolean apply(LineageNode node) {
      EntityType nodeType = node.getEntity().getType();
      return LineageBuilder.OPERATION_ENTITY_TYPES.contains(nodeType);
    }

    @Override
    public LineageLink setLinkFlag(LineageLink link) {
      LineageLink copy = link.copy();
      copy.setIsSummary(true);
      return copy;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(DropLineageNodes.class);

  private DropLineageNodePredicate nodePredicate;

  public DropLineageNodes(DropLineageNodePredicate nodePredicate) {
    this.nodePredicate = nodePredicate;
  }

  /**
   * Drops lineage nodes which are not seed nodes or their parents, even when they are nested
   * within other nodes.
   */
  @Override
  public void apply(LineageContext context) {
    Set<Long> requestedEntityIds = context.getEntityIds();
    Set<LineageNode> requestedNodes;
    try {
      // If looking up the requested ids throws NullPointerException, the action does nothing.
      requestedNodes = context.getNodes(requestedEntityIds);
    } catch (NullPointerException npe) {
      return;
    }

    // Breadth-first from the requested nodes; only nodes reachable from them are ever considered.
    Queue<LineageNode> nodesWorkingSet = Lists.newLinkedList(requestedNodes);
    Set<LineageNode> visitedNodes = Sets.newHashSet();
    Set<LineageNode> nodesMarkedForDeletion = Sets.newHashSet();

    while (!nodesWorkingSet.isEmpty()) {
      LineageNode node = nodesWorkingSet.remove();

      if (visitedNodes.contains(node)) {
        continue;
      }
      visitedNodes.add(node);

      // Neighbours are queued before the skip checks, so traversal continues through seeds and
      // kept nodes.
      nodesWorkingSet.addAll(context.getLineageNodes(node.getAllParentIds()));
      nodesWorkingSet.addAll(context.getLineageNodes(node.getAllChildrenIds()));

      // Seeds and their parents are never dropped, even when marked.
      if (node.isSeedEntity() || Util.isParentOfSeed(context, node)) {
        continue;
      }

      // Drop nodes here based on the predicate or the marked flag. Note that, if
      // they have to be deleted, then so do all their hierarchical children.
      if (!nodePredicate.apply(node) && !nodesMarkedForDeletion.contains(node)) {
        continue;
      }

      // Once a node is dropped, its whole hierarchy is marked, so each child is dropped even if
      // the predicate rejects it.
      Set<LineageNode> allChildren = Util.getAllChildren(context, Collections.singleton(node));

      nodesMarkedForDeletion.addAll(allChildren);

      // let the children be visited again so the marked ones get dropped
      visitedNodes.removeAll(allChildren);

      LOG.debug("dropping node {}", node);

      // hook up all pairs of parent  and children nodes with the deleted node's relationship
      Map<Relation.RelationshipType, Set<LineageLink>> parents = node.getParents();
      Map<Relation.RelationshipType, Set<LineageLink>> children = node.getChildren();

      for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> parent : parents.entrySet()) {
        Relation.RelationshipType relType = parent.getKey();
        Set<LineageLink> parentIds = parent.getValue();
        Set<LineageLink> childIds = children.get(relType);

        // Bridging needs both sides for the same relation type; a type present on only one side is
        // lost with the node.
        if (CollectionUtils.isEmpty(parentIds) || CollectionUtils.isEmpty(childIds)) {
          continue;
        }

        for (LineageLink childId : childIds) {
          LineageNode child = Util.getLineageNode(context, childId.getId());

          // A link that is both parent and child would otherwise become its own parent. Example:
          // parents {A,B}, children {A,C}: A gains parent B, and C gains parents A and B.
          Set<LineageLink> parentIdsMinusSelf = parentIds.contains(childId) ?
              Sets.difference(parentIds, Collections.singleton(childId)) : parentIds;
          // Bridged links carry the predicate's flag so they can be told apart from stored
          // relations.
          child.addParentLinks(relType, setLinkFlag(parentIdsMinusSelf));
        }

        for (LineageLink parentId : parentIds) {
          LineageNode parentNode = Util.getLineageNode(context, parentId.getId());

          Set<LineageLink> childIdsMinusSelf = childIds.contains(parentId) ?
              Sets.difference(childIds, Collections.singleton(parentId)) : childIds;
          parentNode.addChildrenLinks(relType, setLinkFlag(childIdsMinusSelf));
        }
      }
      // Removed only after bridging, which reads this node's parent and child links.
      node.remove(context);
    }
  }

  /**
   * Sets a flag in the link that indicate it has been derives from the compression
   * of an intermediate node.
   */
  @VisibleForTesting Set<LineageLink> setLinkFlag(Set<LineageLink> nodes) {
    // The result is a new set; the set passed in is not modified.
    Set<LineageLink> ret = Sets.newHashSetWithExpectedSize(nodes.size());
    for (LineageLink node : nodes) {
      ret.add(nodePredicate.setLinkFlag(node));
    }
    return ret;
  }
}
