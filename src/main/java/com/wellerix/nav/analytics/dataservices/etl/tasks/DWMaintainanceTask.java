package com.wellerix.nav.analytics.dataservices.etl.tasks;

import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the data warehouse ready for the ETL tasks: copies the extracted sources into
 * NAV_SOURCEINFO, then creates the empty NAV_HOURLYMETRICS rows of each of their clusters (the ETL
 * tasks only update existing rows), back to the three years the Solr ETL reads on its first run and
 * up to tomorrow.
 */
@Component
public class DWMaintainanceTask implements MaintainanceTask {
  private static final int LOOK_BACK_YEARS = 3;
  private static final int FUTURE_DAYS = 1;
  private final SourceInfoService sourceInfoService;
  private final HourlyMetricsService hourlyMetricsService;

  @Autowired
  public DWMaintainanceTask(SourceInfoService sourceInfoService,
      HourlyMetricsService hourlyMetricsService) {
    this.sourceInfoService = sourceInfoService;
    this.hourlyMetricsService = hourlyMetricsService;
  }

  @Override
  public void run() {
    sourceInfoService.refreshSourceDefinitions();
    for (String clusterId : sourceInfoService.getAllSupportedClusterIds()) {
      hourlyMetricsService.populateZeroMetrics(clusterId,
          DateTimeUtils.getStarOfToday().minusYears(LOOK_BACK_YEARS).toDate(), FUTURE_DAYS);
    }
  }

  @Override
  public String getETLTaskId() {
    return "dwMaintainance";
  }

  @Override
  public String getName() {
    return "Data Warehouse Maintainance Task";
  }

  @Override
  public boolean isOkayToSchedule() {
    return true;
  }
}
