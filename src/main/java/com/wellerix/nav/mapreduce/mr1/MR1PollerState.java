package com.wellerix.nav.mapreduce.mr1;

import java.util.Set;

/*
 * State information associated with the MR1Poller. It stores the last job finish time
 * as well as the IDs of all jobs that finished at that time, so that jobs sharing the
 * same finish time are not processed twice.
 */
public class MR1PollerState {
  /**
   * -1 until a job has been processed.
   */
  public long lastFinishTime;
  /**
   * Replaced when a later finish time is seen; otherwise added to.
   */
  public Set<String> lastFinishedIDs;
}
