/*
 * Mutable record of one extraction's timing, counts and outcome; the shim fills it and
 * HiveCounters reads it.
 */
package com.wellerix.nav.hive.extractor;

public class HiveExtractorReporter {

  private long startTime;
  private long endTime;
  private long duration;
  private int numDatabases;
  private int numTables;
  private int numViews;
  private boolean success;

  /**
   * Starts timing.
   */
  public void markStart() {
    startTime = System.currentTimeMillis();
    // A duration of -1 marks a run that has started but not yet ended. markStart does not reset
    // the counts or the success flag.
    duration = -1;
  }

  /**
   * Stops the timer and calculates the duration.
   */
  public void markEnd(boolean success) {
    endTime = System.currentTimeMillis();
    // Wall-clock difference: a start at 1000 ms and an end at 4500 ms give 3500.
    duration = endTime - startTime;
    this.success = success;
  }

  /**
   * Returns duration in millis.
   */
  public long getDuration() {
    return duration;
  }

  /**
   * Returns the start time.
   */
  public long getStartTime() {
    return startTime;
  }

  public int getNumDatabases() {
    return numDatabases;
  }

  public int getNumTables() {
    return numTables;
  }

  public int getNumViews() {
    return numViews;
  }

  public void incrementNumDatabases() {
    numDatabases++;
  }

  public void incrementNumTables() {
    numTables++;
  }

  public void incrementNumViews() {
    numViews++;
  }

  public boolean getSuccess() {
    return success;
  }
}
