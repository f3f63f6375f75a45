// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a finished YARN (MapReduce) job with its configuration.
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class YarnJob extends MetadataElement {

  @JsonProperty
  private String id;
  @JsonProperty
  private String user;
  @JsonProperty
  private long startTime;
  @JsonProperty
  private long finishTime;
  @JsonProperty
  private Map<String, String> jobConf;

  public String getId() {
    return id;
  }

  public String getUser() {
    return user;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }

  public Map<String, String> getJobConf() {
    return jobConf;
  }
}
