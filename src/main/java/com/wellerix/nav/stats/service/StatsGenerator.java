package com.wellerix.nav.stats.service;

/**
 * Interface for generating stats of type {@link Stats}
 */
public interface StatsGenerator {
  /**
   * Generates a stats of type {@link Stats}
   * @return the generated stats
   */
  Stats generateStats();
}
