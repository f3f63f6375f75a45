/*
 * Describes a dashboard query: period type, category names, a start and end time, and a cluster
 * id.
 */
package com.wellerix.nav.analytics.dataservices.api.service;

import java.util.List;

public interface MetricsRequest {
  
  public DataPeriodType getDataPeriodType();
  
  public List<String> getCategoryNames();

  public long getStartTime();

  public long getEndTime();

  public String getClusterId();

}
