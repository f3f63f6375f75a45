/*
 * Declares the one call that receives a MapReduce job's pig logical plan and its hash, job timing,
 * principal, filesystem settings and the pig operation entities, for an implementation that is
 * loaded by class name.
 */
package com.wellerix.nav.pig.extractor;

import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.pig.model.PigOperation;
import com.wellerix.nav.pig.model.PigOperationExecution;

import org.joda.time.Instant;

/**
 * Interface definition for the extractor implementation, which is loaded by class name.
 */

public interface PigExtractor {

  void extract(MRExtractorContext context, String logicalPlanHash, String logicalPlanJson,
      String mrJobId, String principal,
      Instant mrStartTime, Instant mrEndTime, String jobName,
      PigOperation pigOp, PigOperationExecution pigOpExec, String defaultFs,
      String hdfsWorkingDir, boolean createInstanceOf, String extractorRunId);

}
