/*
 * Records the latest run of each service as JMX attributes, keyed by service name. updateCounters
 * overwrites the duration, start time and database, table and view counts from a reporter, and the
 * getters expose the backing concurrent maps.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Hive MBean implementation of the monitoring counters.
 */
public class HiveCounters implements HiveExtractorMXBean {

  private final Map<String, Long> serviceNameToLastRun = Maps.newConcurrentMap();
  private final Map<String, Long> serviceNameToDurationInMilliSeconds = Maps
      .newConcurrentMap();
  private final Map<String, Integer> serviceNameToNumDatabasesExtracted = Maps
      .newConcurrentMap();
  private final Map<String, Integer> serviceNameToNumTablesExtracted = Maps
      .newConcurrentMap();
  private final Map<String, Integer> serviceNameToNumViewsExtracted = Maps
      .newConcurrentMap();

  /**
   * Each getter returns the live concurrent map rather than a copy, so readers see later updates.
   */
  @Override
  public Map<String, Long> getDurationInMilliSeconds() {
    return serviceNameToDurationInMilliSeconds;
  }

  @Override
  public Map<String, Long> getLastRun() {
    return serviceNameToLastRun;
  }

  @Override
  public Map<String, Integer> getDatabasesExtracted() {
    return serviceNameToNumDatabasesExtracted;
  }

  @Override
  public Map<String, Integer> getTablesExtracted() {
    return serviceNameToNumTablesExtracted;
  }

  @Override
  public Map<String, Integer> getViewsExtracted() {
    return serviceNameToNumViewsExtracted;
  }

  /**
   * Synchronization keeps updates from two callers from interleaving. The getters read without the
   * lock, though, so a reader can see some of one service's five values updated and others not
   * yet.
   */
  public synchronized void updateCounters(String serviceName,
      HiveExtractorReporter reporter) {
    serviceNameToDurationInMilliSeconds.put(serviceName, reporter.getDuration());
    serviceNameToLastRun.put(serviceName, reporter.getStartTime());
    serviceNameToNumDatabasesExtracted.put(serviceName, reporter.getNumDatabases());
    serviceNameToNumTablesExtracted.put(serviceName, reporter.getNumTables());
    serviceNameToNumViewsExtracted.put(serviceName, reporter.getNumViews());
  }
}
