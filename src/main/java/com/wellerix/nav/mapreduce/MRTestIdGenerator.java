package com.wellerix.nav.mapreduce;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.mapreduce.model.JobExecution;

/**
 * ID generator for tests, forms job id in a fixed way to check for correctness.
 */
public class MRTestIdGenerator extends MRIdGenerator {
  @Override
  public String generateJobExecIdentity(Source source, JobExecution exec) {
    // Unlike the parent, mixes in the entity type and principal and shortens the job ID, so tests
    // get a predictable identity.
    String id =
        generateIdentity(source.getIdentity(), EntityType.OPERATION_EXECUTION.toString(),
            formStaticJobId(exec.getJobID()), exec.getPrincipal());
    return id;
  }

  private String formStaticJobId(String jobId) {
    // Keeps the first and last four characters, e.g. "job_1234_0007" becomes "job_0007"; IDs
    // shorter than four characters throw StringIndexOutOfBoundsException.
    return jobId.substring(0, 4) + jobId.substring(jobId.length() - 4);
  }
}
