package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.google.common.collect.ImmutableList;

/**
 * Queues operation execution with an error if the
 * graph object contains only error information.
 *
 * The conditions to trigger this processor:
 * #inputs = 0 and #outputs = 0
 * && the operation execution has not ended
 * && the graph carries an error code
 */
public class SparkPushExtractorErrorCodeProcessor extends SparkLineageProcessor {

  public SparkPushExtractorErrorCodeProcessor(SparkLineageGraph graph,
                                        PushExtractorDao dao,
                                        SparkPushExtractorContext context) {
    super(graph, context, dao);
  }

  @Override
  boolean specificProcessing(SparkLineageGraph graph, SparkOperationExecution
      sparkOperationExecution,
                             ImmutableList.Builder<Relation> relsToPersist) throws
      SparkSourceNotYetExtractedException {

    // The caller triggers this processor for any empty, not-ended graph. This is the remaining
    // condition: with no error, nothing is changed and false is returned.
    if (SparkPushExtractorUtil.hasError(graph.getErrorCode())) {
      sparkOperationExecution.addErrorCode(graph.getErrorCode());
      return true;
    }

    return false;
  }
}
