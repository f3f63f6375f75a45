/*
 * Holds MapReduce extraction statistics for each service and exposes them as MXBean attributes.
 * updateCounters overwrites one service's entry in six concurrent maps and swaps in the caller's
 * successful and failed job maps as whole objects. Every getter returns the live map, not a copy,
 * so readers see later updates.
 */
package com.wellerix.nav.mapreduce;

import com.google.common.collect.Maps;

import java.util.Map;

public class MRCounters implements MRExtractorMXBean {

  /**
   * Not final, because updateCounters replaces both of these maps by reference with the maps the
   * caller passes in. They start out as empty concurrent maps.
   */
  private Map<String, Integer> serviceNameToSuccessfulJobs;
  private Map<String, Integer> serviceNameToFailedJobs;
  /**
   * Keyed by service name. Each update overwrites the value, so a service reported with 5 jobs and
   * then with 3 jobs shows 3, not 8.
   */
  private final Map<String, Long> serviceNameToJob = Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToJobExecs = Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToLastExecTime = Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToFilteredExecs = Maps.newConcurrentMap();
  private final Map<String,Long> serviceNameToFilteredJobs = Maps.newConcurrentMap();
  private final Map<String,Boolean> serviceNameToSuccessFlag = Maps.newConcurrentMap();

  public MRCounters() {
    serviceNameToSuccessfulJobs = Maps.newConcurrentMap();
    serviceNameToFailedJobs = Maps.newConcurrentMap();
  }
  
  @Override
  public Map<String, Long> getMRServiceToJob(){
    return serviceNameToJob;
  }

  @Override
  public Map<String, Long> getMRServiceToJobExecutions(){
    return serviceNameToJobExecs;
  }

  @Override
  public Map<String,Long> getMRServiceToLastExecutionTime() {
    return serviceNameToLastExecTime;
  }

  @Override
  public Map<String,Boolean> getMRServiceToSuccessFlag() {
    return serviceNameToSuccessFlag;
  }

  @Override
  public Map<String, Long> getMRServiceToFilteredJobs(){
    return serviceNameToFilteredJobs;
  }

  @Override
  public Map<String, Long> getMRServiceToFilteredExecutions(){
    return serviceNameToFilteredExecs;
  }

  @Override
  public Map<String, Integer> getServiceNameToSuccessfulJobs() {
    return serviceNameToSuccessfulJobs;
  }

  @Override
  public Map<String, Integer> getServiceNameToFailedJobs() {
    return serviceNameToFailedJobs;
  }

  /**
   * The method is synchronized so concurrent updaters run one at a time; the getters take no lock.
   * A null name makes the first put throw NullPointerException, because concurrent maps reject
   * null keys, and this happens before any map has changed.
   */
  public synchronized void updateCounters(String name, long numJobs, long numJobExecs,
      long numFilteredJobs, long numFilteredExecs, long lastExecutionTime, boolean successFlag,
      Map<String, Integer> successfulJobs, Map<String, Integer> failedJobs) {
    serviceNameToJob.put(name, numJobs);
    serviceNameToJobExecs.put(name, numJobExecs);
    serviceNameToLastExecTime.put(name, lastExecutionTime);
    serviceNameToFilteredExecs.put(name, numFilteredExecs);
    serviceNameToFilteredJobs.put(name, numFilteredJobs);
    serviceNameToSuccessFlag.put(name, successFlag);
    serviceNameToSuccessfulJobs = successfulJobs;
    serviceNameToFailedJobs = failedJobs;
  }
}
