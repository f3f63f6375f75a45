/*
 * Builds a lineage calculation as an ordered list of phases, all created once in the constructor
 * against one shared LineageContext, and runs them in that order when getLineageGraph is called.
 * Each phase receives triggers, which choose the entities that qualify, and rules, which say which
 * relations or entity links to follow from them; some phases also carry pre-actions and
 * post-actions. A long of option bits, tested through LineageOptions, turns individual filters,
 * triggers and processing actions on or off. The fetchInputOutput flag decides whether the list
 * ends after fetching first-class entities or continues through template gathering,
 * post-processing, validation and capacity limits. The constructor is private, so Builder is the
 * only way to get an instance.
 */
package com.wellerix.nav.lineage;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.SerializeLineageGraph;
import com.wellerix.nav.lineage.actions.SetWorkflowTemplateAsSeed;
import com.wellerix.nav.lineage.actions.ValidateLineage;
import com.wellerix.nav.lineage.api.LineageResponse;
import com.wellerix.nav.lineage.capacity.DropChildrenAboveLimit;
import com.wellerix.nav.lineage.capacity.DropNodesAboveLimit;
import com.wellerix.nav.lineage.export.LineageCalculatorCache;
import com.wellerix.nav.lineage.phases.LineagePostProcessorPhase;
import com.wellerix.nav.lineage.phases.LineageTraversalPhase;
import com.wellerix.nav.lineage.phases.LineageTraversalPhaseComposite;
import com.wellerix.nav.lineage.phases.LineageTraversalPhaseImpl;
import com.wellerix.nav.lineage.predicate.EntityPredicates;
import com.wellerix.nav.lineage.predicate.FileForLogicalPhysicalPredicate;
import com.wellerix.nav.lineage.predicate.FilterFieldFromParentChildPredicate;
import com.wellerix.nav.lineage.processor.AddFileDirectoryRelation;
import com.wellerix.nav.lineage.processor.AddInstanceOfLinksToTemplate;
import com.wellerix.nav.lineage.processor.DropLineageNodes;
import com.wellerix.nav.lineage.processor.DropPhysicalEdgeEndpoints;
import com.wellerix.nav.lineage.processor.DropUnconnectedChildren;
import com.wellerix.nav.lineage.processor.MergeDeletedElementsProcessor;
import com.wellerix.nav.lineage.processor.PropagateTemplateLinksToInstance;
import com.wellerix.nav.lineage.processor.RemoveDuplicateLinks;
import com.wellerix.nav.lineage.processor.RemoveMRPhysicalEndpoints;
import com.wellerix.nav.lineage.processor.RemoveUnconnectedGraph;
import com.wellerix.nav.lineage.processor.RemoveUsageEndPointTypes;
import com.wellerix.nav.lineage.rules.ChainRule;
import com.wellerix.nav.lineage.rules.EntityBasedTraversalRule;
import com.wellerix.nav.lineage.rules.LineageTraversalRule;
import com.wellerix.nav.lineage.rules.LineageTraversalRuleBuilder;
import com.wellerix.nav.lineage.rules.RelationBasedTraversalRule;
import com.wellerix.nav.lineage.triggers.PartialRelationsRulesTrigger;
import com.wellerix.nav.lineage.triggers.RulesExecutionTrigger;
import com.wellerix.nav.lineage.triggers.RulesTrigger;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the entry point to the lineage calculator.  It sets up the phases of lineage
 * calculation and executes them in order:
 *
 *  1. Fetch and mark the seed entities (the entities from which we are doing the lineage traversal)
 *     together with their composite entities.
 *  2. Traverse upstream and downstream (for the flow type relations).
 *  3. When fetching inputs and outputs, get the first-class entities. Otherwise gather templates,
 *     post process the graph (based on a set of given options), validate the lineage and enforce
 *     any capacity limits.
 *
 * We have a LineageContext that contains all the data that the lineage calculator deals with.  We then have
 * a series of LineageTraversalPhases and each phase contains triggers and rules.
 */
public class LineageBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(LineageBuilder.class);

  /**
   * Template source types: the InstanceOf trigger skips operations from these sources, while the
   * InstanceOfTemplate trigger acts only on executions from these sources.
   */
  public static final EnumSet<SourceType> TEMPLATE_SOURCE_TYPES =
      EnumSet.of(SourceType.HIVE, SourceType.IMPALA, SourceType.SQOOP);

  /**
   * Set on the context only when option bit 4096 is set; otherwise the builder sets no flow types,
   * and the traversal phases use whatever getFlowRelationTypes returns.
   */
  public static final EnumSet<Relation.RelationshipType> FLOW_REL_TYPES =
      EnumSet.of(Relation.RelationshipType.DATA_FLOW,
          Relation.RelationshipType.CONTROL_FLOW);

  /**
   * Groups the operation-level entity types: operations, their executions and sub-operations.
   */
  public static final Set<EntityType> OPERATION_ENTITY_TYPES =
      EnumSet.of(EntityType.OPERATION, EntityType.OPERATION_EXECUTION, EntityType.SUB_OPERATION);

  /**
   * Execution order equals insertion order, because getLineageGraph walks this list front to back,
   * so a later phase works on everything earlier phases put into the context.
   */
  private final List<LineageTraversalPhase> lineageTraversalPhases = Lists.newLinkedList();

  /**
   * Shared by every phase, trigger, rule and action built here. It is assigned before any phase is
   * created, because every phase-building method reads this field.
   */
  private final LineageContext context;

  /**
   * Collects constructor arguments. Any field left unset keeps its Java default (null, 0, 0L or
   * false), and build passes that default straight through.
   */
  public static class Builder {
    NavOptions navOptions;
    RelationManager relationManager;
    ElementManager elementManager;
    Set<Long> entityIds;
    LineageCalculatorCache cache;
    int offset;
    int length;
    long lineageOptions;
    boolean fetchInputOutput = false;

    public static Builder builder() {
      return new Builder();
    }

    /**
     * Each call creates a new LineageBuilder with its own context and phase list, so one Builder
     * can produce several independent calculations.
     */
    public LineageBuilder build() {
      return new LineageBuilder(navOptions, relationManager, elementManager, entityIds,
          cache, fetchInputOutput, offset, length, lineageOptions);
    }

    public Builder navOptions(NavOptions navOptions) {
      this.navOptions = navOptions;
      return this;
    }

    public Builder relationManager(RelationManager relationManager) {
      this.relationManager = relationManager;
      return this;
    }

    public Builder elementManager(ElementManager elementManager) {
      this.elementManager = elementManager;
      return this;
    }

    public Builder entityIds(Set<Long> entityIds) {
      this.entityIds = entityIds;
      return this;
    }

    public Builder cache(LineageCalculatorCache cache) {
      this.cache = cache;
      return this;
    }

    /**
     * The offset is read twice: its absolute value seeds the upstream counter, and its sum with
     * length seeds the downstream counter.
     */
    public Builder offset(int offset) {
      this.offset = offset;
      return this;
    }

    public Builder length(int length) {
      this.length = length;
      return this;
    }

    public Builder lineageOptions(long lineageOptions) {
      this.lineageOptions = lineageOptions;
      return this;
    }

    public Builder fetchInputOutput(boolean fetchInputOutput) {
      this.fetchInputOutput = fetchInputOutput;
      return this;
    }
  }

  /**
   * Builds the context first, then appends phases in the order they must run; the branch on
   * fetchInputOutput decides how long the list is.
   */
  private LineageBuilder(NavOptions navOptions, RelationManager relationManager,
      ElementManager elementManager, Set<Long> entityIds, LineageCalculatorCache cache,
      boolean fetchInputOutput, int offset, int length, long lineageOptions) {

    LineageContext.LineageContextBuilder lineageContextBuilder =
        LineageContext.LineageContextBuilder.builder().navOptions(navOptions)
            .relationManager(relationManager).elementManager(elementManager).entityIds(entityIds)
            .cache(cache).offset(offset).length(length).lineageOptions(lineageOptions);

    // The flow types must be set on the context builder before build(), because the traversal
    // phases read getFlowRelationTypes from the finished context.
    if (LineageOptions.isOptionSet(lineageOptions, 4096L)) {
      lineageContextBuilder.flowRelationTypes(LineageBuilder.FLOW_REL_TYPES);
    }
    context = lineageContextBuilder.build();

    // Phase 1: Fetch the seed entities
    lineageTraversalPhases.add(getFetchSeedEntityPhase());

    // Phase 2: Traverse upstream and downstream from seed nodes.
    lineageTraversalPhases.add(new LineageTraversalPhaseComposite(
            "UpstreamDownstreamTraversal", context,
            getTraverseUpstreamPhase(fetchInputOutput),
            getTraverseDownstreamPhase(fetchInputOutput)));

    // Phase 3: Get first class entities
    if (fetchInputOutput) {
      // On this path the list ends here. SerializeLineageGraph is attached only to the
      // post-processing phase, so it never runs and the response carries whatever serialized graph
      // the context already holds.
      lineageTraversalPhases.add(getFetchFirstClassEntityPhase());
    } else {
      // Phase 4: Gather templates of OPERATION_EXECUTION
      lineageTraversalPhases.add(gatherTemplatePhase());

      // Phase 5: Get the post processing actions/calls
      lineageTraversalPhases.add(getPostprocessingPhase());

      // Phase 6: Validate the generated lineage
      lineageTraversalPhases.add(getValidateLineagePhase());

      // Phase 7: Enforce the capacity(count of total elements) on lineage graph
      lineageTraversalPhases.add(getEnforceCapacityPhase());
    }
  }

  /**
   * Runs each phase once, in list order. A second call re-executes every phase against the same
   * context, not a fresh one.
   */
  public LineageResponse getLineageGraph() {
    for (LineageTraversalPhase phase : lineageTraversalPhases) {
      phase.execute();
    }
    // Reads both parts of the response from the context only after the last phase has run.
    return new LineageResponse(context.getLineage(), context.getSerializedLineageGraph());
  }

  /**
   * Rules to get entities from composite entity relations. For example, a partition
   * is a child to a table. But for lineage, we want to incorporate the partition to
   * the parent table and vice versa.
   *
   * NOTE: triggers defined here are used for the seed, upstream and downstream traversals.
   *
   * @return Triggers for composite entity relations
   */
  @VisibleForTesting
  Iterable<RulesTrigger> getCompositeEntitiesTriggers() {
    // Go from operations to their operation executions
    RelationBasedTraversalRule.RelationBasedTraversalRuleBuilder instanceOfRuleBuilder =
        LineageTraversalRuleBuilder.usingRelation("InstanceOf", context)
            .relationType(Relation.RelationshipType.INSTANCE_OF)
            .traverseUsingEp1();

    // The GetLatestOperationExecution filter is added only when the configured execution count is
    // not -1 and option bit 16384 is clear; with -1, or with that bit set, the InstanceOf rule is
    // built without it.
    if (context.getNavOptions().getNumOpExecToTraverse() != -1 && LineageOptions.isOptionNotSet(
        context, 16384L)) {
      instanceOfRuleBuilder.filterRelations(
          new RelationBasedTraversalRule.GetLatestOperationExecution(context));
    }

    // Fires for operations whose source type is outside TEMPLATE_SOURCE_TYPES and follows
    // INSTANCE_OF from the ep1 side. For example, a HIVE operation is not expanded into its
    // executions here.
    RulesTrigger instanceOfTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("InstanceOf", context)
            .forEntityTypes(EntityType.OPERATION).notSourceTypes(TEMPLATE_SOURCE_TYPES)
            .filterExistingTemplates(true).triggerRules(instanceOfRuleBuilder.build()).build();

    // Go from the operation exec to the templates (i.e. operation)
    RelationBasedTraversalRule instanceOfTemplateRule =
        LineageTraversalRuleBuilder.usingRelation("InstanceOfTemplate", context)
            .relationType(Relation.RelationshipType.INSTANCE_OF)
            .traverseUsingEp2().build();

    // The reverse direction of the trigger above: only executions from HIVE, IMPALA or SQOOP climb
    // INSTANCE_OF through ep2.
    RulesTrigger instanceOfTemplateTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("InstanceOfTemplate", context)
            .forEntityTypes(EntityType.OPERATION_EXECUTION).forSourceTypes(TEMPLATE_SOURCE_TYPES)
            .triggerRules(instanceOfTemplateRule).build();

    // Go from table to its physical directories
    RelationBasedTraversalRule.RelationBasedTraversalRuleBuilder logicalPhysicalTableRuleBuilder =
        LineageTraversalRuleBuilder
            .usingRelation("LogicalPhysicalTable", context)
            .relationType(Relation.RelationshipType.LOGICAL_PHYSICAL)
            .traverseUsingEp1()
            .ep2Type(EntityType.DIRECTORY);

    // Unless option bit 8192 is set, the table-to-directory rule is narrowed by the
    // GetLatestPartition filter.
    if (LineageOptions.isOptionNotSet(context, 8192L)) {
      logicalPhysicalTableRuleBuilder.filterRelations(
          new RelationBasedTraversalRule.GetLatestPartition(context));
    }

    // Applies to tables only. The filter on existing logicals is enabled, and the rule accepts
    // only DIRECTORY entities at ep2.
    RulesTrigger logicalPhysicalTableTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder
            .usingContext("LogicalPhysicalTable", context).forEntityTypes(EntityType.TABLE)
            .filterExistingLogicals(true)
            .triggerRules(logicalPhysicalTableRuleBuilder.build()).build();

    // Go from a physical entity (other than tables, views, databases, fields and files)
    // to its logical entities
    LineageTraversalRule logicalPhysicalNotTableRule =
        LineageTraversalRuleBuilder.usingRelation("LogicalPhysicalNotTable", context)
        .relationType(Relation.RelationshipType.LOGICAL_PHYSICAL)
        .traverseUsingEp2().build();
    // Kept as an unbuilt builder so that the optional filter below can still be added; it is built
    // inside the returned list. TABLE and FILE are excluded because their own triggers handle
    // them.
    RulesExecutionTrigger.RulesExecutionTriggerBuilder logicalPhysicalNotTableTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("LogicalPhysicalNotTable", context)
        .notEntityTypes(EntityType.TABLE, EntityType.VIEW, EntityType.DATABASE, EntityType.FIELD, EntityType.FILE)
        .triggerRules(logicalPhysicalNotTableRule);

    // Option bit 131072 adds a filter on existing physicals to this trigger, the opposite pattern
    // of the bits above, which remove a filter when set.
    if (LineageOptions.isOptionSet(context, 131072L)) {
      logicalPhysicalNotTableTrigger.filterExistingPhysicals(true);
    }

    // For a file, go to its parent and from there to the parent's logical entities
    LineageTraversalRule parentForFileRule =
        LineageTraversalRuleBuilder.usingRelation("ParentForFileRule", context)
            .relationType(Relation.RelationshipType.PARENT_CHILD).traverseUsingEp2().build();

    // Second link of the file chain; it follows LOGICAL_PHYSICAL through ep2, like the rule for
    // other physical entities.
    LineageTraversalRule logicalPhysicalFileRule =
        LineageTraversalRuleBuilder.usingRelation("LogicalPhysicalFile", context)
            .relationType(Relation.RelationshipType.LOGICAL_PHYSICAL).traverseUsingEp2().build();

    // Only files that pass FileForLogicalPhysicalPredicate enter the chain. The parent rule is
    // listed before the logical rule, matching the file-to-parent-to-logical path.
    RulesTrigger logicalPhysicalFileTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("LogicalPhysicalFile", context)
            .forEntityTypes(EntityType.FILE).addFilter(new FileForLogicalPhysicalPredicate(context))
            .triggerRules(new ChainRule(context, "LogicalPhysicalFileChainRule",
                    parentForFileRule,
                    logicalPhysicalFileRule)).build();

    // Go from a parent to its children, skipping file children
    LineageTraversalRule parentChildRule =
        LineageTraversalRuleBuilder.usingRelation("ParentChild", context)
            .relationType(Relation.RelationshipType.PARENT_CHILD)
            .traverseUsingEp1().notEp2Type(EntityType.FILE).build();

    // Skips sub-operations, files, fields and PIG tables (the negated AND lets through every table
    // from another source and every non-table PIG entity), then applies the field filter and the
    // existing-parents filter. The rule itself ignores FILE children.
    RulesTrigger parentChildTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("ParentChild", context)
            .notEntityTypes(EntityType.SUB_OPERATION, EntityType.FILE, EntityType.FIELD)
            .addFilter(Predicates.not(Predicates.and(
                EntityPredicates.getEntityTypePredicate(EntityType.TABLE),
                EntityPredicates.getSourceTypePredicate(SourceType.PIG))))
            .addFilter(new FilterFieldFromParentChildPredicate())
            .filterExistingParents(true).triggerRules(parentChildRule).build();

    // Follows each entity's first-class entity id rather than a relation.
    LineageTraversalRule firstClassEntityRule =
        LineageTraversalRuleBuilder.usingEntity("FirstClassParent", context)
            .traverseUsingFirstClassEntityId()
            .build();

    // Built without filters, so every entity offered to the phase is a candidate for this rule.
    RulesTrigger firstClassEntityTrigger =
        RulesExecutionTrigger.getTriggerWithoutFilters("FirstClassParent", context,
            firstClassEntityRule);
    // Each call builds new rule and trigger objects, so the seed, upstream and downstream phases
    // never share instances. The NotTable builder is turned into a trigger here, after its
    // optional filter.
    return ImmutableList.of(
        instanceOfTrigger, instanceOfTemplateTrigger, logicalPhysicalTableTrigger,
        logicalPhysicalNotTableTrigger.build(), logicalPhysicalFileTrigger,
        parentChildTrigger, firstClassEntityTrigger);
  }

  @VisibleForTesting
  public LineageTraversalPhase getFetchSeedEntityPhase() {
    // The seed phase gets the composite-entity triggers, so seeds are widened to their composite
    // entities before any flow traversal.
    LineageTraversalPhase fetchSeedEntityPhase =
        new LineageTraversalPhaseImpl("FetchSeedEntity", context);
    fetchSeedEntityPhase.addTriggers(getCompositeEntitiesTriggers());

    // mark the requested entities in the context
    fetchSeedEntityPhase.addPreAction(new LineageAction() {
      @Override
      public void apply(LineageContext context) {
        // Requested entities are marked before the phase's triggers add related entities, keeping
        // the caller's ids separate from anything reached later.
        context.markRequestedEntities();
      }
    });

    fetchSeedEntityPhase.addPostAction(new LineageAction() {
      @Override
      public void apply(LineageContext context) {
        // Builds and runs a separate first-class phase on the same context. It is registered
        // before the seed-marking action, so the parents of second-class entities are fetched
        // first.
        getFetchFirstClassEntityPhase().execute();
      }
    });

    // mark  the seed entities in the context
    fetchSeedEntityPhase.addPostAction(new LineageAction() {
      @Override
      public void apply(LineageContext context) {
        // Marks the seed set that the upstream and downstream phases start from.
        context.markSeedEntities();
      }
    });

    return fetchSeedEntityPhase;
  }

  @VisibleForTesting
  public LineageTraversalPhase getFetchFirstClassEntityPhase() {
    // One trigger, the second-class-to-parent trigger, which the traversal phases also reuse.
    LineageTraversalPhase fetchFirstClassEntity =
        new LineageTraversalPhaseImpl("FetchFirstClassEntityPhase", context);
    fetchFirstClassEntity.addTriggers(getFetchFirstClassEntityTrigger());

    return fetchFirstClassEntity;
  }

  private RulesTrigger getFetchFirstClassEntityTrigger() {
    // Follows PARENT_CHILD through ep2, from a child up to its parent.
    LineageTraversalRule secondClassEntityParentRule =
        LineageTraversalRuleBuilder.usingRelation("SecondClassEntityParentRule", context)
            .traverseUsingEp2().relationType(Relation.RelationshipType.PARENT_CHILD).build();

    // Acts only on entities that match the second-class predicate, with the existing-children
    // filter enabled.
    return RulesExecutionTrigger.RulesExecutionTriggerBuilder
        .usingContext("SecondClassEntityParentTrigger", context)
        .addFilter(EntityPredicates.getIsSecondClassEntityPredicate())
        .filterExistingChildren(true).triggerRules(secondClassEntityParentRule).build();
  }

  @VisibleForTesting
  public LineageTraversalPhase getTraverseUpstreamPhase(boolean fetchInput) {
    // The counter starts at the absolute offset. For example, an offset of -3 or 3 both give 3.
    LineageTraversalPhaseImpl traverseUpstreamPhase = new LineageTraversalPhaseImpl(
        "TraverseUpstream", context,
        new LineageTraversalPhaseImpl.LineageOffsetCounter(Math.abs(context.getOffset())));
    // The flag is passed on unchanged; the phase decides how to use it.
    traverseUpstreamPhase.setFetchInput(fetchInput);

    // Upstream flow rules follow ep2. Executions and tables get a rule with nullPropagatorId,
    // while every other entity type gets the plain rule below. The two triggers cover all types
    // exactly once.
    LineageTraversalRule flowForTableRule = LineageTraversalRuleBuilder
        .usingRelation("FlowForTableRule", context)
        .relationTypes(context.getFlowRelationTypes())
        .traverseUsingEp2().nullPropagatorId().build();

    RulesTrigger flowForTableTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("FlowForTableTrigger", context)
            .forEntityTypes(EntityType.OPERATION_EXECUTION, EntityType.TABLE)
            .triggerRules(flowForTableRule).build();

    LineageTraversalRule skipTableAndJobExecRule = LineageTraversalRuleBuilder
        .usingRelation("FlowNotTableAndJobExecRule", context)
        .relationTypes(context.getFlowRelationTypes())
        .traverseUsingEp2().build();

    RulesTrigger skipTableAndJobExecTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder
            .usingContext("FlowNotTableAndJobExecTrigger", context)
            .notEntityTypes(EntityType.OPERATION_EXECUTION, EntityType.TABLE)
            .triggerRules(skipTableAndJobExecRule).build();

    // Collects ep2 ids from flow relations, the same side the upstream rules follow.
    RulesTrigger partialRelationTrigger =
        new PartialRelationsRulesTrigger("PartialRelations", context,
            RelationBasedTraversalRule.CollectEp2Ids.INSTANCE, context.getFlowRelationTypes());

    // Flow triggers come first, then the composite-entity triggers and the first-class trigger, so
    // entities reached by flow are widened the same way the seeds were.
    traverseUpstreamPhase.addTriggers(flowForTableTrigger, skipTableAndJobExecTrigger,
        partialRelationTrigger);
    traverseUpstreamPhase.addTriggers(getCompositeEntitiesTriggers());
    traverseUpstreamPhase.addTriggers(getFetchFirstClassEntityTrigger());

    return traverseUpstreamPhase;
  }

  @VisibleForTesting
  public LineageTraversalPhase getTraverseDownstreamPhase(boolean fetchOutput) {
    // The counter starts at length plus offset. For example, with offset -3 and length 10 it
    // starts at 7, and with offset 0 and length 10 it starts at 10.
    LineageTraversalPhaseImpl traverseDownstreamPhase =
        new LineageTraversalPhaseImpl("TraverseDownstream", context,
            new LineageTraversalPhaseImpl.LineageOffsetCounter(context.getLength() + context.getOffset()));
    // The flag is passed on unchanged, as in the upstream phase.
    traverseDownstreamPhase.setFetchOutput(fetchOutput);

    // The mirror of the upstream rule: flow relations are followed through ep1, and only
    // executions and tables use nullPropagatorId.
    LineageTraversalRule flowForTableRule = LineageTraversalRuleBuilder
        .usingRelation("FlowForTable", context)
        .relationTypes(context.getFlowRelationTypes())
        .traverseUsingEp1()
        .nullPropagatorId().build();

    RulesTrigger flowForTableTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("FlowForTable", context)
            .forEntityTypes(EntityType.OPERATION_EXECUTION, EntityType.TABLE)
            .triggerRules(flowForTableRule).build();

    LineageTraversalRule skipTableAndJobExecRule =
        LineageTraversalRuleBuilder
            .usingRelation("FlowNotTableAndJobExec", context)
            .relationTypes(context.getFlowRelationTypes()).traverseUsingEp1().build();

    RulesTrigger skipTableAndJobExecTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder
            .usingContext("FlowNotTableAndJobExec", context)
            .notEntityTypes(EntityType.OPERATION_EXECUTION, EntityType.TABLE)
            .triggerRules(skipTableAndJobExecRule).build();

    // Collects ep1 ids, matching the ep1 direction of the downstream rules.
    RulesTrigger partialRelationTrigger =
        new PartialRelationsRulesTrigger("PartialRelations", context,
            RelationBasedTraversalRule.CollectEp1Ids.INSTANCE, context.getFlowRelationTypes());

    // The trigger order matches the upstream phase.
    traverseDownstreamPhase.addTriggers(flowForTableTrigger, skipTableAndJobExecTrigger,
        partialRelationTrigger);

    // The same trigger set as the seed phase, but newly built objects.
    traverseDownstreamPhase.addTriggers(getCompositeEntitiesTriggers());
    traverseDownstreamPhase.addTriggers(getFetchFirstClassEntityTrigger());

    return traverseDownstreamPhase;
  }

  public LineageTraversalPhase gatherTemplatePhase() {
    // Unlike the composite InstanceOfTemplate trigger, this one has no source-type limit, so
    // executions from any source climb to their template.
    RelationBasedTraversalRule instanceOfTemplateRule =
        LineageTraversalRuleBuilder.usingRelation("InstanceOfTemplate", context)
            .relationType(Relation.RelationshipType.INSTANCE_OF)
            .traverseUsingEp2().build();

    // The existing-instances filter is enabled, and only OPERATION_EXECUTION entities qualify.
    RulesTrigger gatherTemplateTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("InstanceOfTemplate", context)
            .forEntityTypes(EntityType.OPERATION_EXECUTION).filterExistingInstances(true)
            .triggerRules(instanceOfTemplateRule).build();

    LineageTraversalPhase gatherTemplatePhase =
        new LineageTraversalPhaseImpl("GatherTemplatePhase", context);
    gatherTemplatePhase.addTriggers(gatherTemplateTrigger);

    return gatherTemplatePhase;
  }

  /**
   * Phase that gathers workflow details: the operations with the same workflow id,
   * the operation executions with the same workflow instance id, and the templates
   * of the Oozie operation executions. The workflow template is then marked as seed.
   *
   * @return gather workflow phase
   */
  @VisibleForTesting
  public LineageTraversalPhase getWorkflowDetailsPhase() {
    // 1. Find the Operations with the same workflow id
    // 2. Find the OperationExecutions with the same workflow instance id
    EntityBasedTraversalRule workflowRule = EntityBasedTraversalRule
        .EntityBasedTraversalRuleBuilder
        .usingContext("GetWorkflowRule", context)
        .traverseUsingWorkflowId()
        .entityType(EntityType.OPERATION)
        .build();

    // Finds operation executions that share a workflow instance id, matching how the operation
    // rule above uses the workflow id.
    EntityBasedTraversalRule workflowExecRule = EntityBasedTraversalRule
        .EntityBasedTraversalRuleBuilder
        .usingContext("GetWorkflowExecutionRule", context)
        .traverseUsingWorkflowInstanceId()
        .entityType(EntityType.OPERATION_EXECUTION)
        .build();

    // Both workflow rules run for entities whose source type is not OOZIE.
    RulesTrigger gatherWorkflowTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder.usingContext("GatherWorkflowTrigger", context)
            .notSourceTypes(SourceType.OOZIE)
            .triggerRules(workflowRule, workflowExecRule).build();

    // 3. From the Oozie OperationExecutions, go upwards to find
    // the workflow template from which these OperationExecutions were instantiated

    RelationBasedTraversalRule instanceOfRule =
        LineageTraversalRuleBuilder
            .usingRelation("WorkfowExecInstanceOfRule", context)
            .relationType(Relation.RelationshipType.INSTANCE_OF)
            .traverseUsingEp2().build();

    // Only OOZIE executions climb INSTANCE_OF through ep2, with the existing-templates filter
    // enabled.
    RulesTrigger instanceOfTrigger =
        RulesExecutionTrigger.RulesExecutionTriggerBuilder
            .usingContext("WorkflowInstanceOfTrigger", context)
            .forEntityTypes(EntityType.OPERATION_EXECUTION)
            .forSourceTypes(SourceType.OOZIE)
            .filterExistingTemplates(true)
            .triggerRules(instanceOfRule).build();

    LineageTraversalPhase gatherWorkflowPhase =
        new LineageTraversalPhaseImpl("GatherWorkflowPhase", context);

    // Both triggers are added before the post-action, which marks the gathered workflow template
    // as seed.
    gatherWorkflowPhase.addTriggers(gatherWorkflowTrigger, instanceOfTrigger);
    gatherWorkflowPhase.addPostAction(new SetWorkflowTemplateAsSeed());
    return gatherWorkflowPhase;
  }

  /**
   * Actions run in list order, which is the order of the checks below, not the order of the bit
   * values. For example, options 9 (bits 1 and 8) skip MergeDeletedElementsProcessor and
   * RemoveUnconnectedGraph and keep the rest.
   */
  @VisibleForTesting
  public LineageTraversalPhase getPostprocessingPhase() {
    // Each post processing action runs unless its lineage option bit is set
    List<LineageAction> actions = Lists.newLinkedList();

    if (LineageOptions.isOptionNotSet(context, 1L)) {
      actions.add(new MergeDeletedElementsProcessor());
    }

    if (LineageOptions.isOptionNotSet(context, 2L)) {
      actions.add(new RemoveMRPhysicalEndpoints());
    }

    if (LineageOptions.isOptionNotSet(context, 4L)) {
      actions.add(new RemoveUsageEndPointTypes(context.getNavOptions()));
    }

    if (LineageOptions.isOptionNotSet(context, 16L)) {
      actions.add(new RemoveDuplicateLinks());
    }

    // Bit 256 is checked before bits 32 and 64, so the file-directory relation is added before the
    // template link actions.
    if (LineageOptions.isOptionNotSet(context, 256L)) {
      actions.add(new AddFileDirectoryRelation());
    }

    if (LineageOptions.isOptionNotSet(context, 32L)) {
      actions.add(new AddInstanceOfLinksToTemplate());
    }

    if (LineageOptions.isOptionNotSet(context, 64L)) {
      actions.add(new PropagateTemplateLinksToInstance());
    }

    if (LineageOptions.isOptionNotSet(context, 65536L)) {
      actions.add(new DropUnconnectedChildren());
    }

    if (LineageOptions.isOptionNotSet(context, 32768L)) {
      actions.add(new DropPhysicalEdgeEndpoints());
    }

    // Two DropLineageNodes instances can both run; they differ only in their predicate, operations
    // here and deleted nodes under bit 2048.
    if (LineageOptions.isOptionNotSet(context, 128L)) {
      DropLineageNodes dropOperations =
          new DropLineageNodes(DropLineageNodes.DropOperationPredicate.INSTANCE);
      actions.add(dropOperations);
    }

    if (LineageOptions.isOptionNotSet(context, 2048L)) {
      DropLineageNodes dropDeletedNodes =
          new DropLineageNodes(new DropLineageNodes.DropDeletedNodesPredicate(context));
      actions.add(dropDeletedNodes);
    }

    // RemoveUnconnectedGraph is added last, after every drop action, so it sees the graph those
    // actions leave behind.
    if (LineageOptions.isOptionNotSet(context, 8L)) {
      actions.add(new RemoveUnconnectedGraph());
    }

    final LineagePostProcessorPhase postProcessorPhase =
        new LineagePostProcessorPhase("PostProcessor", context, actions);
    // SerializeLineageGraph is attached only to this phase, so paths that omit post-processing
    // never serialize.
    postProcessorPhase.addPreAction(new SerializeLineageGraph());

    return postProcessorPhase;
  }

  /**
   * The four pre-actions are added in this order: drop nodes, drop children, remove duplicate
   * links, remove unconnected graph. No triggers are added, so this phase works only through its
   * actions.
   */
  public LineageTraversalPhase getEnforceCapacityPhase() {
    LineageTraversalPhase enforceCapacityPhase =
        new LineageTraversalPhaseImpl("EnforceCapacity", context);

    if (LineageOptions.isOptionNotSet(context, 1024L)) {
      enforceCapacityPhase.addPreAction(new DropNodesAboveLimit());
    }

    if (LineageOptions.isOptionNotSet(context, 512L)) {
      enforceCapacityPhase.addPreAction(new DropChildrenAboveLimit());
    }

    // Bits 16 and 8 also control the same actions in post-processing. When they are clear,
    // duplicate-link and unconnected-graph removal run in both phases.
    if (LineageOptions.isOptionNotSet(context, 16L)) {
      enforceCapacityPhase.addPreAction(new RemoveDuplicateLinks());
    }

    if (LineageOptions.isOptionNotSet(context, 8L)) {
      enforceCapacityPhase.addPreAction(new RemoveUnconnectedGraph());
    }

    return enforceCapacityPhase;
  }

  public LineageTraversalPhase getValidateLineagePhase() {
    LineageTraversalPhase validateLineagePhase =
        new LineageTraversalPhaseImpl("ValidateLineage", context);

    // ValidateLineage is added only in dev mode; otherwise this phase has no actions or triggers
    // of its own.
    if (context.getNavOptions().getDevMode()) {
      validateLineagePhase.addPreAction(new ValidateLineage());
    }

    return validateLineagePhase;
  }

  @VisibleForTesting
  public LineageContext getContext() {
    // Returns the same instance that every phase changes, so tests can inspect it after
    // getLineageGraph.
    return context;
  }
}
