package com.wellerix.nav.stats.service;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Aggregates different publishers and sends stats to
 * all publishers.
 *
 */
@Service
public class StatsService {
  private final List<StatsPublisher> statsPublishers;
  private static final Logger LOG = LoggerFactory.getLogger(StatsService.class);
  private static final ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(10));

  @Autowired
  public StatsService(List<StatsPublisher> statsPublishers) {
    this.statsPublishers = statsPublishers;
  }

  /**
   * Publishes a stats via all the publishers.
   * @param stats the stats to publish
   */
  public synchronized void publish(Stats stats) {
    // Synchronized, so publishers reached through this method see one publish at a time.
    for(StatsPublisher statsPublisher:statsPublishers) {
      // A failing publisher is logged and skipped so the rest still receive the stats; the warning
      // is throttled to a ten minute interval.
      try {
        statsPublisher.publish(stats);
      } catch(Throwable ex) {
        THROTTLED_LOG.warn("Failed to publish stat {}", stats.objectName(), ex);
      }
    }
  }

}
