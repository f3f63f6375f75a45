/*
 * Closes a Spark operation execution when the graph reports that it has ended. The hook that
 * SparkLineageProcessor calls sets the end time from the graph and copies the graph's error code
 * onto the execution when that code marks an error.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.google.common.collect.ImmutableList;

public class SparkPushExtractorEndProcessor extends SparkLineageProcessor {
  public SparkPushExtractorEndProcessor(SparkLineageGraph graph,
                                        PushExtractorDao dao,
                                        SparkPushExtractorContext context) {
    super(graph, context, dao);
    this.graph = graph;
    this.dao = dao;
  }

  /**
   * The end time is the start timestamp plus the duration, so a graph that starts at t and runs 5
   * s ends at t + 5 s.
   */
  @Override
  boolean specificProcessing(SparkLineageGraph graph, SparkOperationExecution
      sparkOperationExecution,
                             ImmutableList.Builder<Relation> relsToPersist) throws
      SparkSourceNotYetExtractedException {
    // set execution's end time
    sparkOperationExecution.setEnded(graph.getStartTimestamp().plus(graph.getDuration()));
    if (SparkPushExtractorUtil.hasError(graph.getErrorCode())) {
      sparkOperationExecution.addErrorCode(graph.getErrorCode());
    }
    // Returns true whether or not an error code was added.
    return true;
  }
}
