package com.wellerix.nav.persist;

import com.wellerix.nav.server.NavOptions;

/**
 * Push extractors have no extraction runs of their own, so the extract iteration of a push source
 * advances by the number of extractor poll periods that passed since the previous count (at least
 * one), the pace at which pulled sources advance.
 */
public class PushExtractorIterationGenerator {
  private final NavOptions options;
  private long lastCountMillis = System.currentTimeMillis();

  public PushExtractorIterationGenerator(NavOptions options) {
    this.options = options;
  }

  public synchronized long getIterationCount() {
    long periodMillis = Math.max(1, options.getExtractorPollPeriodSecs()) * 1000L;
    long now = System.currentTimeMillis();
    long periods = (now - lastCountMillis) / periodMillis;
    if (periods > 0) {
      lastCountMillis += periods * periodMillis;
    }
    return Math.max(1, periods);
  }
}
