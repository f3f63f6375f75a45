/*
 * Supplies the background scheduler with a Hive table extraction trigger each time newTasks is
 * called, built from the collaborators injected at construction. Each scheduler tick asks every
 * factory for fresh tasks, so a new trigger instance is made every time. The task's progress
 * therefore lives in the shared state store under its fixed key, not in the instance.
 */
package com.wellerix.nav.maintenance.background;

import com.wellerix.nav.cm.CmApiClientFactory;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtractionTriggerTaskFactory implements BackgroundTaskFactory {

  private final CmApiClientFactory cmApiClientFactory;
  private final ExtractorStateStore store;
  private final NavOptions navOptions;
  private final NavSchedulerState schedulerState;
  private final SourceManager sourceManager;

  @Autowired
  public ExtractionTriggerTaskFactory(CmApiClientFactory cmApiClientFactory, ExtractorStateStore store,
                                      NavSchedulerState schedulerState, NavOptions navOptions, SourceManager sourceManager) {
    this.store = store;
    this.cmApiClientFactory = cmApiClientFactory;
    this.navOptions = navOptions;
    this.schedulerState = schedulerState;
    this.sourceManager = sourceManager;
  }

  @Override
  public Collection<BackgroundTask> newTasks() {
    // The list is immutable and holds exactly one task. The scheduler skips that task once its
    // stored status is SUCCEEDED.
    return ImmutableList.<BackgroundTask>of(new HiveTableExtractionTrigger(cmApiClientFactory, store, schedulerState, navOptions, sourceManager));
  }
}
