package com.wellerix.nav.lineage.summary;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageBuilder;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.SerializeLineageGraph;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.wellerix.nav.lineage.capacity.DropChildrenAboveLimit;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Deque;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves a collapsed summary link between two endpoint sets into the operation nodes behind it,
 * using the lineage graph carried in the cookie.
 */
public class SummaryRelationDetail {
    private final NavOptions navOptions;
    private final ElementManager elementManager;
    private final Set<Long> firstNodeIds;
    private final Set<Long> secondNodeIds;
    private final String cookie;

    public SummaryRelationDetail(
            NavOptions navOptions,
            ElementManager elementManager,
            Set<Long> firstNodeIds,
            Set<Long> secondNodeIds,
            String cookie) {
        this.navOptions = navOptions;
        this.elementManager = elementManager;
        this.firstNodeIds = firstNodeIds;
        this.secondNodeIds = secondNodeIds;
        this.cookie = cookie;
    }

    /**
     * Given two node entity IDs of the original lineage graph representing two end points (ep1, ep2)
     * of a summary relation that is collapsed, returns all relations and relation's endpoints
     * that are associated with this summary relation. It will do the following:
     *
     * 1. Deserialize the given cookie
     * 2. Find the log of operation nodes that are connect firstNodesIds and secondNodeIds as ep1 and ep2 respectively.
     * 3. Use the solr index to find all entities in the previous step.
     * 4. Use the original lineage graph from the cookie to find relations of each node and their respective endpoints.
     * 5. Return all collected nodes.
     */
    public Collection<LineageNode> getSummaryRelationDetail() {
        // An empty or null cookie fails here with IllegalArgumentException, before any
        // deserialization.
        Preconditions.checkArgument(StringUtils.isNotEmpty(cookie));
        Map<Long, LineageNode> nodes = SerializeLineageGraph.getDeserializedGraph(cookie);

        // Every endpoint id must be in the cookie graph, because later steps dereference
        // nodes.get() without null checks.
        validateNodeParams(nodes);

        Set<Long> summaryNodeIds = getSummaryRelationNodes(nodes);
        // An empty result means no path joins the two endpoint sets through intermediate nodes.
        Preconditions.checkState(summaryNodeIds.size() > 0,
                "Trying to get detail of a non-summary link.");

        // This runs after the traversal, which walks instance nodes. The overlay only shows
        // templates.
        summaryNodeIds = replaceInstanceWithTemplates(nodes, summaryNodeIds);

        // The context is seeded with both endpoint sets.
        Set<Long> endpointIds = Sets.newHashSet(firstNodeIds);
        endpointIds.addAll(secondNodeIds);
        LineageContext context =
                LineageContext.LineageContextBuilder.builder()
                        .navOptions(navOptions)
                        .elementManager(elementManager)
                        .entityIds(endpointIds)
                        .build();

        // Order matters: fetch from the index, swap in first-class parents, copy relations from
        // the cookie graph, then keep only operations.
        Set<LineageNode> ret = fetchLineageNodes(context, summaryNodeIds);
        ret = getFirstClassEntities(context, ret);
        setRelations(ret, nodes);
        // Sets.filter returns a live view, not a copy.
        return filterNonOperationNodes(ret);
    }

    /**
     * Find all entities that were parts of the relation that got created.
     * This is a Graph traversal problem.
     * A relation between firstNodeIds (ns) and secondNodeIds (ns) exists if there is a path between A and B with ns <- A -> B.
     * We remove ns from the path.
     * The lineage graph is a cookie encoded map, and the relations are based on flow relation types.
     */
    @VisibleForTesting Set<Long> getSummaryRelationNodes(Map<Long, LineageNode> nodes) {
        // A single endpoint whose children are over the limit is widened to its descendants, so
        // the search can start or stop at them.
        Set<Long> startNodeIds = getChildrenIfNeeded(nodes, firstNodeIds);
        Set<Long> endNodeIds = getChildrenIfNeeded(nodes, secondNodeIds);

        Set<Long> summaryNodeIds = Sets.newHashSet();

        // The below is a depth first search that keeps track of
        // the nodes visited and path.
        Set<Long> visitedNodeIds = Sets.newHashSet();
        Deque<Long> workingSet = Lists.newLinkedList(startNodeIds);
        Deque<Long> dfsTrail = Lists.newLinkedList();

        while (!workingSet.isEmpty()) {
            // The working set is used as a stack, and a node is only peeked here, not removed. It
            // stays below its children and is met again once they are done; that second meeting
            // pops it from the trail. For example, start A with children B and C gives stack [C,
            // B, A] and trail [A]. Leaf C is visited with trail [A, C], then popped, leaving trail
            // [A].
            Long nodeId = workingSet.getFirst();

            // If we have already visited this node then just get a new
            // node from the list to visit.
            if (visitedNodeIds.contains(nodeId)) {
                workingSet.removeFirst();
                // A visited node is popped from the trail only when it is the trail's tail. A
                // duplicate copy met elsewhere on the stack is just dropped.
                if (!dfsTrail.isEmpty() && dfsTrail.getLast().equals(nodeId)) {
                    dfsTrail.removeLast();
                }
                continue;
            }

            // The visited set is shared by all start nodes, so a node reachable from several
            // starts is expanded once.
            visitedNodeIds.add(nodeId);
            dfsTrail.addLast(nodeId);
            LineageNode node = nodes.get(nodeId);

            // Children of this node.
            Set<Long> childIds = Util.getLinkIds(getFlowTarget(node));

            // Any of the children of this node is found in the
            // end set then all the nodes in the path are the summary nodes.
            // This is assuming if Node U is summary relation of A then for the same
            // A there will not be another relation with B=V.
            // Also the assumption is that V will not be in downstream of U.
            if (!Sets.intersection(childIds, endNodeIds).isEmpty()) {
                // The whole current path is recorded, including the start node, which is removed
                // below. Children are not pushed here, so the search does not go past a node that
                // reaches an end node.
                summaryNodeIds.addAll(dfsTrail);
            } else {
                for (Long childId: childIds) {
                    workingSet.addFirst(childId);
                }
            }
        }

        // We don't need the actual end points of the relations
        summaryNodeIds.removeAll(startNodeIds);
        return summaryNodeIds;
    }

    private void validateNodeParams(Map<Long, LineageNode> nodes) {
        for (Long nodeId: Sets.union(firstNodeIds, secondNodeIds)) {
            LineageNode node = nodes.get(nodeId);
            Preconditions.checkArgument(node != null, "Node %s is not found", nodeId);
        }
    }

    /**
     * If the children of a summary relation has been collapsed in the prior graph for a single column.
     * Then this function retrieves all the endpoints of the collapsed relation. These endpoints will be shown in the detail overlay.
     */
    private Set<Long> getChildrenIfNeeded(Map<Long, LineageNode> nodes, Set<Long> parentNodeIds) {
        // Only a single-node set is widened. Larger sets are returned as the same instance.
        Set<Long> ret = parentNodeIds;
        if (parentNodeIds.size() == 1) {
            Long parentNodeId = Iterables.getOnlyElement(parentNodeIds);
            LineageNode parentNode = nodes.get(parentNodeId);
            int maxChildrenLimit =
                    DropChildrenAboveLimit.getMaxChildrenLimit(navOptions);
            if (DropChildrenAboveLimit.isChildrenAboveLimit(parentNode, maxChildrenLimit)) {
                // This copies the set so that addAll does not change the caller's set, such as the
                // firstNodeIds field.
                ret = Sets.newHashSet(parentNodeIds);
                Queue<Long> workingSet = Lists.newLinkedList(parentNodeIds);
                while (!workingSet.isEmpty()) {
                    Long nodeId = workingSet.remove();
                    // Ids missing from the graph are kept in the result but not expanded.
                    LineageNode node = nodes.get(nodeId);
                    if (node != null) {
                        Set<Long> children =
                                Util.getLinkIds(
                                        node.getChildrenByType(Relation.RelationshipType.PARENT_CHILD));
                        ret.addAll(children);
                        workingSet.addAll(children);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * For a given operation entity, it returns all flow target entities.
     * This method assume entity relations have already been loaded.
     */
    private Set<LineageLink> getFlowTarget(LineageNode node) {
        // This is the union of children over every flow relation type. The node must not be null.
        Set<LineageLink> ret = Sets.newHashSet();
        for (Relation.RelationshipType type: LineageBuilder.FLOW_REL_TYPES) {
            ret.addAll(node.getChildrenByType(type));
        }
        return ret;
    }

    /**
     * A node with a first-class parent is replaced by that parent, fetched from the index. Nodes
     * without one are kept. Several children of one parent yield one fetched node.
     */
    private Set<LineageNode> getFirstClassEntities(
            LineageContext context,
            Set<LineageNode> nodes) {
        Set<LineageNode> ret = Sets.newHashSet();
        Set<Long> firstClassIds = Sets.newHashSet();
        for (LineageNode node: nodes) {
            Long firstClassParentId = node.getEntity().getFirstClassParentId();
            if (firstClassParentId != null) {
                firstClassIds.add(firstClassParentId);
            } else {
                ret.add(node);
            }
        }
        // The index query is skipped when no node has a first-class parent.
        if (!firstClassIds.isEmpty()) {
            ret.addAll(fetchLineageNodes(context, firstClassIds));
        }
        return ret;
    }

    /**
     * If the summary nodes have template or instance parents then this method will ensure that
     * is returns the template for all the summary nodes. This is because in the overlay lineage graph
     * only templates for each entity is shown. This ensures that even if an entity is summary but all summary entities are formed
     * as an instance of a template, only the template is shown.
     */
    private Set<Long> replaceInstanceWithTemplates(Map<Long, LineageNode> nodes, Set<Long> summaryNodeIds) {
        // An instance with several templates contributes all of them. Shared templates collapse
        // into one id.
        Set<Long> ret = Sets.newHashSet();
        for (Long summaryNodeId: summaryNodeIds) {
            LineageNode summaryNode = nodes.get(summaryNodeId);
            Set<LineageLink> templates = summaryNode.getParentsByType(Relation.RelationshipType.INSTANCE_OF);
            if (templates.isEmpty()) {
                ret.add(summaryNodeId);
            } else  {
                ret.addAll(Util.getLinkIds(templates));
            }
        }
        return ret;
    }

    /**
     * Fetch the entity for the given entity Ids and convert them to LineageNode for overlay rendering.
     */
    private Set<LineageNode> fetchLineageNodes(LineageContext context, Set<Long> entityIds) {
        // Ids not found in the index are simply absent from the result. Fetched nodes are also
        // added to the context graph.
        Set<LineageNode> ret = Sets.newHashSet();
        Map<Long, LineageNode> nodes = Maps.newHashMap();

        EntitiesQuery query = SolrQueryBuilder.fromEntities();
        Filter filter = query.id.in(entityIds);
        Iterable<? extends Entity> entities = elementManager.query(filter);
        for (Entity entity: entities) {
            LineageNode node = new LineageNode(entity);
            ret.add(node);
            nodes.put(node.getId(), node);
        }
        context.addToGraph(nodes);
        return ret;
    }

    /**
     * Fetch the relations of the lineage node from the graph. Assuming the graph
     * contains all the relations.
     */
    private void setRelations(Collection<LineageNode> nodes, Map<Long, LineageNode> graphNodes) {
        // Every node id must be present in graphNodes. Links are copied as ids, grouped by
        // relationship type.
        for (LineageNode node: nodes) {
            LineageNode graphNode = graphNodes.get(node.getId());
            for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> parentEntry: graphNode.getParents().entrySet()) {
                Set<Long> parentIds = Util.getLinkIds(parentEntry.getValue());
                node.addParent(parentEntry.getKey(), parentIds);
            }

            for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> childrenEntry: graphNode.getChildren().entrySet()) {
                Set<Long> childrenIds = Util.getLinkIds(childrenEntry.getValue());
                node.addChildren(childrenEntry.getKey(), childrenIds);
            }
        }
    }

    /**
     * Keep only operation entities for the summary relation overlay.
     */
    private Set<LineageNode> filterNonOperationNodes(Set<LineageNode> nodes) {
        return Sets.filter(nodes, new Predicate<LineageNode>() {
            @Override
            public boolean apply(LineageNode input) {
                Entity entity = input.getEntity();
                return LineageBuilder.OPERATION_ENTITY_TYPES.contains(entity.getType());
            }
        });
    }

    /**
     * Collects the ids of the nodes together with every parent and child id of any relationship
     * type.
     */
    private Set<Long> getAllNodeIds(Set<LineageNode> lineageNodes) {
        Set<Long> ret = Sets.newHashSet();
        for (LineageNode node: lineageNodes) {
            ret.add(node.getId());
            for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> parentEntry: node.getParents().entrySet()) {
                Set<Long> parentIds = Util.getLinkIds(parentEntry.getValue());
                ret.addAll(parentIds);
            }
            for (Map.Entry<Relation.RelationshipType, Set<LineageLink>> childrenEntry: node.getChildren().entrySet()) {
                Set<Long> childrenIds = Util.getLinkIds(childrenEntry.getValue());
                ret.addAll(childrenIds);
            }
        }

        return ret;
    }
}
