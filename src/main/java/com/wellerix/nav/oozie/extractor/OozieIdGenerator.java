package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.utils.MD5IdGenerator;

/**
 * This class generates entity IDs for the Oozie entities in such a way that
 * the IDs are the same across different nav instances.
 */
public class OozieIdGenerator extends MD5IdGenerator {

  /**
   * Generate an ID for a workflow.
   */
  public String generateWorkflowIdentity(Source source, String workflowXml) {
    // Workflow ids depend on the source identity as well as the XML, so the same XML on two
    // sources gives two ids.
    return super.generateIdentity(source.getIdentity(), workflowXml);
  }

  public String generateWorkflowInstIdentity(String jobId) {
    // Instance ids depend only on the job id. OozieMRJobExtractor uses this same method to name
    // the parent of its relations.
    return super.generateIdentity(jobId);
  }
}
