/*
 * Finds the predecessor fields of a split output's field. It first translates the field's uid into
 * the uid the split reads, then searches each predecessor's schema for that uid under the
 * predecessor's identity.
 */
package com.wellerix.nav.pig.parser;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LOSplitOutput;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

/**
 * A FieldPredecessorFinder specific to SplitOutput operations.
 */
public class SplitOutputFieldPredecessorFinder extends FieldPredecessorFinder {

  /**
   * Creates a SplitOutput field predecessor finder.
   * @param pigIdGenerator
   * @param relationPredecessorFinder
   */
  public SplitOutputFieldPredecessorFinder(PigIdGenerator pigIdGenerator,
      RelationsPredecessorFinder relationPredecessorFinder, NavLogicalPlanVisitor visitor) {
    super(pigIdGenerator, relationPredecessorFinder, visitor);
  }

  @Override
  public Collection<String> getPredecessorIds(OperatorPlan plan,
      LogicalRelationalOperator operator, long fieldUid) throws FrontendException {
    // Any operator other than LOSplitOutput raises IllegalArgumentException before any lookup.
    Preconditions.checkArgument(operator instanceof LOSplitOutput);
    // A set is used, so a field reached through more than one predecessor is returned once, in no
    // particular order.
    Collection<String> returnSet = Sets.newHashSet();
    LOSplitOutput splitOut = (LOSplitOutput) operator;
    Collection<LogicalRelationalOperator> preds = relationPredecessorFinder.getPredecessors(plan, operator);
    // The uid is translated once, because the same input uid is searched in every predecessor.
    long predFieldUid = splitOut.getInputUids(fieldUid);
    for (LogicalRelationalOperator pred: preds) {
      String predIdentity = visitor.getOperatorIdentity(pred);
      returnSet.addAll(getMatchingFields(null, pred.getSchema(), predIdentity, predFieldUid));
    }
    return returnSet;
  }

}
