/*
 * Turns a serialized Pig logical plan back into a plan object and passes it to the plan parser,
 * with the script operation and its execution as owners and the context's sequence generator and
 * managers for persistence. It can then persist an instance-of relation that links the script
 * operation to this execution. Any failure is rethrown unchecked.
 */
package com.wellerix.nav.pig.parser;

import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.pig.extractor.PigExtractor;
import com.wellerix.nav.pig.model.PigOperation;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import org.apache.pig.impl.util.ObjectSerializer;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default parser extractor implementation.
 */
public class PigExtractorImpl implements PigExtractor {

  private static final Logger LOG = LoggerFactory.getLogger(PigExtractorImpl.class);

  /**
   * Creates an extractor implementation.
   */
  public PigExtractorImpl() {
  }

  @Override
  public void extract(MRExtractorContext context,
                      String logicalPlanHash, String logicalPlan,
                      String jobId, String username,
                      Instant startTime, Instant endTime, String jobName,
                      PigOperation pScriptOp, PigOperationExecution pScriptOpExec,
                      String defaultFsUrl, String hdfsWorkingDir, boolean createInstanceOf,
                      String extractorRunId) {
    try {
      // Setup environment to parse the logical plan
      PigIdGenerator pigIdGenerator = new PigIdGenerator();
      PigLogicalPlanParser lpParser = new PigLogicalPlanParser();

      LOG.debug("Parsing Pig Script associated with Job {} ", jobId);
      // The plan arrives as a serialized string, and the cast throws ClassCastException if it
      // decodes to another type.
      LogicalPlan lp = (LogicalPlan) ObjectSerializer.deserialize(logicalPlan);
      Preconditions.checkArgument(lp != null);

      // The script operation's identity becomes the context's script id, which PigIdGenerator uses
      // for every operator except load and store; the resource id is passed as null.
      lpParser.consumeLogicalPlan(lp, pigIdGenerator, context.getSequenceGenerator(),
          pScriptOp.getIdentity(), null, context.getEm(), context.getRm(),
          pScriptOpExec, defaultFsUrl, hdfsWorkingDir, extractorRunId);

      LOG.debug("Parsed Pig Script associated with Job {} ", jobId);

      if (createInstanceOf) {
        InstanceOfRelation relation = RelationsFactory.getOperationInstanceRelationBuilder(
            context.getSequenceGenerator(), pScriptOp, pScriptOpExec, extractorRunId).build();
        context.getRm().persist(relation, true);
      }
    } catch (Exception ex) {
      // Checked exceptions are wrapped in RuntimeException and unchecked ones are rethrown
      // unchanged, including the IllegalArgumentException for a null plan.
      Throwables.propagate(ex);
    }
  }
}
