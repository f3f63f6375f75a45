/*
 * Gives workflow-instance ids that depend only on a fixed part of the Oozie job id, hashed
 * together with the OPERATION_EXECUTION type name.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.core.model.EntityType;

public class OozieTestIdGenerator extends OozieIdGenerator {

  @Override
  public String generateWorkflowInstIdentity(String jobId) {
    String id = super.generateIdentity(EntityType.OPERATION_EXECUTION.toString(),
        formStaticJobId(jobId));
    return id;
  }

  private String formStaticJobId(String jobId) {
    // Keeps the first 8 and last 12 characters: "abcdefgh-x-123456789012" gives
    // "abcdefgh123456789012". Ids shorter than 12 characters throw.
    return jobId.substring(0, 8) + jobId.substring(jobId.length() - 12);
  }
}
