package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.utils.MD5IdGenerator;

/**
 * Utilities for matching entity IDs between entities extracted from
 * jobtracker logs and job conf. Don't store state on the class!
 */
public class MRIdGenerator extends MD5IdGenerator {
  /**
   * Generates job id
   */
  public String generateJobIdentity(Source source, String name, String mapper, String reducer) {
    // Depends only on the source and the name, mapper and reducer, never on an execution, so all
    // runs of one job share an identity.
    return generateIdentity(source.getIdentity(), name, mapper, reducer);
  }

  /**
   * Generates job execution id
   */
  public String generateJobExecIdentity(Source source, JobExecution exec) {
    // Depends only on the source and the job ID.
    return generateIdentity(source.getIdentity(), exec.getJobID());
  }

  /**
   * Generates non MR job id
   */
  public String generateNonMRJobIdentity(Source source, String appName, String appType) {
    // Passes appType before appName, the reverse of the parameter order.
    return generateIdentity(source.getIdentity(), appType, appName);
  }
}
