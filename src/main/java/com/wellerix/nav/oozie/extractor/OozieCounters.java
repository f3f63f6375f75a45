/*
 * Keeps the latest run's figures per service name for JMX. Four concurrent maps hold start time,
 * duration, workflow count and instance count, and updateCounters overwrites all four. The getters
 * return the live maps.
 */
package com.wellerix.nav.oozie.extractor;

import com.google.common.collect.Maps;

import java.util.Map;

public class OozieCounters implements OozieExtractorMXBean {
  private final Map<String, Long> serviceNameToLastRun =
      Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToDurationInMilliSeconds =
      Maps.newConcurrentMap();
  private final Map<String, Integer> serviceNameToNumWorkflows =
      Maps.newConcurrentMap();
  private final Map<String, Integer> serviceNameToWorkflowInstances =
      Maps.newConcurrentMap();

  @Override
  public Map<String, Long> getDurationInMilliSeconds() {
    return serviceNameToDurationInMilliSeconds;
  }

  @Override
  public Map<String, Long> getLastRun() {
    return serviceNameToLastRun;
  }

  @Override
  public Map<String, Integer> getNumWorkflows() {
    return serviceNameToNumWorkflows;
  }

  @Override
  public Map<String, Integer> getWorkflowInstances() {
    return serviceNameToWorkflowInstances;
  }

  /**
   * Synchronized so that updates from concurrent extractors don't interleave their four puts.
   * Readers going through the getters are not synchronized and may see a half-applied update.
   * Values replace rather than accumulate: two runs of 3 workflows each leave 3.
   */
  public synchronized void updateCounters(String serviceName,
      OozieExtractorReporter reporter) {
    serviceNameToLastRun.put(serviceName, reporter.getStartTime());
    serviceNameToDurationInMilliSeconds.put(serviceName,
        reporter.getDuration());
    serviceNameToNumWorkflows.put(serviceName, reporter.getNumWorkflows());
    serviceNameToWorkflowInstances.put(serviceName,
        reporter.getWorkflowInstances());
  }
}
