/*
 * Bundles every Spring-managed AbstractSolrETLTask into one CompositeETLTask and registers it with
 * the ETL scheduler. The composite runs repeatedly at the interval configured in NavOptions. Tasks
 * whose isOkayToSchedule returns false are left out and logged.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.solr;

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

@Component
public class SOLRETLTaskFactory implements ETLTaskFactory {
  private static final Logger LOG = LoggerFactory.getLogger(SOLRETLTaskFactory.class);

  private static final String COMPOSITE_SOLR_TASK_ID = "solrETLTasks";
  private static final String COMPOSITE_SOLR_ETL_TASK_NAME = "composite Solr ETL Task";
  /**
   * Spring injects every AbstractSolrETLTask bean here, such as NewTablesETLTask, so a new task
   * joins the composite just by being a component.
   */
  private final List<AbstractSolrETLTask> solrETLTasks;
  private final NavOptions navOptions;

  @Autowired
  public SOLRETLTaskFactory(List<AbstractSolrETLTask> solrETLTasks,
      NavOptions navOptions) {
    this.solrETLTasks = solrETLTasks;
    this.navOptions = navOptions;
  }

  @Override
  public void scheduleTasks(ETLTaskScheduler etlTaskScheduler) {
    LOG.info("Scheduling SOLR data processing tasks");

    CompositeETLTask compositeTask =
        new CompositeETLTask(COMPOSITE_SOLR_TASK_ID,
            COMPOSITE_SOLR_ETL_TASK_NAME);

    for (AbstractSolrETLTask etlTask : solrETLTasks) {
      // Disabled tasks are checked once, here, when the composite is built; changing a task's flag
      // afterwards does not add or remove it.
      if (etlTask.isOkayToSchedule()) {
        compositeTask.addTask(etlTask);
      } else {
        LOG.info("Skipping the execution of the task {} as its scheduling is disabled.",
            etlTask.getName());
      }
    }

    // Passes 1 and the configured execution interval to the scheduler, with TimeUnit.MINUTES as
    // the unit for both.
    etlTaskScheduler.scheduleDataProcessingTask(compositeTask, 1L, navOptions
        .getETLTaskExecutionInteval(), TimeUnit.MINUTES);

    LOG.debug("Scheduled the SOLR tasks successfully");
  }

  @Override
  public LEVEL getInitializationLevel() {
    return LEVEL.FINALLY;
  }

}
