/*
 * Adapts the CDX extractor's Spark lineage graph into the local SparkLineageGraph through the
 * protected superclass constructor. That constructor stores the CDX operation id and operation
 * execution id directly as the graph's identities instead of hashing application ids.
 */
package com.wellerix.nav.pushextractor.spark;

public class CDXSparkLineageGraph extends SparkLineageGraph {

  public CDXSparkLineageGraph(com.wellerix.cdx.extractor.model.graph
      .SparkLineageGraph cdxSparkLineageGraph) {
    // getMillis is called on the start timestamp, so it must be non-null. The converters turn null
    // input or output collections into empty lists.
    super(cdxSparkLineageGraph.isEnded(),
        cdxSparkLineageGraph.getErrorCode(),
        cdxSparkLineageGraph.getStartTimestamp().getMillis(),
        cdxSparkLineageGraph.getDuration(),
        cdxSparkLineageGraph.getVersion(),
        cdxSparkLineageGraph.getApplicationId(),
        cdxSparkLineageGraph.getYarnApplicationId(),
        cdxSparkLineageGraph.getOperationId(),
        cdxSparkLineageGraph.getOperationExecutionId(),
        cdxSparkLineageGraph.getUser(),
        SparkInput.convertFromCDXSparkInput(cdxSparkLineageGraph.getInputs()),
        SparkOutput.convertFromCDXSparkOutput(cdxSparkLineageGraph.getOutputs())
    );
  }
}
