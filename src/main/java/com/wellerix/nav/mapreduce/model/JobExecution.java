/*
 * Holds one run of a job template as a mutable bean that extends OperationExecution, adding the
 * job ID, end instant, a recursive-input flag and source type. The getters for job ID, end time
 * and the flag carry @Field annotations naming SchemaFields, while getSourceType carries none.
 */
package com.wellerix.nav.mapreduce.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

/**
 * Navigator representation of an execution of a MapReduce, YARN, or Spark job.
 */
@Searchable(type="mrjobinstance",
    description = "An execution of a MapReduce, YARN, or Spark job.",
    displayName = "Job Instance",
    sourceTypes = {SourceType.MAPREDUCE, SourceType.YARN, SourceType.SPARK},
    entityTypes = {EntityType.OPERATION_EXECUTION})
public class JobExecution extends OperationExecution {
  private String jobID;
  private Instant ended;
  private boolean isRecursive;
  private SourceType sourceType;

  @Field(SchemaField.JOB_ID)
  public String getJobID() {
    return jobID;
  }

  public void setJobID(String jobID) {
    this.jobID = jobID;
  }

  // The type attribute "date" marks this field as a date; MR1Poller fills it from the JobTracker
  // finish time in milliseconds.
  @Field(value=SchemaField.ENDED, type="date")
  public Instant getEnded() {
    return ended;
  }

  public void setEnded(Instant ended) {
    this.ended = ended;
  }

  // Exposed as isInputRecursive and setInputRecursive over the isRecursive field; a new instance
  // starts false.
  @Field(SchemaField.INPUT_RECURSIVE)
  public boolean isInputRecursive() {
    return isRecursive;
  }

  public void setInputRecursive(boolean isRecursive) {
    this.isRecursive = isRecursive;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }
}
