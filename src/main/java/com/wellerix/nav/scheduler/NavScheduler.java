package com.wellerix.nav.scheduler;

/**
 * A background service that is stopped while a purge runs and started again afterwards.
 */
public interface NavScheduler {

  void startScheduler();

  void stopScheduler();

  boolean isStartSchedulerSucceed();

  boolean isStopSchedulerSucceed();
}
