package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One application of the resource manager's REST "apps" list. Only the keys read here are bound;
 * the others are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class App {

  private String id;
  private String name;
  private String user;
  private String applicationType;
  private long startedTime;
  private long finishedTime;
  private String amHostHttpAddress;
  private String amContainerLogs;

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUser() {
    return user;
  }

  public String getApplicationType() {
    return applicationType;
  }

  public long getStartedTime() {
    return startedTime;
  }

  public long getFinishedTime() {
    return finishedTime;
  }

  /** host:port of the application master's web server. */
  public String getAmHostHttpAddress() {
    return amHostHttpAddress;
  }

  /** Address of the application master container's logs. */
  public String getAmContainerLogs() {
    return amContainerLogs;
  }

  @Override
  public String toString() {
    return "App{id=" + id + ", type=" + applicationType + ", finishedTime=" + finishedTime + '}';
  }
}
