package com.wellerix.nav.oozie.extractor;

import java.util.Set;

/**
 * State object for {@link OozieExtractor}
 */
public class OozieExtractorState {

  /**
   * When extracting new workflows, determines when to stop the extraction, as
   * opposed to continuing to extract from the last page of workflows.
   */
  public String rightBoundWorkflowId;

  /**
   * workflow job IDs of recently extracted workflows that have still not finished their running
   */
  public Set<String> unfinishedWorkflowIds;
}
