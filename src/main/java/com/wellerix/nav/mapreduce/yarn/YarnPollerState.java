/*
 * Carries poller progress between runs: finish-time watermarks and IDs already seen near them.
 */
package com.wellerix.nav.mapreduce.yarn;

import java.util.Set;

public class YarnPollerState {
  public long lastFinishedTime;
  public Set<String> lastFinishedIds;
  public long lastFinishedTimeForJobs;
  public Set<String> lastFinishedJobIds;
}
