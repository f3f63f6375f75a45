package com.wellerix.nav.analytics.dataservices.etl.tasks;

import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copies the extracted sources and their cluster display names into NAV_SOURCEINFO, where the ETL
 * tasks and the dashboard look them up.
 */
@Component
public class SourceInfoRefreshTask implements MaintainanceTask {
  private final SourceInfoService sourceInfoService;

  @Autowired
  public SourceInfoRefreshTask(SourceInfoService sourceInfoService) {
    this.sourceInfoService = sourceInfoService;
  }

  @Override
  public void run() {
    sourceInfoService.refreshSourceDefinitions();
  }

  @Override
  public String getETLTaskId() {
    return "sourceInfoRefresh";
  }

  @Override
  public String getName() {
    return "Source Information Refresh Task";
  }

  @Override
  public boolean isOkayToSchedule() {
    return true;
  }
}
