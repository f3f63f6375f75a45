package com.wellerix.nav.analytics.dataservices.api.models;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * This is the root class json object that gets returned by the REST API. For now, it contains
 * list of AnalyticsDataCategory objects.
 *
 */
@ApiModel(description = "This is the root class json object that gets returned by the"
    + " REST API. For now, it contains list of AnalyticsDataCategory objects.")
public class AnalyticsDataRoot {

  private List<AnalyticsDataCategory> categories;

  /**
   * The list is kept as passed, with no copy and no null check.
   */
  public AnalyticsDataRoot(List<AnalyticsDataCategory> categories) {
    this.categories = categories;
  }

  public List<AnalyticsDataCategory> getCategories() {
    return categories;
  }

  public void setCategories(List<AnalyticsDataCategory> categories) {
    this.categories = categories;
  }
}
