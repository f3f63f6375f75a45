/*
 * Jobs bound from the JSON "job" array that getJobs returns.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class YarnJobList {
  @JsonProperty("job")
  public List<YarnJob> jobList;

  /**
   * Takes the other list reference; null clears it.
   */
  private void setJobs(YarnJobList jobs) {
    if(jobs != null) {
      this.jobList = jobs.jobList;
    }else {
      this.jobList = null;
    }
  }
}
