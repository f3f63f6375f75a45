/*
 * Declares the extraction statistics as getters that return maps keyed by name, and FsCounters
 * implements them by returning its own maps. Because of the MXBean suffix, JMX exposes each getter
 * as an attribute once an implementation is registered with an MBean server.
 */
package com.wellerix.nav.extract;

import java.util.Map;

public interface FsExtractorMXBean {
  Map<String, Long> getNameServiceToNumDirectories();

  Map<String, Long> getNameServiceToNumFiles();

  Map<String, Long> getNameServiceToNumFilteredDirectories();

  Map<String, Long> getNameServiceToNumFilteredFiles();

  Map<String, Long> getNameServiceToLastExecutionTime();

  Map<String, Boolean> getNameServiceToSucessFlag();

  Map<String, Long> getBulkExtractionCount();

  Map<String, Double> getBulkExtractionMeanRate();

  Map<String, Double> getBulkExtractionOneMinAverage();

  Map<String, Double> getBulkExtractionFiveMinAverage();

  Map<String, Double> getBulkExtractionFifteenMinAverage();

  Map<String, String> getBulkExtractionCompletionTime();
}
