// Replacement for the maker's Hadoop client wrapper library, which cannot be had:
// a job known to a MapReduce v1 job tracker, as its job service reports it in JSON.
package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HueJobInProgress {

  /** The id of a job, e.g. job_201401011200_0001. */
  public static class JobId {
    @JsonProperty
    private String asString;

    public String getAsString() {
      return asString;
    }
  }

  /** The name and owner of a job. */
  public static class Profile {
    @JsonProperty
    private String jobName;
    @JsonProperty
    private String username;

    public String getJobName() {
      return jobName;
    }

    public String getUsername() {
      return username;
    }
  }

  @JsonProperty
  private JobId jobId;
  @JsonProperty
  private long startTime;
  @JsonProperty
  private long finishTime;
  @JsonProperty
  private Profile profile;

  public JobId getJobId() {
    return jobId;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }

  public Profile getProfile() {
    return profile;
  }
}
