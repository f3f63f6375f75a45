/*
 * Finds nodes in the current batch that sit on one end of a newly added partial flow relation
 * whose other end is still missing from the lineage context. It then expands only those nodes
 * along parent-child links. The constructor builds a parent-child rule traversed from ep1 and
 * wraps it in a RulesExecutionTrigger that has no type or flag filters. execute selects the
 * qualifying relations, gathers their end point ids that are in the batch, and passes the matching
 * context nodes to that inner trigger, returning its result. The inner trigger remembers every
 * node it has received, so a node offered again on a later call is not expanded twice.
 */
package com.wellerix.nav.lineage.triggers;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.rules.LineageTraversalRule;
import com.wellerix.nav.lineage.rules.LineageTraversalRuleBuilder;
import com.wellerix.nav.lineage.rules.RelationBasedTraversalRule;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if a newly created relation's parents
 * have been visited. If none of the parents were
 * visited then get details about the relation and
 * create relation rules from parent child relation.
 *
 * This is for the scenario where for a given relation X -> Y
 * only Y has already been exported.
 */
public class PartialRelationsRulesTrigger implements RulesTrigger {

    private static final Logger LOG = LoggerFactory.getLogger(
            PartialRelationsRulesTrigger.class);

    private final String name;
    private final LineageContext context;
    /**
     * Gives, for each relation, the end point ids that may be returned (getEntityIds) and the ids
     * on the opposite side (getInverseEntityIds), which are used to test whether the relation is
     * only half present.
     */
    private final RelationBasedTraversalRule.EntityIdCollector collector;
    private final EnumSet<Relation.RelationshipType> flowRelationTypes;
    private final RulesTrigger parentChildRulesTrigger;

    public PartialRelationsRulesTrigger(
            String name,
            LineageContext context,
            RelationBasedTraversalRule.EntityIdCollector collector,
            EnumSet<Relation.RelationshipType> flowRelationTypes) {

        this.name = name;
        this.context= context;
        this.collector = collector;
        this.flowRelationTypes = flowRelationTypes;

        // Built once per instance so that the wrapping trigger below keeps its visited-node memory
        // across execute calls.
        LineageTraversalRule parentChildTraversalRule =
                LineageTraversalRuleBuilder.usingRelation(name, context)
                        .relationType(Relation.RelationshipType.PARENT_CHILD)
                        .traverseUsingEp1()
                        .build();

        parentChildRulesTrigger =
                RulesExecutionTrigger.getTriggerWithoutFilters(name, context,
                        parentChildTraversalRule);
    }

    @Override
    public Collection<Long> execute(Set<LineageNode> nodes) {
        LOG.debug("Executing trigger: {}", name);
        // Ids of the batch, used below to test which relation end points are already in hand.
        Set<Long> nodeIds = Sets.newHashSet();
        for (LineageNode node: nodes) {
            nodeIds.add(node.getId());
        }
        Collection<Long> partialRelationEntities = FluentIterable
                .from(context.getNewlyAddedRelations())
                .filter(new Predicate<Relation>() {
                    @Override
                    public boolean apply(Relation relation) {
                        // A relation qualifies only when it is partial, is one of the configured
                        // flow types, and neither end is an operation execution.
                        return relation.isPartial() &&
                                flowRelationTypes.contains(relation.getType()) &&
                                relation.getEndPointType(Relation.RelationshipRole.SOURCE) != EntityType.OPERATION_EXECUTION &&
                                relation.getEndPointType(Relation.RelationshipRole.TARGET) != EntityType.OPERATION_EXECUTION;
                    }
                })
                .transformAndConcat(new Function<Relation, Iterable<Long>>() {
                    @Nullable
                    @Override
                    public Iterable<Long> apply(Relation relation) {
                        Set<Long> epIds = collector.getEntityIds(relation);
                        Set<Long> invEpIds = collector.getInverseEntityIds(relation);
                        Set<LineageNode> existingNodes =
                                context.getExistingNodes(invEpIds);
                        Set<Long> parentIds = Sets.newHashSet();
                        // Both tests must hold: some inverse end point is outside this batch, and
                        // at least one inverse end point is not yet a node in the context.
                        // Example: with batch {5}, epIds {5, 9} and invEpIds {7}, and no node 7 in
                        // the context, the check gives 0 < 1. So 5 is kept, and 9 is skipped
                        // because it is not in the batch.
                        if (!nodeIds.containsAll(invEpIds) &&
                                existingNodes.size() < invEpIds.size()) {
                            for (Long epId: epIds) {
                                if (nodeIds.contains(epId)) {
                                    parentIds.add(epId);
                                }
                            }
                        }
                        return parentIds;
                    }
                })
                .toSet();

        // When nothing qualifies, the inner trigger is not run, so its visited set is left
        // unchanged.
        if (!partialRelationEntities.isEmpty()) {
            Set<LineageNode> partialNodes = context.getNodes(partialRelationEntities);
            Collection<Long> newEntityIds = parentChildRulesTrigger.execute(partialNodes);
            LOG.debug("Trigger {} found {} new entities: {}",
                    name, newEntityIds.size(), newEntityIds);
            return newEntityIds;
        }
        LOG.debug("No new entity found in trigger {}", name);
        return Collections.emptySet();
    }
}
