/*
 * Runs a fixed set of traversal rules over each batch of lineage nodes and returns the union of
 * entity ids the rules produce. Before the rules run, it drops nodes this trigger received in an
 * earlier call and any node that fails one of its filters. Instances are created only through the
 * nested builder. Its build step turns the chosen type constraints and boolean flags into
 * predicates, appended after any custom filters. Every node passed to execute is remembered,
 * including ones the filters rejected, so offering it again to the same instance has no effect.
 */
package com.wellerix.nav.lineage.triggers;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.TypeConstraint;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.Util;
import com.wellerix.nav.lineage.export.LineageCalculatorCache;
import com.wellerix.nav.lineage.rules.LineageTraversalRule;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample execution trigger that traverse the rule for each node
 * after applying some filters on the node set.
 */
public class RulesExecutionTrigger implements RulesTrigger {

    private static final Logger LOG =
            LoggerFactory.getLogger(RulesExecutionTrigger.class);

    private final String name;
    private final LineageContext context;
    private final List<Predicate<LineageNode>> nodeFilters;
    private final Collection<LineageTraversalRule> rules;
    /**
     * Grows on every execute call with each new node received, whether or not it passed the
     * filters.
     */
    private final Set<LineageNode> alreadyVisitedNodes = Sets.newHashSet();

    private RulesExecutionTrigger(String name,
                                  LineageContext context,
                                  List<Predicate<LineageNode>> nodeFilters,
                                  Collection<LineageTraversalRule> rules) {
        this.context = context;
        this.name = name;
        this.nodeFilters = nodeFilters;
        this.rules = rules;
    }

    @Override
    public Collection<Long> execute(Set<LineageNode> nodes) {
        LOG.debug("Executing trigger: {}", name);
        // Sets.difference returns a live view that reads alreadyVisitedNodes at iteration time.
        // The rules must therefore run before the nodes are marked visited below; marking them
        // first would leave both this view and the filtered one empty.
        nodes = Sets.difference(nodes, alreadyVisitedNodes);
        Set<LineageNode> entities = filterNodes(nodes);
        Set<Long> newEntityIds = Sets.newHashSet();
        // If no node survives filtering, no rule runs and an empty set is returned, but the
        // received nodes are still marked visited.
        if (!entities.isEmpty()) {
            for (LineageTraversalRule rule: rules) {
                newEntityIds.addAll(rule.execute(entities));
            }
        }
        alreadyVisitedNodes.addAll(nodes);

        LOG.debug("Trigger {} found {} new entities: {}",
                name, newEntityIds.size(), newEntityIds);
        return newEntityIds;
    }

    private Set<LineageNode> filterNodes(Set<LineageNode> nodes) {
        // Each Sets.filter wraps the previous view, so a node survives only if every predicate
        // accepts it; with no predicates, the input view is returned unchanged. Predicates are
        // evaluated lazily, each time the result is iterated.
        Set<LineageNode> filteredNodes = nodes;
        for (Predicate<LineageNode> predicate: nodeFilters) {
            filteredNodes = Sets.filter(filteredNodes, predicate);
        }
        return filteredNodes;
    }

    /**
     * Return a trigger that executes all the rules for all the nodes.
     *
     * @param name The trigger's name
     * @param context The LineageContext associated with the lineage context
     * @param rules Collection of rules that can generate new entity IDs
     *             for every node
     * @return the trigger
     */
    public static RulesTrigger getTriggerWithoutFilters(String name,
                                                 LineageContext context,
                                                 LineageTraversalRule... rules) {
        // No type constraints or flags are set here, yet build still adds the cache exclusion
        // filter when the context cache holds entries.
        return RulesExecutionTriggerBuilder.usingContext(name, context)
                .triggerRules(rules).build();
    }

    /**
     * Builder used to build the trigger.
     */
    public static class RulesExecutionTriggerBuilder {
        private String name;
        private LineageContext context;
        private TypeConstraint<EntityType> entityTypeConstraint;
        private TypeConstraint<SourceType> sourceTypeConstraint;
        private Collection<LineageTraversalRule> rules;
        private boolean filterParents;
        private boolean filterChildren;
        private boolean filterTemplates;
        private boolean filterInstances;
        private boolean filterLogicals;
        private boolean filterPhysicals;
        /**
         * Package-visible and passed to the built trigger by reference: addFilter entries come
         * first, and build appends its own predicates to this same list instead of copying it.
         */
        List<Predicate<LineageNode>> nodeFilters = Lists.newLinkedList();

        private RulesExecutionTriggerBuilder(String name,
                                             LineageContext context) {
            this.name = name;
            this.context = context;
        }

        public static RulesExecutionTriggerBuilder usingContext(String name,
                                                                LineageContext context) {
            return new RulesExecutionTriggerBuilder(name, context);
        }

        public RulesExecutionTriggerBuilder forEntityTypes(EntityType entityType,
                                                           EntityType... rest) {
            // forEntityTypes and notEntityTypes write the same field, so whichever is called last
            // decides the entity type constraint. The same holds for the four source type methods
            // below.
            this.entityTypeConstraint =
                    new TypeConstraint<EntityType>(entityType, rest);
            return this;
        }

        public RulesExecutionTriggerBuilder notEntityTypes(EntityType entityType,
                                                           EntityType... rest) {
            this.entityTypeConstraint =
                    new TypeConstraint<EntityType>(true, entityType, rest);
            return this;
        }

        public RulesExecutionTriggerBuilder forSourceTypes(SourceType sourceType,
                                                           SourceType... rest) {
            this.sourceTypeConstraint =
                    new TypeConstraint<SourceType>(sourceType, rest);
            return this;
        }

        public RulesExecutionTriggerBuilder forSourceTypes(
                EnumSet<SourceType> sourceTypes) {
            this.sourceTypeConstraint =
                    new TypeConstraint<SourceType>(sourceTypes);
            return this;
        }

        public RulesExecutionTriggerBuilder notSourceTypes(SourceType sourceType,
                                                           SourceType... rest) {
            this.sourceTypeConstraint =
                    new TypeConstraint<SourceType>(true, sourceType, rest);
            return this;
        }

        public RulesExecutionTriggerBuilder notSourceTypes(
                EnumSet<SourceType> sourceTypes) {
            this.sourceTypeConstraint =
                    new TypeConstraint<SourceType>(true, sourceTypes);
            return this;
        }

        /**
         * If true then filter out nodes that already have children.
         */
        public RulesExecutionTriggerBuilder filterExistingParents(boolean filterParents) {
            this.filterParents = filterParents;
            return this;
        }

        /**
         * If true then filter out nodes that already have a parent.
         */
        public RulesExecutionTriggerBuilder filterExistingChildren(boolean filterChildren) {
            this.filterChildren = filterChildren;
            return this;
        }

        /**
         * If true then filter out nodes that already have instances.
         */
        public RulesExecutionTriggerBuilder filterExistingTemplates(boolean filterTemplates) {
            this.filterTemplates = filterTemplates;
            return this;
        }

        /**
         * If true then filter out nodes that already have a template.
         */
        public RulesExecutionTriggerBuilder filterExistingInstances(boolean filterInstances) {
            this.filterInstances = filterInstances;
            return this;
        }

        /**
         * If true then filter logical nodes.
         */
        public RulesExecutionTriggerBuilder filterExistingLogicals(boolean filterLogicals) {
            this.filterLogicals = filterLogicals;
            return this;
        }

        /**
         * If true then filter physical nodes.
         */
        public RulesExecutionTriggerBuilder filterExistingPhysicals(boolean filterPhysicals) {
            this.filterPhysicals = filterPhysicals;
            return this;
        }

        /**
         * Add rules to the trigger
         */
        public RulesExecutionTriggerBuilder triggerRules(LineageTraversalRule... rules) {
            // Replaces any rules given in an earlier call rather than adding to them. An empty
            // argument list makes build fail.
            this.rules = Lists.newArrayList(rules);
            return this;
        }

        /**
         * Add custom filters to the trigger
         *
         * @param filter The filter to apply on each node
         */
        public RulesExecutionTriggerBuilder addFilter(
                Predicate<LineageNode> filter) {
            nodeFilters.add(filter);
            return this;
        }

        /**
         * Build the trigger
         */
        public RulesTrigger build() {
            // Throws IllegalStateException when triggerRules was never called or was given no
            // rules.
            Preconditions.checkState(CollectionUtils.isNotEmpty(rules));

            LineageCalculatorCache exportLineageCache = context.getCache();

            // The cache is checked only here. If it is empty at build time, no cache filter is
            // added, even if entries appear later. When the filter is added, it keeps only nodes
            // whose id the cache does not contain.
            if (!exportLineageCache.isEmpty()) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        return !exportLineageCache.contains(node.getId());
                    }
                });
            }

            if (entityTypeConstraint != null) {
                // These anonymous predicates read the builder's constraint fields when they run,
                // not when they are created. Changing a constraint on the builder after build
                // therefore also changes the built trigger's filtering.
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        Entity entity = node.getEntity();
                        EntityType entityType = entity.getType();
                        return entityTypeConstraint.match(entityType);
                    }
                });
            }

            if (sourceTypeConstraint != null) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        Entity entity = node.getEntity();
                        SourceType sourceType = entity.getSourceType();
                        return sourceTypeConstraint.match(sourceType);
                    }
                });
            }

            // Keeps only nodes for which Util.hasPhysicalEnd is false. The filterPhysicals branch
            // below works the same way with Util.hasLogicalEnd.
            if (filterLogicals) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        return !Util.hasPhysicalEnd(node);
                    }
                });
            }

            if (filterPhysicals) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        return !Util.hasLogicalEnd(node);
                    }
                });
            }

            // Each of the four structural flags drops nodes for which its Util check is true. A
            // node therefore passes only if it has none of the link kinds whose flags are set.
            if (filterParents) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        return !Util.hasChildren(node);
                    }
                });
            }

            if (filterChildren) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        return !Util.hasParent(node);
                    }
                });
            }

            if (filterTemplates) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        return !Util.hasInstances(node);
                    }
                });
            }

            if (filterInstances) {
                nodeFilters.add(new Predicate<LineageNode>() {
                    @Override
                    public boolean apply(LineageNode node) {
                        return !Util.hasTemplate(node);
                    }
                });
            }

            // Filters apply in insertion order: custom ones, then cache, entity type, source type,
            // logical, physical, parents, children, templates and instances.
            return new RulesExecutionTrigger(name, context, nodeFilters, rules);
        }
    }
}
