package com.wellerix.nav.lineage.capacity;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * LineageAction to remove the children of parent entities whose child count is above the bound.
 * When applied, the original parent is kept and takes over the non parent-child links of its
 * removed descendants; these links are flagged as child links.
 */
public class DropChildrenAboveLimit implements LineageAction {

    /**
     * Configuration key for the children limit. A value of -1 turns this action off.
     */
    public static final String MAX_CHILDREN_LIMIT_CONF =
            "nav.capacity.max_children_limit";

    public static final int MAX_CHILDREN_LIMIT = 100;

    @Override
    public void apply(LineageContext context) {
        // Uses MAX_CHILDREN_LIMIT (100) when the key is not set.
        int maxChildrenLimit = getMaxChildrenLimit(context.getNavOptions());
        // A limit of -1 means 'unlimited'
        if (maxChildrenLimit == -1) {
            return;
        }

        Collection<LineageNode> nodes = context.getLineage();
        Set<Long> removedNodes = Sets.newHashSet();
        // Iterates over a snapshot because removing nodes changes the lineage collection while the
        // loop runs.
        for (LineageNode node : ImmutableSet.copyOf(nodes)) {
            // A node removed as a descendant of an earlier collapsed parent is still in the
            // snapshot, so it is skipped by id.
            if (removedNodes.contains(node.getId())) {
                continue;
            }

            // Collapses only parents with more PC children than the limit and with no requested
            // entity among them. With a limit of 100, 101 children collapse but 100 do not.
            if (!isChildrenAboveLimit(node, maxChildrenLimit)
                    || !childrenAreNotRequestedEntity(context, node)) {
                continue;
            }

            // Note count of collapsed PC relations
            node.captureCollapsedPcRelationChildCount();

            // For all children, collect their descendants and move their links onto the
            // ancestor that remains in the graph
            Set<LineageLink> children = ImmutableSet.copyOf(
                    node.getChildrenByType(Relation.RelationshipType.PARENT_CHILD));
            // Iterates over a copy of the parent's PC children because removing child nodes
            // changes that set.
            for (LineageLink childId : children) {
                // getOnlyElement throws unless the id resolves to exactly one node.
                LineageNode childNode = Iterables.getOnlyElement(context.getNodes(childId.getId()));
                // The map is in post-order: deeper descendants come before their parents. The
                // child is added last. Links moved onto an intermediate node are moved again when
                // that node is handled, so they end on the kept parent.
                Map<LineageNode, LineageNode> descendants = collectDescendants(context, childNode);

                // Special case for child itself
                descendants.put(childNode, node);
                // Map child node descendant to parent node in original lineage
                for (Map.Entry<LineageNode, LineageNode> descendantEntry
                        : descendants.entrySet()) {
                    LineageNode descendantNode = descendantEntry.getKey();
                    LineageNode descendantParent = descendantEntry.getValue();

                    // Children of this node become children of its parent
                    for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> entry
                            : descendantNode.getChildren().entrySet()) {

                        // PC links are not moved here
                        if (Relation.RelationshipType.PARENT_CHILD.equals(entry.getKey())) {
                            // PC links of removed descendants are not carried over. Only other
                            // relation types move to the parent.
                            continue;
                        }

                        // Set the 'child-link' flag
                        Set<LineageLink> value = entry.getValue();
                        // Flagged copies are used, so the link objects on the descendant keep
                        // their original flag.
                        Set<LineageLink> downstreamLinks = setChildLinkFlag(value);
                        descendantParent.addChildrenLinks(entry.getKey(), downstreamLinks);

                        // For each of this nodes children, add children to descendant back pointer
                        for (LineageLink downstreamLink : downstreamLinks) {
                            // Throws unless the linked node is present exactly once in the
                            // context.
                            LineageNode downstreamNode = Iterables.getOnlyElement(
                                    context.getNodes(downstreamLink.getId()));
                            // Note: Use a copy of the original link here, to prevent back
                            // pointer from referring to invalid state
                            downstreamNode.addParent(entry.getKey(),
                                    Collections.singleton(descendantParent.getId()),
                                    new LineageLink.CloneCreator(downstreamLink));
                        }
                    }

                    // Now for upstream pointers
                    for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> entry
                            : descendantNode.getParents().entrySet()) {

                        // PC links are not moved here
                        if (Relation.RelationshipType.PARENT_CHILD.equals(entry.getKey())) {
                            continue;
                        }

                        Set<LineageLink> value = entry.getValue();
                        Set<LineageLink> upstreamIds =
                                setChildLinkFlag(value);

                        // set up to the collapsed link node
                        descendantParent.addParentLinks(entry.getKey(), upstreamIds);
                        // set down from the up node
                        for (LineageLink upstreamLink : upstreamIds) {
                            LineageNode upstreamNode = Iterables.getOnlyElement(
                                    context.getNodes(upstreamLink.getId()));
                            // Note: Use a copy of the original link here, to prevent back
                            // pointer from referring to invalid state
                            upstreamNode.addChildren(entry.getKey(),
                                    Collections.singleton(descendantParent.getId()),
                                    new LineageLink.CloneCreator(upstreamLink));
                        }
                    }

                    // Remove node from graph
                    descendantNode.remove(context);
                    // Recording the id lets the outer loop skip this node, since its snapshot
                    // still holds it.
                    removedNodes.add(descendantNode.getId());
                }
            }
        }
    }

    /**
     * Returns MAX_CHILDREN_LIMIT when the key is absent. -1 means unlimited.
     */
    public static int getMaxChildrenLimit(NavOptions opts) {
        return opts.getConfiguration().getInt(MAX_CHILDREN_LIMIT_CONF, MAX_CHILDREN_LIMIT);
    }

    /**
     * Predicate which determines when to drop children:
     * - has more than maxChildrenLimit children
     */
    public static boolean isChildrenAboveLimit(LineageNode node, int maxChildrenLimit) {
        // A null node is never above the limit.
        if (node != null) {
            Set<LineageLink> children = node.getChildrenByType(Relation.RelationshipType.PARENT_CHILD);
            return children.size() > maxChildrenLimit;
        } else {
            return false;
        }
    }

    /**
     * Determine if the intersection of requested entities and children is empty
     * @param context Contextual information
     * @param node Candidate node to drop links for
     * @return boolean predicate, true if no child is a requested entity
     */
    private boolean childrenAreNotRequestedEntity(LineageContext context, LineageNode node) {
        // Collect various ids
        Set<LineageLink> children = node.getChildrenByType(Relation.RelationshipType.PARENT_CHILD);
        Set<Long> childIds = Util.getLinkIds(children);

        // True only when no requested entity is a direct PC child. A requested child keeps its
        // parent expanded.
        return Sets.intersection(context.getEntityIds(), childIds).isEmpty();
    }

    /**
     * Traverses the PC graph to collect all descendant nodes of the given parent
     * @param context The lineage calculation context
     * @param node The given parent
     * @return Map of every descendant to its direct parent
     */
    @VisibleForTesting
    Map<LineageNode, LineageNode> collectDescendants(LineageContext context, LineageNode node) {
        // Insertion order carries the post-order that apply() relies on.
        Map<LineageNode, LineageNode> ret = Maps.newLinkedHashMap();
        Set<LineageLink> children = node.getChildrenByType(Relation.RelationshipType.PARENT_CHILD);
        Set<LineageNode> childNodes = context.getLineageNodes(children);
        for (LineageNode childNode : childNodes) {
            // Recursing before the put places a node's descendants ahead of the node itself.
            ret.putAll(collectDescendants(context, childNode));
            ret.put(childNode, node);
        }
        return ret;
    }

    /**
     * Invoke LineageLink#setIsChildLink(true) on copies of the given links
     * and return a set containing the copies
     */
    @VisibleForTesting
    Set<LineageLink> setChildLinkFlag(Set<LineageLink> nodeIds) {
        Set<LineageLink> ret = Sets.newHashSetWithExpectedSize(nodeIds.size());
        for (LineageLink nodeId : nodeIds) {
            // Copies rather than mutates, so the caller's links are left unchanged.
            LineageLink copy = nodeId.copy();
            copy.setIsChildLink(true);
            ret.add(copy);
        }
        return ret;
    }

}
