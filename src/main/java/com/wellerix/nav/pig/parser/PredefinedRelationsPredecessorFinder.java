/*
 * Answers predecessor queries from a fixed collection given at construction and ignores the plan
 * and operator passed in; identities come from the visitor's getOperatorIdentity.
 */
package com.wellerix.nav.pig.parser;

import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

/**
 * This relation predecessor finder is used when the parent relations are already known.
 */
public class PredefinedRelationsPredecessorFinder implements RelationsPredecessorFinder {

  private final Collection<LogicalRelationalOperator> predecessors;
  private final NavLogicalPlanVisitor visitor;

  PredefinedRelationsPredecessorFinder(Collection<LogicalRelationalOperator> predecessors,
      NavLogicalPlanVisitor visitor) {
    this.predecessors = predecessors;
    this.visitor = visitor;
  }

  @Override
  public Collection<String> getPredecessorIds(OperatorPlan plan,
      LogicalRelationalOperator operator) {
    Collection<String> returnList = Lists.newArrayListWithCapacity(predecessors.size());
    for (LogicalRelationalOperator pred : predecessors) {
      // Ids follow the collection's iteration order, one per predecessor, and duplicates are kept.
      returnList.add(visitor.getOperatorIdentity(pred));
    }
    return returnList;
  }

  @Override
  public Collection<LogicalRelationalOperator> getPredecessors(OperatorPlan plan,
      LogicalRelationalOperator operator) {
    // The stored collection itself is returned, so a caller that changes it also changes every
    // later answer.
    return predecessors;
  }

}
