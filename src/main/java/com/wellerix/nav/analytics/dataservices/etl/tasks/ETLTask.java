package com.wellerix.nav.analytics.dataservices.etl.tasks;

/**
 * Each task to be scheduled should provide the Id and name for the task and should
 * define the behavior of when it is safe to schedule this task.
 */
public interface ETLTask extends Runnable {
  /**
   * Gets the Id for this task.
   *
   * @return Returns the Id for this task.
   */
  String getETLTaskId();

  /**
   * Gets the name for this task.
   *
   * @return Returns the name for this task.
   */
  String getName();

  /**
   * When this method returns true, the task is guaranteed not to change the schema in Solr
   * and is safe to execute at all the time. When this method returns false, the task should
   * only be run in maintenance windows i.e. not during Solr schema upgrades.
   *
   * @return true if the task can run at all the time. false, if the task should only be run
   * during maintenance windows.
   */
  boolean isOkayToSchedule();
}
