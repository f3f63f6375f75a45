package com.wellerix.nav.maintenance.background;

/**
 * Keeps track of the state of a task.
 */
public class BackgroundTaskState {
  /**
   * The unique key associated with the task.
   */
  private String taskKey;

  /**
   * The status is stored. Only SUCCEEDED stops the scheduler from rerunning a task, and only
   * SUCCEEDED satisfies tasks that depend on it.
   */
  public static enum Status {
    SKIPPED,
    WAITING_FOR_DEPENDENT_TASK_COMPLETION,
    IN_PROGRESS,
    ABORTED,
    FAILED,
    SUCCEEDED
  }
  /**
   * The current status of the task.
   */
  private Status status;

  /**
   * The highest entity id processed. This is used for the chunked execution tasks.
   */
  private Long maxEntityId;
  /**
   * The highest relation id processed. This is used for the chunked execution tasks.
   */
  private Long maxRelationId;
  
  /**
   * The number of items deleted as part of the task's computation.
   */
  private long numDeleted;

  /**
   * The number of items updated as part of the task's computation.
   */
  private long numUpdated;

  /**
   * Captures the cause of failure, if any.
   */
  private String failureCause;

  /**
   * Milliseconds since the epoch, written by every setStatus call.
   */
  private long lastStatusChangeDate;

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    // The timestamp is refreshed even when the same status is set again.
    setLastStatusChangeDate(System.currentTimeMillis());
    this.status = status;
  }

  public String getTaskKey() {
    return taskKey;
  }

  public void setTaskKey(String taskKey) {
    this.taskKey = taskKey;
  }

  public Long getMaxEntityId() {
    return maxEntityId;
  }

  public void setMaxEntityId(Long maxEntityId) {
    this.maxEntityId = maxEntityId;
  }

  public Long getMaxRelationId() {
    return maxRelationId;
  }

  public void setMaxRelationId(Long maxRelationId) {
    this.maxRelationId = maxRelationId;
  }

  public long getNumDeleted() {
    return numDeleted;
  }

  public void setNumDeleted(long numDeleted) {
    this.numDeleted = numDeleted;
  }

  public long getNumUpdated() {
    return numUpdated;
  }

  public void setNumUpdated(long numUpdated) {
    this.numUpdated = numUpdated;
  }

  public void setFailureCause(String failureCause) {
    this.failureCause = failureCause;
  }

  public String getFailureCause() {
    return failureCause;
  }

  /**
   * Returns the value it was given.
   */
  public long setLastStatusChangeDate(long lastStatusChangeDate) {
    this.lastStatusChangeDate = lastStatusChangeDate;
    return lastStatusChangeDate;
  }

  public long getLastStatusChangeDate() {
    return lastStatusChangeDate;
  }
}
