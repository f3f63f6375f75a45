/*
 * Registry of push extractors keyed by the cluster name, a slash, then the service name, for
 * example "cluster1/hive1".
 */
package com.wellerix.nav.pushextractor;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

/**
 * Manages the registered push extractors
 */
public class PushExtractorManager {

  /**
   * maps from (cluster,service) to extractor instance
   */
  private ConcurrentMap<String, PushExtractor> extractorMap = Maps.newConcurrentMap();

  /**
   * Returns null when no extractor is registered for the pair.
   */
  public PushExtractor getExtractor(String clusterName, String serviceName) {
    return extractorMap.get(getKey(clusterName, serviceName));
  }

  /**
   * Replaces any extractor already registered under the same pair.
   */
  public void addExtractor(String clusterName, String serviceName, PushExtractor extractor) {
    extractorMap.put(getKey(clusterName, serviceName), extractor);
  }

  private String getKey(String clusterName, String serviceName) {
    return clusterName + "/" + serviceName;
  }
}
