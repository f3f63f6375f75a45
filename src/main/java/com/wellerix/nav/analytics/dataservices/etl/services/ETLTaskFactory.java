package com.wellerix.nav.analytics.dataservices.etl.services;

public interface ETLTaskFactory {
  /**
   * Declared in the order ZERO, ONE, FINALLY, so ordinal comparisons follow that order.
   */
  enum LEVEL { ZERO, ONE, FINALLY };
  /**
   * Schedules this factory's tasks on the given scheduler.
   */
  void scheduleTasks(ETLTaskScheduler scheduler);

  /**
   * At what initialization level, the scheduler agent should
   * register your task to get executed
   */
  LEVEL getInitializationLevel();
}
