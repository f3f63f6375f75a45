/*
 * Accumulates the totals for one extraction run: jobs and executions extracted, jobs and
 * executions filtered, and per-service counts of jobs that succeeded or failed. It also records
 * the run's start and end times and outcome. Callers mark the start, add counts as they go, then
 * mark the end with the result; toString summarizes the run from those values.
 */
package com.wellerix.nav.mapreduce;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A class for collecting metadata about the mapreduce extractor run.
 */
public class MRReporter {
  private int numJobs;
  private int numJobExecs;
  private int numFilteredJobs;
  private int numFilteredExecs;
  private long startTime;
  private long endTime;
  private boolean isSuccess;
  /**
   * Keyed by service name. A name appears only after its first increment, so a service with no
   * successful jobs is absent rather than mapped to zero.
   */
  private final Map<String, Integer> serviceNameToSuccessfulJobs =
    Maps.newConcurrentMap();
  private final Map<String, Integer> serviceNameToFailedJobs =
    Maps.newConcurrentMap();
  private static final String formatString = "%s Jobs extracted = %d, "
      + "executions extracted = %d, Time taken(ms) = %d";

  public int getNumJobs() {
    return numJobs;
  }

  public void addJobs(int count) {
    this.numJobs += count;
  }

  public int getNumJobExecs() {
    return numJobExecs;
  }

  public void addJobExecs(int count) {
    this.numJobExecs += count;
  }

  public void addFilteredJobs(int count) {
    this.numFilteredJobs += count;
  }

  /**
   * The first call for a name stores 1 and later calls store the read value plus one, so two calls
   * for the same name leave 2.
   */
  public void incrementJobSuccessfulCount(String name) {
    if (!serviceNameToSuccessfulJobs.containsKey(name)) {
      serviceNameToSuccessfulJobs.put(name, 1);
    } else {
      int currentCount = serviceNameToSuccessfulJobs.get(name);
      serviceNameToSuccessfulJobs.put(name,
          currentCount + 1);
    }
  }

  public void incrementJobFailedCount(String name) {
    if (!serviceNameToFailedJobs.containsKey(name)) {
      serviceNameToFailedJobs.put(name, 1);
    } else {
      int currentCount = serviceNameToFailedJobs.get(name);
      serviceNameToFailedJobs.put(name,
          currentCount + 1);
    }
  }

  public Map<String, Integer> getServiceNameToSuccessfulJobs() {
    return serviceNameToSuccessfulJobs;
  }

  public Map<String, Integer> getServiceNameToFailedJobs() {
    return serviceNameToFailedJobs;
  }
  public int getNumFilteredJobs() {
    return numFilteredJobs;
  }

  public void addFilteredExecs(int count) {
    this.numFilteredExecs += count;
  }

  public int getNumFilteredExecs() {
    return numFilteredExecs;
  }

  public long getStartTime() {
    return startTime;
  }

  public void markStart() {
    this.startTime = System.currentTimeMillis();
  }

  public long getEndTime() {
    return endTime;
  }

  public void markEnd(boolean success) {
    this.endTime = System.currentTimeMillis();
    this.isSuccess = success;
  }

  public boolean isSuccess() {
    return isSuccess;
  }

  @Override
  public String toString() {
    // Uses endTime minus startTime, so both markStart and markEnd must have run. With markStart at
    // 1000, markEnd(true) at 4500, 3 jobs and 7 executions, this gives Successful Jobs extracted =
    // 3, executions extracted = 7, Time taken(ms) = 3500. Filtered counts are not included.
    return String.format(formatString, (isSuccess) ? "Successful" : "Unsuccessful",
        numJobs, numJobExecs, endTime - startTime);
  }
}
