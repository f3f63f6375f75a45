package com.wellerix.nav.stats.service.jmx;

import com.wellerix.nav.stats.service.Stats;

/**
 * Marker interface for beans that need be
 * published via JMX
 *
 */
public interface JMXStatsMXBean extends Stats {
}
