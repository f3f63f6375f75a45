/*
 * Base for traversal phases that wraps a subclass's executePhase between two ordered lists of
 * actions. execute() with no argument starts from every node in the context, while execute(Set)
 * runs the pre-actions, then executePhase on the given set, then the post-actions. Actions receive
 * the shared LineageContext rather than the working set, so they act on the whole context. Trigger
 * registration is refused here, and subclasses that use triggers override it.
 */
package com.wellerix.nav.lineage.phases;

import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.triggers.RulesTrigger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLineageTraversalPhase implements LineageTraversalPhase {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractLineageTraversalPhase.class);
  private LineageContext context;
  private String name;
  /**
   * Linked lists keep actions in the order they were added, and each list runs in that order.
   */
  private final List<LineageAction> prePhaseAction = Lists.newLinkedList();
  private final List<LineageAction> postPhaseAction = Lists.newLinkedList();

  AbstractLineageTraversalPhase(String name, LineageContext context) {
    Preconditions.checkNotNull(context);
    this.name = name;
    this.context = context;
  }

  LineageContext getContext() { return context; }

  String getName() { return name; }

  @Override
  public void addPreAction(LineageAction action,
                 LineageAction ... rest) {
    Preconditions.checkArgument(action != null);
    // Within one call the first action goes in before the varargs, all after actions from earlier
    // calls.
    prePhaseAction.add(action);
    for (LineageAction lineageAction : rest)
      prePhaseAction.add(lineageAction);
  }

  @Override
  public void addPostAction(LineageAction action,
                 LineageAction ... rest) {
    Preconditions.checkArgument(action != null);
    postPhaseAction.add(action);
    for (LineageAction lineageAction : rest)
      postPhaseAction.add(lineageAction);
  }

  @Override
  public void execute() {
    Set<LineageNode> workingNodeSet = context.getAllNodes();
    execute(workingNodeSet);
  }

  @Override
  public void execute(Set<LineageNode> workingNodeSet) {
    // Executing pre-action
    LOG.debug("Executing pre phase action for phase: {}", getName());
    // Pre-actions finish before executePhase sees the working set; if one throws, neither the
    // phase nor the post-actions run.
    executeActions(prePhaseAction);

    executePhase(workingNodeSet);

    // executing post-action
    LOG.debug("Executing post phase action for phase: {}", getName());
    executeActions(postPhaseAction);
  }

  private void executeActions(List<LineageAction> actions) {
    Preconditions.checkArgument(actions != null);
    LOG.debug("Actions count: {}", actions.size());
    // Each action is applied to this phase's context in insertion order.
    for (LineageAction action : actions) {
      action.apply(getContext());
    }
  }

  public abstract void executePhase(Set<LineageNode> workingNodeSet);

  @Override
  public void addTriggers(RulesTrigger trigger, RulesTrigger ... rest) {
    // Throws on every call, so only subclasses that override it accept triggers.
    throw new UnsupportedOperationException();
  }

  @Override
  public void addTriggers(Iterable<RulesTrigger> triggers) {
    throw new UnsupportedOperationException();
  }

}
