package com.wellerix.nav.analytics.dataservices.etl.tasks;

import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskFactory;
import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskScheduler;
import com.wellerix.nav.server.NavOptions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Schedules the maintainance tasks first (level ZERO): they run once at once and then at the ETL
 * execution interval, so the data processing tasks find the sources they work on.
 */
@Component
public class MaintainanceTaskFactory implements ETLTaskFactory {
  private final List<MaintainanceTask> maintainanceTasks;
  private final NavOptions navOptions;

  @Autowired
  public MaintainanceTaskFactory(List<MaintainanceTask> maintainanceTasks, NavOptions navOptions) {
    this.maintainanceTasks = maintainanceTasks;
    this.navOptions = navOptions;
  }

  @Override
  public void scheduleTasks(ETLTaskScheduler etlTaskScheduler) {
    long interval = navOptions.getETLTaskExecutionInteval();
    etlTaskScheduler.scheduleMaintainanceTasks(maintainanceTasks, interval, interval);
  }

  @Override
  public LEVEL getInitializationLevel() {
    return LEVEL.ZERO;
  }
}
