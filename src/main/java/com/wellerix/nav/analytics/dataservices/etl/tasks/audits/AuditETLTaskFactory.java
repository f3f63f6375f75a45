package com.wellerix.nav.analytics.dataservices.etl.tasks.audits;

import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskFactory;
import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskScheduler;
import com.wellerix.nav.analytics.dataservices.etl.tasks.CompositeETLTask;
import com.wellerix.nav.server.NavOptions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/***
 * Schedules the ALL audit Data loads. All the atomic jobs are created as part of the composite task
 */
@Component
public class AuditETLTaskFactory implements ETLTaskFactory {

  private static final Logger LOG = LoggerFactory.getLogger(AuditETLTaskFactory.class);

  private final static String COMPOSITE_AUDIT_TASK_ID = "auditETLTasks";

  private final static String COMPOSITE_AUDIT_ETL_TASK_NAME = "composite Audit ETL Task";

  private final NavOptions navOptions;

  /**
   * Spring autowires a List parameter with every AbstractAuditETLTask bean in the context.
   */
  private final List<AbstractAuditETLTask> auditETLTasks;

  @Autowired
  public AuditETLTaskFactory(List<AbstractAuditETLTask> auditETLTasks, NavOptions navOptions) {
    this.auditETLTasks = auditETLTasks;
    this.navOptions = navOptions;
  }

  @Override
  public void scheduleTasks(ETLTaskScheduler etlTaskScheduler) {
    // All enabled audit tasks run inside one composite task with a single schedule, using 1 and
    // the configured ETL execution interval in TimeUnit.MINUTES.
    LOG.info("Scheduling audit data processing tasks");
    //Creating a composite task, which contains all atomic task within it
    CompositeETLTask compositeTask = new CompositeETLTask(COMPOSITE_AUDIT_TASK_ID, COMPOSITE_AUDIT_ETL_TASK_NAME);
    //adding all jobs within the composite atomic Job
    for (AbstractAuditETLTask etlTask : auditETLTasks) {
      //adding non disabled tasks
      if (etlTask.isOkayToSchedule())
        compositeTask.addTask(etlTask);
      else
        LOG.info("Skipping the execution of the task {} as its scheduling is disabled.", etlTask.getName());
    }
    //scheduling the composite task
    etlTaskScheduler.scheduleDataProcessingTask(compositeTask, 1, navOptions.getETLTaskExecutionInteval(), TimeUnit.MINUTES);
    LOG.debug("Scheduled the AUDIT tasks successfully");
  }

  @Override
  public LEVEL getInitializationLevel() {
    return LEVEL.FINALLY;
  }

}
