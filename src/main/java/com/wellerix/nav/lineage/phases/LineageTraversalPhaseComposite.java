/*
 * Runs several child phases one after another over the same node set, inside the composite's own
 * pre and post actions.
 */
package com.wellerix.nav.lineage.phases;

import com.wellerix.nav.lineage.LineageContext;
import com.wellerix.nav.lineage.api.LineageNode;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineageTraversalPhaseComposite extends LineageTraversalPhaseImpl {

  private static final Logger LOG = LoggerFactory.getLogger(LineageTraversalPhaseComposite.class);
  private Collection<LineageTraversalPhase> phases;

  public LineageTraversalPhaseComposite(String name, LineageContext context, LineageTraversalPhase
      first, LineageTraversalPhase ... rest) {
    super(name, context);
    // Keeps first followed by rest, in that order.
    this.phases = Lists.asList(first, rest);
  }

  @Override
  public void executePhase(Set<LineageNode> nodes) {
    // Children get a read-only view, so none can change the set handed to the next; each child
    // still runs its own pre and post actions, and the inherited trigger loop is not used.
    Set<LineageNode> workingNodeSet = Collections.unmodifiableSet(nodes);
    LOG.debug("Executing all phases in composite phase: {}", getName());

    for (LineageTraversalPhase phase : phases) {
      phase.execute(workingNodeSet);
    }
  }
}
