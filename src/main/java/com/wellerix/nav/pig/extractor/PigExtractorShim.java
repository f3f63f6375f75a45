/*
 * Reads the logical plan, its hash, the job name, the default filesystem and the working directory
 * from the job configuration. It then loads the extractor implementation through the thread
 * context class loader and passes it those values along with the caller's entities. The reporter
 * counts each outcome under the context's service name with a "-pig" suffix.
 */
package com.wellerix.nav.pig.extractor;

import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.MRReporter;
import com.wellerix.nav.mapreduce.MRUtils;
import com.wellerix.nav.pig.model.PigOperation;
import com.wellerix.nav.pig.model.PigOperationExecution;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.Instant;

/**
 * Loads the pig extractor implementation through the context class loader and runs it,
 * counting successful and failed extractions. Failures are rethrown.
 */
class PigExtractorShim {

  public void extract(MRExtractorContext context, MRReporter reporter,
      MapConfiguration jobConf, String principal, String jobId,
      Instant startTime, Instant endTime,
      PigOperation pigOp, PigOperationExecution pigOpExec, boolean createInstanceOf,
      String extractorRunId) {

    String logicalPlan = jobConf.getString(PigJobExtractor.LOGICAL_PLAN_PROP);
    String jobName = jobConf.getString(JOB_NAME_PROP);
    String defaultFs = MRUtils.getConfValue(jobConf, MRUtils.DEFAULT_FS_CFG);
    String hdfsWorkingDir = MRUtils.getConfValue(jobConf, MRUtils.WORKING_DIR_CFG);
    // This check runs before the try block, so a missing or empty plan throws
    // IllegalArgumentException without incrementing either counter.
    Preconditions.checkArgument(! Strings.isNullOrEmpty(logicalPlan));
    try {
      @SuppressWarnings("unchecked")
      Class<PigExtractor> pigExtractorClass = (Class<PigExtractor>)Thread.currentThread()
          .getContextClassLoader().loadClass("com.wellerix.nav.pig.parser.PigExtractorImpl");
      // Class.newInstance needs an accessible no-argument constructor, and a new instance is made
      // on every call.
      PigExtractor extractor = pigExtractorClass.newInstance();

      // The hash is not checked here; PigJobExtractor.isSupported reports NOT_SUPPORTED when it is
      // empty.
      extractor.extract(context, jobConf.getString(PigJobExtractor.PIG_LOGICAL_PLAN_HASH_PROP),
          logicalPlan, jobId, principal, startTime, endTime, jobName, pigOp, pigOpExec,
          defaultFs, hdfsWorkingDir, createInstanceOf, extractorRunId);

      reporter.incrementJobSuccessfulCount(context.getServiceName() + "-pig");
    } catch (Exception e) {
      reporter.incrementJobFailedCount(context.getServiceName() + "-pig");
      // Runtime exceptions pass through unchanged, while checked ones, such as class-loading
      // failures, are wrapped in RuntimeException after they are counted.
      throw Throwables.propagate(e);
    }
  }

  /**
   * PigJobExtractor also reads this key as the literal "jobName", so the two must stay in step.
   */
  @VisibleForTesting
  static final String JOB_NAME_PROP = "jobName";
}
