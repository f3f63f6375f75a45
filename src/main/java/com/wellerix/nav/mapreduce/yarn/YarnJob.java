/*
 * Holds one job record read from JSON, with public fields bound by name and five getters exposing
 * the id, name, user, start time and finish time.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Public fields bind by name to the history server's JSON job keys. The "acls" property is skipped
 * during binding.
 */
@JsonIgnoreProperties({"acls"})
class YarnJob {

  // A field whose key is absent from the JSON keeps its Java default: null, 0 or false.
  public String id;
  public String name;
  public String queue;
  public String user;
  public String state;
  public String diagnostics;
  public long startTime;
  public long finishTime;
  public long submitTime;
  public int mapsTotal;
  public int mapsCompleted;
  public int reducesTotal;
  public int reducesCompleted;
  public boolean uberized;
  public long avgMapTime;
  public long avgReduceTime;
  public long avgShuffleTime;
  public long avgMergeTime;
  public int failedReduceAttempts;
  public int killedReduceAttempts;
  public int successfulReduceAttempts;
  public int failedMapAttempts;
  public int killedMapAttempts;
  public int successfulMapAttempts;

  // Only these five values have getters; all other fields are reachable only as public fields.
  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUser() {
    return user;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }
}
