// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// one action of an Oozie workflow run.
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OozieWorkflowAction {

  public enum Status {
    PREP, RUNNING, OK, ERROR, USER_RETRY, START_RETRY, START_MANUAL, DONE, END_RETRY, END_MANUAL,
    KILLED, FAILED
  }

  @JsonProperty
  private String type;
  @JsonProperty
  private Status status;

  public String getType() {
    return type;
  }

  public Status getStatus() {
    return status;
  }
}
