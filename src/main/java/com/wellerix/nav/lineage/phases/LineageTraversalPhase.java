package com.wellerix.nav.lineage.phases;

import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.triggers.RulesTrigger;

import java.util.Set;

/**
 * <p>
 * Interface of all the lineage traversal phases needed for lineage
 * manipulation.
 *
 * Besides the main part of the phase, actions can be added:
 * <ul>
 *   <li> pre actions to run before the phase starts. </li>
 *   <li> post actions to run after the phase ends. </li>
 * </ul>
 * </p>
 */
public interface LineageTraversalPhase {

  /**
   * Runs the phase starting from all nodes in the context.
   */
  void execute();

  /**
   * Runs the phase starting from the given nodes; pre and post actions still run.
   */
  void execute(Set<LineageNode> workingNodeSet);

  /**
   * AbstractLineageTraversalPhase throws UnsupportedOperationException for these;
   * LineageTraversalPhaseImpl accepts triggers.
   */
  void addTriggers(RulesTrigger trigger, RulesTrigger ... rest);

  void addTriggers(Iterable<RulesTrigger> triggers);


  /**
   * Add action to be executed before the main part of the phase (aka
   * triggers execution is started).
   * @param action
   */
  void addPreAction(LineageAction action,
                           LineageAction ... rest);

  /**
   * Add action to be executed after the main part of the phases ends.
   * @param action
   */
  void addPostAction(LineageAction action,
                            LineageAction ... rest);

}
