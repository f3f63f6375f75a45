/*
 * Base for Runnable service tasks that carry an identity string and a name fixed at construction;
 * run itself is left to subclasses.
 */
package com.wellerix.nav.extract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceTask implements Runnable {
  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractServiceTask.class);
  
  private String taskIdentity = null;
  private String taskName = null;
  
  protected AbstractServiceTask(String taskIdentity, String taskName) {
    this.taskIdentity = taskIdentity;
    this.taskName = taskName;
  }
  
  public String getTaskIdentity() {
    return taskIdentity;
  }
  
  public String getTaskName() {
    return taskName;
  }
}
