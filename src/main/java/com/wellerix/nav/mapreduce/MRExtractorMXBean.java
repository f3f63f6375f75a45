package com.wellerix.nav.mapreduce;

import java.util.Map;

/**
 * Interface for a Nav Analytics bean that exposes Extractor state
 */
public interface MRExtractorMXBean {
  /** MBean name */
  String NAME = "com.wellerix.extractor:type=MRExtractorMXBean";

  /**
   * Returns the Job counts for Mapreduce services.
   */
  Map<String, Long> getMRServiceToJob();

  /**
   * Returns the Job Execution counts for MapReduce services.
   */
  Map<String, Long> getMRServiceToJobExecutions();

  /**
   * Returns the time in ms since the last MapReduce execution.
   */
  Map<String, Long> getMRServiceToLastExecutionTime();

  /**
   * Returns the number of filtered MapReduce jobs
   */
  Map<String, Long> getMRServiceToFilteredJobs();

  /**
   * Returns the number of filtered MapReduce job executions
   */
  Map<String, Long> getMRServiceToFilteredExecutions();

  /**
   * Success flag for every MapReduce service
   */
  Map<String, Boolean> getMRServiceToSuccessFlag();

  /**
   * Returns the number of jobs that didn't have any errors during extraction.
   */
  Map<String, Integer> getServiceNameToSuccessfulJobs();

  /**
   * Returns the number of jobs that had some errors during extraction.
   */
  Map<String, Integer> getServiceNameToFailedJobs();
}
