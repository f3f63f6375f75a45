/*
 * For each non-local output of a Spark lineage graph, this code queues an unlinked data-flow
 * relation from the operation execution to those output identities that do not yet have a
 * relation. It then records the graph's error code on the execution. The source id comes from the
 * first non-local output and is reused for every later output, so all of them must share its
 * source type. The return value tells the caller whether the graph carried an error.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Set;

public class SparkPushExtractorOutputProcessor extends SparkLineageProcessor {

  public SparkPushExtractorOutputProcessor(SparkLineageGraph graph, PushExtractorDao dao,
      SparkPushExtractorContext context) {
    super(graph, context, dao);
  }

  @Override
  boolean specificProcessing(SparkLineageGraph graph,
      SparkOperationExecution sparkOperationExecution,
      ImmutableList.Builder<Relation> relsToPersist)
      throws SparkSourceNotYetExtractedException {
    Long sparkOutputSrcId = null;
    SourceType sourceOfFirstOutput = null;
    for (SparkOutput sparkOutput : graph.getOutputs()) {
      if (!isLocalSourceType(sparkOutput)) {
        // The lookup runs only once, for the first non-local output; later outputs reuse this id
        // as their target source id.
        if (sparkOutputSrcId == null) {
          sparkOutputSrcId = SparkPushExtractorUtil.getSourceId(sparkOutput.getDataSourceType(),
              sparkOutput, context);
          sourceOfFirstOutput = sparkOutput.getDataSourceType();
        }
        // This throws IllegalArgumentException when a later output's source type differs from the
        // first one's, because the single stored source id would not fit it.
        Preconditions.checkArgument(sourceOfFirstOutput.equals(sparkOutput.getDataSourceType()));

        // The error code is parsed with Integer.parseInt. A non-numeric code throws
        // NumberFormatException before any relation is built for this output.
        Set<String> missingRelationsEp2Identities = getEp2IdentitiesForMissingRelations(
            SparkPushExtractor.findIdentities(Integer.parseInt(graph.getErrorCode()), sparkOutput,
                context),
            sparkOperationExecution.getId());


        // When every identity already has a relation, nothing is added, so no relation with an
        // empty target set is queued.
        if (!missingRelationsEp2Identities.isEmpty()) {
          // The targets are given only as identities and marked unlinked; the execution entity
          // itself is the source endpoint.
          relsToPersist.add(
              DataFlowRelation.builder()
                  .unlinkedTargetIds(missingRelationsEp2Identities)
                  .targetSourceType(sparkOutput.getDataSourceType())
                  .targetSourceId(sparkOutputSrcId)
                  .sourceSourceType(SourceType.SPARK)
                  .sourceSourceId((context.getSourceId(SourceType.SPARK, null,
                      context.getClusterId())))
                  .sourceType(EntityType.OPERATION_EXECUTION)
                  .source(sparkOperationExecution)
                  .operationEndTime(graph.getOperationEndTime())
                  .isUnlinked(true)
                  .id(context.getSequenceGenerator().getNextRelationId())
                  .extractorRunId(context.getExtractorRunId())
                  .build());
        }
      }
    }

    // The error check runs after the loop, so relations for the outputs are still added to the
    // builder even when the graph reports an error.
    if (SparkPushExtractorUtil.hasError(graph.getErrorCode())) {
      sparkOperationExecution.addErrorCode(graph.getErrorCode());
      return true;
    } else {
      return false;
    }
  }

  /**
   * This delegates to the base lookup with the ENDPOINT2 role. Here ep1Id is the operation
   * execution id and the identities belong to an output.
   */
  @VisibleForTesting
  public Set<String> getEp2IdentitiesForMissingRelations(Collection<String> ep2Identities,
      long ep1Id) {

    return getEpIdentitiesForMissingRelations(ep2Identities, ep1Id,
        Relation.RelationshipRole.ENDPOINT2);
  }

}
