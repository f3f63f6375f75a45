package com.wellerix.nav.hdfs.upgrade;

/**
 * Data object representation used as part of the HdfsExtractor state.
 * This object contains information about when a given task is started,
 * what attempt number the task was for and what the task status is.
 *
 * This object is indexed by the task type
 */
public class UpgradeInfo {
  /**
   * This constructor leaves status null and attempts at 0. On a crawl failure, a null status is
   * treated like STARTED and becomes FAILED.
   */
  public UpgradeInfo() {

  }

  public UpgradeInfo(TaskType task, long startTime) {
    this.taskType = task;
    this.status = UpgradeStatus.STARTED;
    this.startTime = startTime;
    this.attempts = 1;
  }

  public static enum UpgradeStatus {
    STARTED, FAILED, SUCCEEDED
  }
  public TaskType taskType;
  public UpgradeStatus status;
  public long startTime;
  public long endTime;
  public int attempts;
}
