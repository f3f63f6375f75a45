package com.wellerix.nav.maintenance.background;

import java.util.Collection;

/**
 * The scheduler calls this on every tick, so new task instances are built each time.
 */
public interface BackgroundTaskFactory {
  /**
   * Create and return a collection of {@link BackgroundTask}'s to be run by the {@link BackgroundTaskScheduler}.
   * @return a collection of new tasks.
   */ 
  Collection<BackgroundTask> newTasks();
}
