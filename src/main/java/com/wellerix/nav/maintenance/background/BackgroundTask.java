package com.wellerix.nav.maintenance.background;

import com.wellerix.nav.extract.ExtractorStateStore;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A common base class for background 'long running' tasks.
 * This class takes care of maintaining the state of the task as well as enforcing a dependency on other tasks for completion.
 */
public abstract class BackgroundTask implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(BackgroundTask.class);
  protected final ExtractorStateStore store;
  protected BackgroundTaskState state;

  public BackgroundTask(ExtractorStateStore store) {
    this.store = store;
  }

  @Override
  public void run() {
    // State is reloaded from the store on every run, so the status saved last time is the starting
    // point. When nothing is stored, a new state holding only the task key is used.
    state = loadState();
    if (!isTaskEnabled()) {
      LOG.debug("Skipping the execution as the task {} is disabled.", getTaskKey());
      // A disabled task still has its state saved, as SKIPPED, on every run.
      state.setStatus(BackgroundTaskState.Status.SKIPPED);
      saveState();
      return;
    }

    if (haveDependentTasksCompleted()) {
      state.setStatus(BackgroundTaskState.Status.IN_PROGRESS);
      // IN_PROGRESS is saved before the work starts. If the process stops during executeTask, this
      // is the status left in the store.
      saveState();
      try {
        executeTask();
        state.setStatus(BackgroundTaskState.Status.SUCCEEDED);
        // Clears a cause left behind by an earlier failed run.
        state.setFailureCause(null);
      } catch (InterruptedException e) {
        LOG.debug("Task {} received interrupted exception", getTaskKey(), e);
        // An interrupt is recorded as ABORTED, not FAILED. Any failure cause from an earlier run
        // is kept.
        state.setStatus(BackgroundTaskState.Status.ABORTED);
      } catch (Exception e) {
        LOG.error("Task {} received exception. Reason:{}", getTaskKey(), e.getMessage(), e);
        state.setStatus(BackgroundTaskState.Status.FAILED);
        state.setFailureCause(ExceptionUtils.getStackTrace(e));
      } finally {
        // Runs on success, abort and failure alike. If an Error escapes, the status saved is still
        // IN_PROGRESS.
        saveState();
      }
    } else {
      LOG.debug("Dependent tasks are not completed yet. Skipping the task {} execution in this iteration.", getTaskKey());
      // This is not a failure. The scheduler tries again on its next tick, because it only skips
      // SUCCEEDED tasks.
      state.setStatus(BackgroundTaskState.Status.WAITING_FOR_DEPENDENT_TASK_COMPLETION);
      saveState();
    }
  }

  /**
   * @return true if this task is enabled.
   */
  protected boolean isTaskEnabled() {
    return true;
  }

  /**
   * @return true if all the dependent tasks are already marked as completed.
   */
  private boolean haveDependentTasksCompleted() {
    Collection<String> dependentTasks = getDependentTasks();
    // A null or empty collection means the task has no dependencies.
    if (CollectionUtils.isEmpty(dependentTasks)) {
      return true;
    }

    for (String dependentTask : dependentTasks) {
      BackgroundTaskState state = store.load(BackgroundTaskState.class, dependentTask);
      // Only SUCCEEDED satisfies a dependency. A dependency that has never saved any state counts
      // as not completed.
      if (state == null || state.getStatus() != BackgroundTaskState.Status.SUCCEEDED) {
        LOG.debug("The task {} is not run. It has a dependent task {} that is not completed yet.", getTaskKey(), dependentTask);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns a list of task keys to indicate all the dependent tasks.
   * By default this task does not have dependent tasks.
   */
  protected Collection<String> getDependentTasks() {
    return Collections.emptyList();
  }


  /**
   * The abstract method to be implemented by all the subclassing tasks
   * @throws InterruptedException The implementation should throw an interrupted exception when it hears a thread interrupt.
   */
  protected abstract void executeTask() throws InterruptedException;

  /**
   * Returns the unique key associated with the task. This key will be used to reference {@link BackgroundTaskState} with the state store.
   * @return the unique key associated with this task.
   */
  protected abstract String getTaskKey();

  /* Saves the state to the state store.
   */
  protected void saveState() {
    // Saved under the task key, which is the same key loadState reads and other tasks name in
    // getDependentTasks.
    store.save(this.state, getTaskKey());
  }

  /**
   * Loads the state of the task from the state store, creating a new {@link BackgroundTaskState} with the task key if none is stored.
   *
   * @return {@link BackgroundTaskState} associated with this task.
   */
  public BackgroundTaskState loadState() {
    String taskKey = getTaskKey();
    BackgroundTaskState state = store.load(BackgroundTaskState.class, taskKey);
    if (state == null) {
      state = new BackgroundTaskState();
      state.setTaskKey(taskKey);
    }
    return state;
  }

  protected ExtractorStateStore getStateStore() {
    return store;
  }
}
