package com.wellerix.nav.hive.extractor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Hive extractor doesn't always know if it should come back for another
 * extraction. This class stores that state, with a back-off between attempts,
 * and is serialized between extractions.
 */
public class HiveExtractorWaitState {

  @JsonProperty
  private int currentWait;
  @JsonProperty
  private int waitCount;

  /**
   * Each call made while waiting uses up one skipped extraction.
   */
  public boolean shouldExtract() {
    if (waitCount > 0) {
      waitCount--;
      return false;
    }
    return true;
  }

  /**
   * Doubles the wait on each call, starting at 1 and capped at maxWait: with maxWait 5, successive
   * waits are 1, 2, 4, 5, 5.
   */
  public void backoff(int maxWait) {
    currentWait = Math.min(maxWait, currentWait > 0 ? currentWait * 2 : 1);
    waitCount = currentWait;
  }

  public void reset() {
    currentWait = 0;
    waitCount = 0;
  }
}
