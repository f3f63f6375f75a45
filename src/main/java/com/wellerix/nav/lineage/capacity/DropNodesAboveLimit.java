package com.wellerix.nav.lineage.capacity;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;

/**
 * LineageAction to remove nodes above {@link LineageContext#getMaxNodesLimit()}. This operates
 * by traversing the lineage graph up to this limit. When we are past the limit, the visited
 * nodes related to the remaining nodes are marked as having reached the capacity limit and
 * the remaining nodes are dropped.
 */
public class DropNodesAboveLimit implements LineageAction {

    /**
     * This method doesn't really care if there is a lineage options bit set.
     * We do a traversal of the lineage graph to limit the nodes if necessary.
     */
    @Override
    public void apply(LineageContext context) {
        // -1 means unlimited. Nothing is dropped while the context is within capacity.
        int maxNodesLimit = context.getMaxNodesLimit();
        // If unlimited OR we are still below limit
        if (maxNodesLimit == -1 || !context.isAboveCapacity()) {
            return;
        }

        // Have to do this in two steps. First traverse the graph until we hit the cap.

        Queue<LineageNode> nodes = Lists.newLinkedList(getRequestedNodes(context));
        Set<LineageNode> visitedNodes = Sets.newHashSet();
        Set<LineageNode> childNodes = Sets.newHashSet();

        // this counts only nodes that are not child nodes
        int nodeCount = 0;
        // BFS from the requested nodes. It stops once the counted nodes reach the limit or the
        // queue empties.
        while (nodeCount < maxNodesLimit && !nodes.isEmpty()) {
            LineageNode headNode = nodes.remove();
            // Ensure node is not in pending queue
            nodes.remove(headNode);

            // Nodes are queued before they are visited, so one node can be queued several times.
            // The extra remove drops only one more copy, and later copies are skipped here.
            if (visitedNodes.contains(headNode)) {
                // Already visited but node was in pending queue
                continue;
            } else {
                // A node is uncounted only if an earlier expansion flagged it as a child. The
                // first node dequeued is always counted.
                if (!childNodes.contains(headNode)) {
                    // Child nodes are not counted
                    nodeCount++;
                }
                visitedNodes.add(headNode);
            }
            // Next collect and add all unvisited parent and children nodes to the pending queue
            // We're doing a BFS
            Set<LineageLink> allRelatedNodes = headNode.getAllRelatedIds();
            Set<LineageNode> lineageNodes = context.getLineageNodes(allRelatedNodes);
            // Collect child nodes in a separate set
            for (LineageNode node : lineageNodes) {
                if (isChildNode(node)) {
                    childNodes.add(node);
                }
            }
            // Enqueues unvisited neighbours, even ones already pending.
            nodes.addAll(Sets.difference(lineageNodes, visitedNodes));
        }

        // A non-empty queue means the loop stopped at the limit, which the check below asserts.
        if (!nodes.isEmpty()) {
            // We broke out of the traversal because we hit the node count
            // If we still have nodes queued up, drop them
            // First, since we're dropping lineage, mark the visited relations
            // of the dropped nodes as above the limit
            Preconditions.checkState(nodeCount >= maxNodesLimit);
            for (LineageNode node : nodes) {
                // Duplicate queue entries may already have been visited.
                if (visitedNodes.contains(node)) {
                    continue;
                }
                // We will strip this node unless it is the first class parent of a node in
                // the visited set. Regardless of that detail, we flag the visited node as though
                // it has reached the capacity limit
                boolean removeNodeFromLineage = true;

                Set<LineageLink> allRelatedNodes = node.getAllRelatedIds();
                Set<LineageNode> lineageNodes = context.getLineageNodes(allRelatedNodes);
                // Mark visited relations as past limit
                for (LineageNode existingNode : Sets.intersection(lineageNodes, visitedNodes)) {

                    // If the pending node is the 1st class parent of a visited node, don't drop it
                    Long firstClassParentId = existingNode.getEntity().getFirstClassParentId();
                    Optional<LineageNode> firstClassParentNode = context.getNode(firstClassParentId);
                    // A pending node that is the first-class parent of a visited neighbour is
                    // kept. The flag goes on that parent instead of on the neighbour.
                    if (firstClassParentNode.isPresent() && node.getEntity().getId().equals(
                            firstClassParentId)) {
                        removeNodeFromLineage = false;
                        firstClassParentNode.get().setCapacityLimitReached();
                    } else {
                        existingNode.setCapacityLimitReached();
                    }

                }

                if (removeNodeFromLineage) {
                    node.remove(context);
                }
            }
        }
    }


    /**
     * Returns true if the current node represents the child of a parent entity.
     */
    @VisibleForTesting
    static boolean isChildNode(LineageNode node) {
        // A node counts as a child if it has a PC parent or its entity names a first-class parent.
        return !node.getParentsByType(Relation.RelationshipType.PARENT_CHILD).isEmpty() ||
                node.getEntity().getFirstClassParentId() != null;
    }

    /**
     * Collects requested nodes and their 1st class parents.
     */
    @VisibleForTesting
    Set<LineageNode> getRequestedNodes(LineageContext context) {
        // Collect various ids
        Set<Long> requestedIds = context.getEntityIds();

        // Collect nodes
        Set<LineageNode> requestedNodes = context.getNodes(requestedIds);

        // Add the 1st class parents of requested entities
        Set<Long> unvisitedNodes = Sets.newLinkedHashSet();
        // Insertion order puts every requested node ahead of the added parents, so they are
        // dequeued first.
        Set<LineageNode> nodes = Sets.newLinkedHashSet(requestedNodes);
        for (LineageNode requestedNode : requestedNodes) {
            Long firstClassId = requestedNode.getEntity().getFirstClassParentId();
            if (firstClassId != null) {
                nodes.addAll(context.getExistingNodes(Collections.singleton(firstClassId)));
            }
        }
        return nodes;
    }
}
