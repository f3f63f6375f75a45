package com.wellerix.nav.utils;

import org.joda.time.Instant;

/**
 * One maintenance run (row of NAV_MAINTENANCE_HISTORY): a purge or the setup of a fresh server,
 * with its progress through the purge stages.
 */
public class MaintenanceHistory {

  public enum Type {
    PURGE,
    SETUP
  }

  public enum Status {
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    INCOMPLETE
  }

  /** The purge stages, in the order a purge runs them. */
  public enum Stage {
    HDFS,
    HDFS_DIRECTORIES,
    DELETE_HIVE_AND_IMPALA_SELECT_OPERATIONS,
    YARN_OPERATIONS,
    PIG_OPERATIONS,
    SQOOP_OPERATIONS,
    PHYSICAL_OPERATIONS,
    REMOVE_DISABLED_MANAGED_METADATA_PROPERTIES
  }

  private long id;
  private Type type;
  private Status status;
  private Stage stage;
  /** Negative: no progress recorded for the stage. */
  private int stagePercent = -1;
  private Instant startTime;
  private Instant endTime;
  private String username;
  private String message;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public Stage getStage() {
    return stage;
  }

  public void setStage(Stage stage) {
    this.stage = stage;
  }

  public int getStagePercent() {
    return stagePercent;
  }

  public void setStagePercent(int stagePercent) {
    this.stagePercent = stagePercent;
  }

  public Instant getStartTime() {
    return startTime;
  }

  public void setStartTime(Instant startTime) {
    this.startTime = startTime;
  }

  public Instant getEndTime() {
    return endTime;
  }

  public void setEndTime(Instant endTime) {
    this.endTime = endTime;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
