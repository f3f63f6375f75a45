/*
 * Collects metrics for one extractor run: start and end times, duration, success, and counts of
 * workflows and workflow instances. Call markStart, then the increment methods, then markEnd.
 * markStart resets the counts and duration but not endTime or success.
 */
package com.wellerix.nav.oozie.extractor;

/**
 * Overall run metrics for OozieExtractor.
 */
public class OozieExtractorReporter {
  private long startTime = -1;
  private long endTime = -1;;
  /**
   * Stays -1 from markStart until markEnd sets it.
   */
  private long duration = -1;
  private int numWorkflows = 0;
  private int numWorkflowInstances = 0;
  private boolean success;

  public void markStart() {
    startTime = System.currentTimeMillis();
    duration = -1;
    numWorkflows = 0;
    numWorkflowInstances = 0;
  }

  public void markEnd(boolean success) {
    endTime = System.currentTimeMillis();
    // Measured from the last markStart. Without one, startTime is -1, so the duration comes out as
    // the current time plus 1.
    duration = endTime - startTime;
    this.success = success;
  }

  public long getDuration() {
    return duration;
  }

  public long getStartTime() {
    return startTime;
  }

  public int getNumWorkflows() {
    return numWorkflows;
  }

  public int getWorkflowInstances() {
    return numWorkflowInstances;
  }

  public void incrementWorkflow() {
    numWorkflows++;
  }

  public void incrementWorkflowInstance() {
    numWorkflowInstances++;
  }

  public boolean getSuccess() {
    return success;
  }
}
