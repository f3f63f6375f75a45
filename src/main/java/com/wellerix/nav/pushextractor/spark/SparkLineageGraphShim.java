/*
 * Acts as the Jackson entry point for Spark lineage pushed as JSON, with unknown properties
 * ignored so new keys don't break requests. The constructor converts the input and output shims
 * into SparkInput and SparkOutput. It then builds a SparkLineageGraph through the public
 * constructor, which derives identities by hashing. Callers read only the finished graph through
 * the getter.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.utils.CommonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Shim class to accept a Spark lineage graph. Not that not all properties
 * in the graph are currently required/used. When/if this changes, new
 * properties can be added without breaking the REST api.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SparkLineageGraphShim {

  /**
   * Built once in the constructor and never replaced afterwards.
   */
  private SparkLineageGraph sparkLineageGraph;

  /**
   * The errorCode is bound as an int and later stored as its decimal string; under Jackson
   * defaults, a missing errorCode gives "0" and a missing ended gives false. The timestamp is a
   * boxed Long that is unboxed into a long parameter, so a JSON without "timestamp" throws
   * NullPointerException.
   */
  public SparkLineageGraphShim(
      @JsonProperty("ended") boolean ended,
      @JsonProperty("errorCode") int errorCode,
      @JsonProperty("duration") long duration,
      @JsonProperty("timestamp") Long startTimestamp,
      @JsonProperty("version") String version,
      @JsonProperty("applicationID") String applicationId,
      @JsonProperty("applicationExecutionID") String applicationExecutionId,
      @JsonProperty("yarnApplicationId") String yarnApplicationId,
      @JsonProperty("user") String user,
      @JsonProperty("inputs") List<SparkInputShim> inputShims,
      @JsonProperty("outputs") List<SparkOutputShim> outputShims) {

    // Absent "inputs" or "outputs" arrays become empty collections, giving a graph with no
    // participants.
    Collection<SparkInputShim> inputShimNonNull = CommonUtils.
        nullToEmptyCollection(inputShims);
    // Sized to the shim count because exactly one SparkInput is added per shim.
    Collection<SparkInput> inputs = Lists.newArrayListWithCapacity(
        inputShimNonNull.size());
    for (SparkInputShim is : inputShimNonNull) {
      inputs.add(new SparkInput(
          is.getDataSourceType(), is.getDataQuery(),
          is.getHiveMetastoreLocation(),
          is.getSource(), is.getFields(),
          is.getDataSourceFormat()
      ));
    }

    Collection<SparkOutputShim> outputShimNonNull = CommonUtils.
        nullToEmptyCollection(outputShims);
    Collection<SparkOutput> outputs = Lists.newArrayListWithCapacity(
        outputShimNonNull.size());
    for (SparkOutputShim os : outputShimNonNull) {
      outputs.add(new SparkOutput(
          os.getDataSourceType(), os.getDataQuery(),
          os.getHiveMetastoreLocation(),
          os.getDestination(), os.getFields()
      ));
    }

    // The public constructor computes the application id hash from applicationId and the execution
    // hash from yarnApplicationId using SparkIdGenerator. As a result, the same YARN application
    // id always yields the same execution identity.
    this.sparkLineageGraph = new SparkLineageGraph(ended,
        String.valueOf(errorCode), startTimestamp,
        duration, version, applicationId, applicationExecutionId,
        yarnApplicationId, user, inputs, outputs);
  }

  public SparkLineageGraph getSparkLineageGraph() {
    return sparkLineageGraph;
  }

}
