/*
 * Lists the recorded predecessor relations of a Pig logical operator, and their identities, by
 * walking back through its plan. getPredecessors does the walk, and getPredecessorIds maps each
 * operator it finds through the visitor's identity scheme. Whether an operator counts as recorded
 * is read from the shared visitor context, so the result depends on what the visitor has traversed
 * by the time of the call.
 */
package com.wellerix.nav.pig.parser;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.pig.newplan.Operator;
import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

/**
 * Finds the predecessor relations of an operator in its plan. An operator the visitor has not
 * recorded (e.g. LIMIT) is looked through: its own predecessors stand in for it.
 */
public class BasicPredecessorFinder implements RelationsPredecessorFinder {

  private final NavLogicalPlanVisitorContext context;
  private final NavLogicalPlanVisitor visitor;

  BasicPredecessorFinder(NavLogicalPlanVisitorContext context, NavLogicalPlanVisitor visitor) {
    this.context = context;
    this.visitor = visitor;
  }

  @Override
  public Collection<String> getPredecessorIds(OperatorPlan plan,
      LogicalRelationalOperator operator) {
    Collection<String> returnList = Lists.newArrayList();
    for (LogicalRelationalOperator pred : getPredecessors(plan, operator)) {
      // Identities follow the order of getPredecessors, which keeps the plan's order of
      // predecessors.
      returnList.add(visitor.getOperatorIdentity(pred));
    }
    return returnList;
  }

  @Override
  public Collection<LogicalRelationalOperator> getPredecessors(OperatorPlan plan,
      LogicalRelationalOperator operator) {
    Collection<LogicalRelationalOperator> returnList = Lists.newArrayList();
    List<Operator> preds = plan.getPredecessors(operator);
    // A null list from the plan gives an empty result instead of failing in the loop below.
    if (preds == null) {
      return returnList;
    }
    for (Operator pred : preds) {
      if (context.containsTraversedLogicalOperator(pred)) {
        returnList.add((LogicalRelationalOperator) pred);
      } else {
        // An unrecorded operator is replaced by its own recorded ancestors, found recursively:
        // with LOAD -> LIMIT -> FILTER and LIMIT unrecorded, FILTER's predecessors come out as
        // [LOAD].
        returnList.addAll(getPredecessors(plan, (LogicalRelationalOperator) pred));
      }
    }
    return returnList;
  }
}
