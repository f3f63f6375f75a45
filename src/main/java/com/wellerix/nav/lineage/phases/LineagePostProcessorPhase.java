package com.wellerix.nav.lineage.phases;

import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.actions.LineageAction;
import com.wellerix.nav.lineage.actions.RepeatableAction;
import com.wellerix.nav.lineage.api.LineageNode;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A post processing phase.
 *
 * The implementation follows a fixed-point algorithm: run the actions on the
 * current set of nodes again and again until the # of nodes in the context
 * stays the same. Actions that are not repeatable run only on the first pass.
 */
public class LineagePostProcessorPhase extends AbstractLineageTraversalPhase {

  private static final Logger LOG = LoggerFactory.getLogger(LineagePostProcessorPhase.class);
  private Collection<LineageAction> actions;

  public LineagePostProcessorPhase(String name, LineageContext context, Collection<LineageAction> actions) {
    super(name, context);
    this.actions = actions;
  }

  @Override
  public void executePhase(Set<LineageNode> workingNodeSet) {
    LOG.debug("Executing actions for phase: {}", getName());
    boolean firstRun = true;
    int numNodes;
    do {
      // The node count is sampled before each pass, and another pass runs while the count changes.
      // Because only the count is compared, a pass that adds and removes the same number of nodes
      // counts as converged.
      numNodes = getContext().getNumNodes();
      for (LineageAction action : actions) {
        /*
         * Only run non-repeatable actions once.
         */
        if (firstRun || action instanceof RepeatableAction) {
          action.apply(getContext());
        }
      }
      firstRun = false;
    } while (numNodes != getContext().getNumNodes());
    LOG.debug("Done executing actions for phase: {}", getName());
  }
}
