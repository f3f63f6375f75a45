package com.wellerix.nav.mapreduce.yarn;

/**
 * Poller state for Yarn.
 * Contains information about the state of the last poll run.
 */
public class CDXYarnPollerState {
  /**
   * Holds 0 when runImpl creates a fresh state.
   */
  public long lastFinishedTime;

}
