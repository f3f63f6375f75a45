/*
 * Holds in-memory statistics for one extraction run: counts of directories and files persisted and
 * filtered, wall-clock start and end times, and a success flag. The DAO's persist and isFiltered
 * methods increment the counts, and toString formats everything into a single summary line.
 */
package com.wellerix.nav.hdfs.extractor;

/**
 * Holds information gathered by the HdfsExtractor. These results are only in memory.
 */
public class HdfsExtractorReporter {
  /**
   * The extracted counts are int while the filtered counts are long.
   */
  private int numDirectories;
  private int numFiles;
  private long numFilteredDirectories;
  private long numFilteredFiles;
  private long startTime;
  private long endTime;
  private boolean isSuccess;
  private static final String formatString =
      "%s; directories extracted = %d (%d filtered), files extracted = %d (%d filtered), time taken (ms) = %d";

  public int getNumDirectories() {
    return numDirectories;
  }

  public void incrementNumDirectories() {
    this.numDirectories++;
  }

  public int getNumFiles() {
    return numFiles;
  }

  public void incrementNumFiles() {
    this.numFiles++;
  }

  public long getNumFilteredDirectories() {
    return numFilteredDirectories;
  }

  public void incrementNumFilteredDirectories() {
    this.numFilteredDirectories++;
  }

  public long getNumFilteredFiles() {
    return numFilteredFiles;
  }

  public void incrementNumFilteredFiles() {
    this.numFilteredFiles++;
  }

  public void markStart() {
    this.startTime = System.currentTimeMillis();
  }

  public void markEnd(boolean success) {
    this.endTime = System.currentTimeMillis();
    this.isSuccess = success;
  }

  public long getEndTime() {
    return endTime;
  }

  public boolean getSucessFlag() {
    return isSuccess;
  }

  @Override
  public String toString() {
    // Elapsed time is endTime minus startTime, so markStart must run before markEnd; for example,
    // a start of 1000 and an end of 3500 reports 2500 ms.
    return String.format(formatString, (isSuccess ? "Successful" : "Unsuccessful"),
      numDirectories, numFilteredDirectories, numFiles, numFilteredFiles,
      (endTime - startTime));
  }
}
