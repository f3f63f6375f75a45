/*
 * Searchable run of an Oozie workflow, reported as an OPERATION_EXECUTION from the OOZIE source.
 * It adds the Oozie job id, status and creation time, each exposed to search through @Field on its
 * getter.
 */
package com.wellerix.nav.oozie.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

/**
 * Represents an instance of an Oozie workflow.
 */
@Searchable(sourceTypes = SourceType.OOZIE, entityTypes = EntityType.OPERATION_EXECUTION,
    type = "oozie_wf_instance", description = "An execution of an Oozie workflow.",
    displayName = "Oozie Workflow Instance")
public class WorkflowInstance extends OperationExecution {
  /**
   * Holds the Oozie job id; OozieMRJobExtractor derives relation parent ids from ids of this kind.
   */
  private String jobId;
  /**
   * Stored as given; the class checks it against no fixed set of values.
   */
  private String status;
  private Instant created;

  @Override
  public EntityType getType() {
    return EntityType.OPERATION_EXECUTION;
  }

  @Field(SchemaField.JOB_ID)
  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  @Field(SchemaField.STATUS)
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Declared with type "date", unlike the plain string fields, so search handles the creation
   * instant as a date.
   */
  @Field(value = SchemaField.CREATED, type = "date")
  public Instant getCreated() {
    return created;
  }

  public void setCreated(Instant created) {
    this.created = created;
  }
}
