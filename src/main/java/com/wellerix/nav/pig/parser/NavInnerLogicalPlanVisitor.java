package com.wellerix.nav.pig.parser;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.OperatorPlan;
import org.apache.pig.newplan.logical.expression.LogicalExpression;
import org.apache.pig.newplan.logical.expression.LogicalExpressionPlan;
import org.apache.pig.newplan.logical.relational.LOForEach;
import org.apache.pig.newplan.logical.relational.LOGenerate;
import org.apache.pig.newplan.logical.relational.LOInnerLoad;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;
import org.apache.pig.newplan.logical.relational.LogicalSchema;

/**
 * Visits the inner plan of a FOREACH. Its operators are recorded as children of the FOREACH; the
 * inner loads take their fields from the FOREACH's input, and the GENERATE tells which fields
 * feed each field the FOREACH puts out.
 */
class NavInnerLogicalPlanVisitor extends NavLogicalPlanVisitor {

  private final LOForEach forEach;
  private final NavLogicalPlanVisitor outerVisitor;
  private final String parentIdentity;
  /** Field ids feeding each field the GENERATE puts out, by field uid. */
  private final Map<Long, Collection<String>> generatedFields = Maps.newHashMap();

  NavInnerLogicalPlanVisitor(LogicalPlan plan, NavLogicalPlanVisitorContext context,
      LOForEach forEach, NavLogicalPlanVisitor outerVisitor, String parentIdentity)
      throws FrontendException {
    super(plan, context);
    this.forEach = forEach;
    this.outerVisitor = outerVisitor;
    this.parentIdentity = parentIdentity;
  }

  @Override
  public void visit(LOInnerLoad load) throws FrontendException {
    RelationsPredecessorFinder rpFinder = new PredefinedRelationsPredecessorFinder(
        outerVisitor.getDefaultRelationsPredecessorFinder().getPredecessors(forEach.getPlan(),
            forEach), outerVisitor);
    visitOperation(load, "INNER_LOAD", rpFinder,
        new FieldPredecessorFinder(context.getPigIdGenerator(), rpFinder, outerVisitor));
  }

  @Override
  public void visit(LOGenerate generate) throws FrontendException {
    List<LogicalExpressionPlan> outputPlans = generate.getOutputPlans();
    LogicalSchema schema = generate.getSchema();
    boolean flattened = false;
    for (boolean flatten : generate.getFlattenFlags()) {
      flattened |= flatten;
    }
    for (int i = 0; i < outputPlans.size(); i++) {
      LogicalExpressionPlan expPlan = outputPlans.get(i);
      Collection<String> fieldIds = getPredecessorFieldIdsForLogicalExpression(expPlan, plan);
      LogicalExpression root = (LogicalExpression) expPlan.getSources().get(0);
      if (root.getFieldSchema() != null) {
        generatedFields.put(root.getFieldSchema().uid, fieldIds);
      }
      // without flattening, output field i is made by plan i
      if (!flattened && schema != null && i < schema.size()) {
        generatedFields.put(schema.getField(i).uid, fieldIds);
      }
    }
  }

  /**
   * Records the FOREACH itself in the outer plan; its fields come from what the GENERATE made
   * them of, or else pass through from its input.
   */
  void visitOuterOperator(LOForEach forEachOperator, String operationType)
      throws FrontendException {
    RelationsPredecessorFinder rpFinder = outerVisitor.getDefaultRelationsPredecessorFinder();
    outerVisitor.visitOperation(forEachOperator, operationType, rpFinder,
        new FieldPredecessorFinder(context.getPigIdGenerator(), rpFinder, outerVisitor) {
          @Override
          public Collection<String> getPredecessorIds(OperatorPlan plan,
              LogicalRelationalOperator operator, long fieldUid) throws FrontendException {
            Collection<String> fieldIds = generatedFields.get(fieldUid);
            return fieldIds != null ? fieldIds : super.getPredecessorIds(plan, operator, fieldUid);
          }
        });
  }

  @Override
  protected String getOperatorIdentity(LogicalRelationalOperator operator) {
    return operator.getPlan() == plan
        ? context.getPigIdGenerator().generateChildOperatorIdentity(operator, parentIdentity)
        : outerVisitor.getOperatorIdentity(operator);
  }
}
