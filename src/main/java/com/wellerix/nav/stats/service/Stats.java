package com.wellerix.nav.stats.service;

/**
 * Represents a stats that can be published. Today
 * it just has the object name
 */
public interface Stats {
  /**
   * The name of the object
   */
  String objectName();
}
