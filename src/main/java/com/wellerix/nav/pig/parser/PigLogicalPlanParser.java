package com.wellerix.nav.pig.parser;

import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This helper class is responsible to read logical plan and covert it to
 * Extractor model. It uses LogicalPlanVisitor (NavLogicalPlanVisitor) to walk
 * and visit each operator in the plan.
 */
public class PigLogicalPlanParser {
  private static final Logger LOG = LoggerFactory.getLogger(PigLogicalPlanParser.class);

  /**
   * Constructor for PigLogicalPlan parser.
   */
  public PigLogicalPlanParser() {
  }

  /**
   * Consumes a logical plan, visiting each node using the NavLogicalPlanVisitor
   * to build the appropriate entities.
   *
   * @param lp
   * @param pigIdGenerator
   * @param sequenceGenerator
   * @param idGeneratorPrefix
   * @param resourceId
   * @param em
   * @param rm
   * @param ownerInst
   * @param defaultFsUrl
   * @param hdfsWorkingDir
   * @param extractorRunId
   */
  void consumeLogicalPlan(LogicalPlan lp,
                          PigIdGenerator pigIdGenerator,
                          SequenceGenerator sequenceGenerator,
                          String idGeneratorPrefix,
                          Long resourceId,
                          ElementManager em, RelationManager rm,
                          PigOperationExecution ownerInst,
                          String defaultFsUrl, String hdfsWorkingDir,
                          String extractorRunId) {
    Preconditions.checkNotNull(lp);

    try {
      //Setup the context this included the ids, managers and and relation
      //collections
      NavLogicalPlanVisitorContext context =
          new NavLogicalPlanVisitorContext(pigIdGenerator, sequenceGenerator, idGeneratorPrefix,
              resourceId, em, rm, ownerInst, defaultFsUrl, hdfsWorkingDir, extractorRunId);
      NavLogicalPlanVisitor nlpv = new NavLogicalPlanVisitor(lp, context);
      nlpv.visit();
    } catch (FrontendException e) {
      LOG.error("Unable to handle pig script", e);
      Throwables.propagate(e);
    }
  }
}
