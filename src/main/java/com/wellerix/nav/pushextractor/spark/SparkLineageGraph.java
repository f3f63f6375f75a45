package com.wellerix.nav.pushextractor.spark;

import java.util.Collection;

import org.joda.time.Instant;

/**
 * Represents a NMC compatible Spark Lineage Graph
 */
public class SparkLineageGraph {

  private final boolean ended;
  private final String version;
  private final String applicationId;
  /**
   * The public constructor derives both hash fields from raw ids, while the protected one stores
   * them as passed, so their format depends on which constructor built the graph.
   */
  private final String applicationIdHash;
  private final String applicationExecutionIdHash;
  private final String yarnApplicationId;
  private final String user;
  private final Instant startTimestamp;
  private final long duration;
  private final String errorCode;
  /**
   * Stored as passed, without copying.
   */
  private Collection<SparkInput> inputs;
  private Collection<SparkOutput> outputs;

  /**
   * Constructor for NMC compatible Spark lineage graph
   *
   * @param ended Is the lineage capture complete?
   * @param errorCode If the spark app failed, denotes the error code
   * @param timestamp Spark operation start timestamp
   * @param duration Duration of the Spark Operation
   * @param version Serializer version
   * @param applicationId Spark Application Id
   * @param applicationExecutionIdHash Spark Application Execution Id
   * @param yarnApplicationId Yarn Application Id
   * @param user Spark operation user
   * @param inputs Inputs for a Spark operation
   * @param outputs Outputs for a Spark operation
   */
  public SparkLineageGraph(boolean ended, String errorCode, long timestamp,
      long duration, String version, String applicationId,
      String applicationExecutionIdHash, String yarnApplicationId,
      String user, Collection<SparkInput> inputs,
      Collection<SparkOutput> outputs) {
    this.ended = ended;
    this.version = version;
    this.user = user;
    // timestamp is epoch milliseconds.
    this.startTimestamp = new Instant(timestamp);
    this.duration = duration;
    this.applicationId = applicationId;
    // The application identity is hashed from applicationId, and the execution identity below from
    // yarnApplicationId, so operations sharing a YARN application id get the same execution hash.
    this.applicationIdHash = SparkIdGenerator
        .generateSparkAppId(applicationId);
    this.yarnApplicationId = yarnApplicationId;
    this.errorCode = errorCode;
    this.applicationExecutionIdHash = SparkIdGenerator
        .generateSparkAppExecId(yarnApplicationId);
    this.inputs = inputs;
    this.outputs = outputs;
  }

  /**
   * Constructor for CDX integration.
   *
   * @param ended Is the lineage capture complete?
   * @param errorCode If the spark app failed, denotes the error code
   * @param timestamp Spark operation start timestamp
   * @param duration Duration of the Spark Operation
   * @param version Serializer version
   * @param applicationId Spark Application Id
   * @param yarnApplicationId Yarn Application Id
   * @param operationId Spark Operation Id
   * @param operationExeId Spark Operation Execution Id
   * @param user Spark operation user
   * @param inputs Inputs for a Spark operation
   * @param outputs Outputs for a Spark operation
   */
  protected SparkLineageGraph(boolean ended, String errorCode, long timestamp,
      long duration, String version, String applicationId,
      String yarnApplicationId, String operationId, String operationExeId,
      String user, Collection<SparkInput> inputs,
      Collection<SparkOutput> outputs) {
    this.ended = ended;
    this.version = version;
    this.user = user;
    this.errorCode = errorCode;
    this.startTimestamp = new Instant(timestamp);
    this.duration = duration;
    this.applicationId = applicationId;
    // operationId and operationExeId are stored unchanged as the two hashes.
    this.applicationIdHash = operationId;
    this.yarnApplicationId = yarnApplicationId;
    this.applicationExecutionIdHash = operationExeId;
    this.inputs = inputs;
    this.outputs = outputs;
  }

  public String getApplicationIdHash() {
    return applicationIdHash;
  }

  public String getApplicationExecutionIdHash() {
    return applicationExecutionIdHash;
  }

  public boolean isEnded() {
    return ended;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getVersion() {
    return version;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public long getOperationEndTime() {
    // Duration is added as milliseconds; for example, a start of 1,000,000 with duration 2,500
    // gives 1,002,500.
    return getStartTimestamp().getMillis() + getDuration();
  }

  public String getYarnApplicationId() {
    return yarnApplicationId;
  }

  public String getUser() {
    return user;
  }

  public Instant getStartTimestamp() {
    return startTimestamp;
  }

  public long getDuration() {
    return duration;
  }

  public Collection<SparkInput> getInputs() {
    return inputs;
  }

  public Collection<SparkOutput> getOutputs() {
    return outputs;
  }

  @Override
  public String toString() {
    // Omits inputs, outputs and applicationIdHash, so the log line stays short however many
    // participants the graph has.
    return String.format("Applicaiton Id: %s, Application Execution Id Hash:"
            + " %s, Yarn application Id: %s, Start timestamp: %d, duration: %d, ended: %b, user:"
            + " %s, version: %s", applicationId, applicationExecutionIdHash,
        yarnApplicationId, startTimestamp.getMillis(), duration, ended, user,
        version);
  }

}
