/*
 * Finds the predecessor fields of a union's output field. The union maps one output uid to the
 * uids of its inputs, and each of those uids is searched in every predecessor's schema. If no
 * input uid is mapped, the general FieldPredecessorFinder lookup is used instead.
 */
package com.wellerix.nav.pig.parser;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LOUnion;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

/**
 * A FieldPredecessorFinder specialized for Pig union operations.
 */
class UnionFieldPredecessorFinder extends FieldPredecessorFinder {

  /**
   * Creates a UnionFieldPredecessorFinder.
   * @param pigIdGenerator
   * @param relationPredecessorFinder
   */
  public UnionFieldPredecessorFinder(PigIdGenerator pigIdGenerator,
      RelationsPredecessorFinder relationPredecessorFinder, NavLogicalPlanVisitor visitor) {
    super(pigIdGenerator, relationPredecessorFinder, visitor);
  }

  @Override
  public Collection<String> getPredecessorIds(OperatorPlan plan,
      LogicalRelationalOperator operator, long fieldUid) throws FrontendException {
    // Operators other than LOUnion raise IllegalArgumentException.
    Preconditions.checkArgument(operator instanceof LOUnion);
    Collection<String> returnSet = Sets.newHashSet();
    LOUnion union = (LOUnion) operator;
    Collection<LogicalRelationalOperator> preds = relationPredecessorFinder.getPredecessors(plan, operator);
    Collection<Long> predFieldUids = union.getInputUids(fieldUid);
    if (!predFieldUids.isEmpty()) {
      // Every input uid is tried against every predecessor. With uids {7, 9} and two predecessors
      // that makes four schema lookups, merged into one set without duplicates.
      for (Long predFieldUid: predFieldUids) {
        for (LogicalRelationalOperator pred: preds) {
          String predIdentity = visitor.getOperatorIdentity(pred);
          returnSet.addAll(getMatchingFields(null, pred.getSchema(), predIdentity, predFieldUid));
        }
      }
      return returnSet;
    } else {
      // No input uids map to this field; fall back to the default lookup.
      return super.getPredecessorIds(plan, operator, fieldUid);
    }
  }
}
