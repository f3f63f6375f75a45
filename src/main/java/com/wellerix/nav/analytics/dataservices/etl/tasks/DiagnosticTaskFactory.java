/*
 * Schedules every DiagnosticTask bean, which Spring injects as a list, with the ETL scheduler, but
 * only when diagnostic data gathering is enabled; otherwise it schedules nothing. The first delay
 * is worked out from the current hour, and the period is fixed at 24.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks;

import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskFactory;
import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskScheduler;
import com.wellerix.nav.server.NavOptions;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiagnosticTaskFactory implements ETLTaskFactory {

  private static final Logger LOG = LoggerFactory
    .getLogger(DiagnosticTaskFactory.class);
  private static final long TWENTY_FOUR_HOURS = 24;
  private final List<DiagnosticTask> diagnosticTasks;
  private final NavOptions navOptions;

  @Autowired
  public DiagnosticTaskFactory(List<DiagnosticTask> diagnosticTasks,
      NavOptions navOptions) {
    this.diagnosticTasks = diagnosticTasks;
    this.navOptions = navOptions;
  }

  @Override
  public void scheduleTasks(ETLTaskScheduler etlTaskScheduler) {
    if (navOptions.isDiagnosticDataGatheringEnabled()) {
      LOG.info("Scheduling the diagnostic tasks once.");
      // 25 minus the current hour reaches 01:00 on the next day. For example, at 14:xx this gives
      // 11, so the first run comes at 01:xx.
      int noOfHoursTo0100am = 25 - DateTime.now().getHourOfDay();
      etlTaskScheduler.scheduleDiagnosticTasks(diagnosticTasks, noOfHoursTo0100am,
          TWENTY_FOUR_HOURS);
    }
  }

  @Override
  public LEVEL getInitializationLevel() {
    return LEVEL.ONE;
  }
}
