package com.wellerix.nav.pig.parser;

import com.google.common.collect.Sets;

import java.util.Collection;

import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;
import org.apache.pig.newplan.logical.relational.LogicalSchema;
import org.apache.pig.newplan.logical.relational.LogicalSchema.LogicalFieldSchema;

/**
 * Finds the fields a field of an operator comes from. Pig keeps the uid of a field that passes
 * through an operator unchanged, so by default these are the fields with the same uid in the
 * schemas of the operator's predecessor relations.
 */
public class FieldPredecessorFinder {

  private final PigIdGenerator pigIdGenerator;
  protected final RelationsPredecessorFinder relationPredecessorFinder;
  protected final NavLogicalPlanVisitor visitor;

  public FieldPredecessorFinder(PigIdGenerator pigIdGenerator,
      RelationsPredecessorFinder relationPredecessorFinder, NavLogicalPlanVisitor visitor) {
    this.pigIdGenerator = pigIdGenerator;
    this.relationPredecessorFinder = relationPredecessorFinder;
    this.visitor = visitor;
  }

  /**
   * @return identities of the predecessor fields of the field with the given uid
   */
  public Collection<String> getPredecessorIds(OperatorPlan plan,
      LogicalRelationalOperator operator, long fieldUid) throws FrontendException {
    Collection<String> returnSet = Sets.newHashSet();
    for (LogicalRelationalOperator pred : relationPredecessorFinder.getPredecessors(plan, operator)) {
      getMatchingFields(returnSet, pred.getSchema(), visitor.getOperatorIdentity(pred), fieldUid);
    }
    return returnSet;
  }

  /**
   * Adds the identities of the fields with the given uid, nested ones included, to matches (a
   * new collection when null) and returns it. Identities are made as the visitor makes them:
   * from the parent's identity and the field's alias.
   */
  protected Collection<String> getMatchingFields(Collection<String> matches, LogicalSchema schema,
      String parentIdentity, long fieldUid) {
    Collection<String> result = matches != null ? matches : Sets.<String>newHashSet();
    if (schema == null) {
      return result;
    }
    for (LogicalFieldSchema field : schema.getFields()) {
      String fieldIdentity = pigIdGenerator.generateFieldIdentity(parentIdentity,
          field.alias != null ? field.alias : "null");
      if (field.uid == fieldUid) {
        result.add(fieldIdentity);
      }
      getMatchingFields(result, field.schema, fieldIdentity, fieldUid);
    }
    return result;
  }
}
