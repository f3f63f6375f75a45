package com.wellerix.nav.stats.service;

/**
 * Can publish a stats {@link Stats}
 */
public interface StatsPublisher {
  /**
   * Publishes the given {@link Stats}.
   * @param stats the stats to publish
   */
  void publish(Stats stats);
}
