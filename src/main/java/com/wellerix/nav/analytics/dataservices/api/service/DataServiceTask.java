package com.wellerix.nav.analytics.dataservices.api.service;

/**
 * A generic interface for any tasks initiated when the service starts.
 *
 */
public interface DataServiceTask {

  /**
   * The name of the task so logging and tracking of the task can be done easily.
   * 
   * @return the task name
   */
  String getName();
  
  /**
   * Run the task
   */
  void execute();
}
