package com.wellerix.nav.stats.service.jmx;

import com.wellerix.nav.stats.service.Stats;

/**
 * Goal of this interface the have only one JMX bean
 * per stats object. The JMX bean should implement
 * the interface {@link JMXStatsMXBean}
 *
 */
public interface JMXStats extends Stats {
  /**
   * Create a new MXBean for this stats.
   * @return the new MXBean
   */
  JMXStatsMXBean createStatsMXBean();

  /**
   * Updates the stats bean given.
   * @param st the bean to update
   */
  void updateStatsBean(JMXStatsMXBean st);
}
