/*
 * Expands lineage step by step: each step passes the current working nodes to every trigger,
 * gathers the entity ids they return, and turns those ids into the next working set of nodes
 * already in the context. Steps stop when that set is empty or the depth counter is done; the
 * default counter never finishes, so only an empty set ends it. The fetch flags switch on a filter
 * that keeps only seed children plus deleted or operation entities, and choose which link
 * direction getFlowLinks reads.
 */
package com.wellerix.nav.lineage.phases;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.lineage.LineageBuilder;
import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageLink;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.predicate.EntityPredicates;
import com.wellerix.nav.lineage.triggers.RulesTrigger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineageTraversalPhaseImpl extends AbstractLineageTraversalPhase {

  private static final Logger LOG = LoggerFactory.getLogger(LineageTraversalPhaseImpl.class);
  /**
   * Limits the number of steps: InfiniteCounter by default, LineageOffsetCounter for a fixed
   * depth.
   */
  private final LineageDepthCounter counter;
  private final List<RulesTrigger> triggers = Lists.newLinkedList();
  private boolean fetchInput = false;
  private boolean fetchOutput = false;

  public LineageTraversalPhaseImpl(String name, LineageContext context) {
    this(name, context, InfiniteCounter.INSTANCE);
  }

  public LineageTraversalPhaseImpl(String name, LineageContext context, LineageDepthCounter
      counter) {
    super(name, context);
    this.counter = counter;
  }

  @Override
  public void addTriggers(RulesTrigger trigger, RulesTrigger... rest) {
    Preconditions.checkArgument(trigger != null);
    triggers.add(trigger);
    for (RulesTrigger trig : rest) {
      triggers.add(trig);
    }
  }

  @Override
  public void addTriggers(Iterable<RulesTrigger> triggers) {
    for (RulesTrigger trigger : triggers) {
      this.triggers.add(trigger);
    }
  }

  @Override
  public void executePhase(Set<LineageNode> workingNodeSet) {
    LOG.debug("Executing triggers for phase: {}", getName());
    // With LineageOffsetCounter(2), the count reaches 0 after two steps and the loop ends even if
    // working nodes remain.
    while ((!workingNodeSet.isEmpty()) && (!counter.isDone())) {
      try {
        // beginPhaseStep and endPhaseStep are paired through finally, so a throwing trigger still
        // closes the step and uses up a count before the exception leaves the loop.
        getContext().beginPhaseStep();
        // The entities returned by the triggers for the current nodes form
        // the working set of the next iteration
        Set<Long> newEntities = Sets.newHashSet();
        for (RulesTrigger trigger : triggers) {
          // Ids from all triggers are merged in a set, so an id returned by several triggers is
          // looked up once.
          newEntities.addAll(trigger.execute(workingNodeSet));
        }
        workingNodeSet = filterEntities(newEntities);
      } finally {
        getContext().endPhaseStep();
        // we decrement the counter even if there is an exception
        counter.decrement();
      }
    }
    LOG.debug("At end of {} phase we have {} nodes. " +
                  "Working set size {}",
        getName(),
        getContext().getNumNodes(),
        workingNodeSet.size());
  }

  @VisibleForTesting
  Set<LineageNode> filterEntities(Set<Long> entityIds) {
    // Only ids that already have nodes in the context become working nodes.
    Set<LineageNode> nodes = getContext().getExistingNodes(entityIds);
    LOG.debug("Got {} nodes for {} entity ids.", nodes.size(), entityIds.size());
    if (!fetchInput && !fetchOutput) {
      return nodes;
    }
    final Predicate<LineageNode> isChildOfSeedPredicate =
        EntityPredicates.getIsChildOfSeedPredicate(getContext());
    // Sets.filter returns a live filtered view of nodes, not a copy.
    return Sets.filter(
        nodes,
        new Predicate<LineageNode>() {
          @Override
          public boolean apply(LineageNode node) {
            Entity entity = node.getEntity();
            return isDeletedOrOperationEntity(entity)
                || isChildOfSeedPredicate.apply(node);
          }
        });
  }

  /**
   * Deleted and operation entities are allowed even if they are not
   * children of the seed.
   */
  @VisibleForTesting
  boolean isDeletedOrOperationEntity(Entity entity) {
    // A null deleted flag counts as not deleted.
    return BooleanUtils.isTrue(entity.isDeleted())
        || LineageBuilder.OPERATION_ENTITY_TYPES.contains(entity.getType());
  }

  @VisibleForTesting
  Set<LineageLink> getFlowLinks(LineageNode node) {
    Set<LineageLink> flowLinks = Sets.newHashSet();
    for (Relation.RelationshipType flowType : getContext().getFlowRelationTypes()) {
      // fetchInput takes precedence when both flags are set; with neither set, checkState throws
      // IllegalStateException.
      if (fetchInput) {
        flowLinks.addAll(node.getChildrenByType(flowType));
      } else if (fetchOutput) {
        flowLinks.addAll(node.getParentsByType(flowType));
      } else {
        Preconditions.checkState(false, "Invalid call to method.");
      }
    }
    return flowLinks;
  }

  public void setFetchInput(boolean fetchInput) {
    this.fetchInput = fetchInput;
  }

  public void setFetchOutput(boolean fetchOutput) {
    this.fetchOutput = fetchOutput;
  }

  private interface LineageDepthCounter {
    void decrement();

    boolean isDone();
  }

  private static class InfiniteCounter implements LineageDepthCounter {

    /**
     * A single shared instance suffices because it holds no state.
     */
    private static final LineageDepthCounter INSTANCE = new InfiniteCounter();

    @Override
    public void decrement() {
      // no-op
    }

    @Override
    public boolean isDone() {
      return false;
    }
  }

  public static class LineageOffsetCounter implements LineageDepthCounter {

    private int count;

    public LineageOffsetCounter(int count) {
      // Negative counts are rejected; zero is done at once, so the phase runs no step.
      Preconditions.checkArgument(count >= 0);
      this.count = count;
    }

    @Override
    public boolean isDone() {
      return count <= 0;
    }

    @Override
    public void decrement() {
      count -= 1;
    }
  }
}
