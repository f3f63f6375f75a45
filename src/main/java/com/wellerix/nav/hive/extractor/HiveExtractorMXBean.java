package com.wellerix.nav.hive.extractor;

import java.util.Map;

/**
 * Interface for Hive Extractor MBean. Used to create MXBeans.
 */
public interface HiveExtractorMXBean {
  /**
   * JMX object name under which the manager registers the counters.
   */
  static final String NAME = "com.wellerix.extractor:type=HiveExtractorMXBean";

  Map<String, Long> getDurationInMilliSeconds();

  Map<String, Long> getLastRun();

  Map<String, Integer> getDatabasesExtracted();

  Map<String, Integer> getTablesExtracted();

  Map<String, Integer> getViewsExtracted();
}
