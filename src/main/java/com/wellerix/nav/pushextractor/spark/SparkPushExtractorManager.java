package com.wellerix.nav.pushextractor.spark;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import org.springframework.stereotype.Component;

/**
 * Manager for interacting with the collection of {@link SparkPushExtractor} instances. There
 * will be only one {@link SparkPushExtractor} per cluster/service. The extractors are cached in
 * a table keyed by cluster name and service name.
 */
@Component
public class SparkPushExtractorManager {
  /**
   * HashBasedTable has no internal synchronization, so callers sharing this component across
   * threads must coordinate access.
   */
  private Table<String, String, SparkPushExtractor> extractorTable = HashBasedTable.create();

  public SparkPushExtractor getExtractor(String clusterName, String serviceName) {
    // Returns null when no extractor is registered for the pair.
    return extractorTable.get(clusterName, serviceName);
  }

  public void addExtractor(String clusterName, String serviceName,
                           SparkPushExtractor extractor) {
    // Replaces any extractor already registered for the same cluster and service.
    extractorTable.put(clusterName, serviceName, extractor);
  }
}
