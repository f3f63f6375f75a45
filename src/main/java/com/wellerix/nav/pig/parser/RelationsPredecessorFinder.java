/*
 * Reports an operator's predecessor relations within a plan, either as the operators themselves or
 * as their identity strings.
 */
package com.wellerix.nav.pig.parser;

import java.util.Collection;

import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

interface RelationsPredecessorFinder {

  Collection<String> getPredecessorIds(OperatorPlan plan, LogicalRelationalOperator operator);
  Collection<LogicalRelationalOperator> getPredecessors(OperatorPlan plan, LogicalRelationalOperator operator);
}
