// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a run of an Oozie workflow, with its definition and its actions.
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OozieWorkflowJob extends MetadataElement {

  public enum Status {
    PREP, RUNNING, SUCCEEDED, KILLED, FAILED, SUSPENDED
  }

  @JsonProperty
  private String jobId;
  @JsonProperty
  private String templateId;
  @JsonProperty
  private String workflowXml;
  @JsonProperty
  private String user;
  @JsonProperty
  private Date created;
  @JsonProperty
  private Date startTime;
  @JsonProperty
  private Date endTime;
  @JsonProperty
  private Status status;
  @JsonProperty
  private List<OozieWorkflowAction> actions = new ArrayList<OozieWorkflowAction>();

  public String getJobId() {
    return jobId;
  }

  public String getTemplateId() {
    return templateId;
  }

  public String getWorkflowXml() {
    return workflowXml;
  }

  public String getUser() {
    return user;
  }

  public Date getCreated() {
    return created;
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public Status getStatus() {
    return status;
  }

  public Iterable<OozieWorkflowAction> getActions() {
    return actions;
  }
}
