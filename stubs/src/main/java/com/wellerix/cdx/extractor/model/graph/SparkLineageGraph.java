// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// what a Spark application (or one of its runs) read and wrote.
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.MetadataElement;

import java.util.Collection;

import org.joda.time.Instant;

public class SparkLineageGraph extends MetadataElement {

  private final boolean ended;
  private final String errorCode;
  private final long startMillis;
  private final long duration;
  private final String version;
  private final String applicationId;
  private final String yarnApplicationId;
  private final String user;
  private final Collection<SparkInput> inputs;
  private final Collection<SparkOutput> outputs;
  @JsonProperty
  private String operationId;
  @JsonProperty
  private String operationExecutionId;

  @JsonCreator
  public SparkLineageGraph(@JsonProperty("ended") boolean ended,
      @JsonProperty("errorCode") String errorCode,
      @JsonProperty("startTimestamp") long startMillis,
      @JsonProperty("duration") long duration,
      @JsonProperty("version") String version,
      @JsonProperty("applicationId") String applicationId,
      @JsonProperty("yarnApplicationId") String yarnApplicationId,
      @JsonProperty("user") String user,
      @JsonProperty("inputs") Collection<SparkInput> inputs,
      @JsonProperty("outputs") Collection<SparkOutput> outputs) {
    this.ended = ended;
    this.errorCode = errorCode;
    this.startMillis = startMillis;
    this.duration = duration;
    this.version = version;
    this.applicationId = applicationId;
    this.yarnApplicationId = yarnApplicationId;
    this.user = user;
    this.inputs = inputs;
    this.outputs = outputs;
  }

  public boolean isEnded() {
    return ended;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public Instant getStartTimestamp() {
    return new Instant(startMillis);
  }

  public long getDuration() {
    return duration;
  }

  public String getVersion() {
    return version;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getYarnApplicationId() {
    return yarnApplicationId;
  }

  public String getUser() {
    return user;
  }

  public Collection<SparkInput> getInputs() {
    return inputs;
  }

  public Collection<SparkOutput> getOutputs() {
    return outputs;
  }

  public String getOperationId() {
    return operationId;
  }

  public void setOperationId(String operationId) {
    this.operationId = operationId;
  }

  public String getOperationExecutionId() {
    return operationExecutionId;
  }

  public void setOperationExecutionId(String operationExecutionId) {
    this.operationExecutionId = operationExecutionId;
  }
}
