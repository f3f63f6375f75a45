/*
 * Jackson target for the list of YARN applications under the JSON key app; setApps copies another
 * list's reference, or null.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * POJO for yarn jobs REST API response.
 */
class YarnAppList {
  @JsonProperty("app")
  public List<App> appList;

  protected void setApps(YarnAppList jobs){
    this.appList =  (jobs != null) ? jobs.appList : null;
  }

  @Override
  public String toString() {

    return "Apps{" +
        "apps=" + appList +
        '}';
  }
}
