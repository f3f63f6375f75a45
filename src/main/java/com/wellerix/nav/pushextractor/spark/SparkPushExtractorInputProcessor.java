/*
 * Turns the inputs of a Spark lineage graph into unlinked data-flow relations that point at the
 * operation execution. Its hook first groups input identities by source type: identities are
 * merged into one set per type, and the source id is looked up once per type. For each type,
 * identities that already have an endpoint-1 relation to the execution are removed. One
 * DataFlowRelation is then built for the remaining identities and added to the caller's builder. A
 * type with no remaining identities produces no relation.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;

public class SparkPushExtractorInputProcessor extends SparkLineageProcessor {

  public SparkPushExtractorInputProcessor(SparkLineageGraph graph,
                                          PushExtractorDao dao,
                                          SparkPushExtractorContext context) {
    super(graph, context, dao);
  }

  @Override
  boolean specificProcessing(SparkLineageGraph graph,
                             SparkOperationExecution sparkOperationExecution,
                             ImmutableList.Builder<Relation> relsToPersist) throws
      SparkSourceNotYetExtractedException {

    // create inputs to spark ops
    relsToPersist.addAll(createDataFlowRelations(graph, sparkOperationExecution));
    // Relations are added before this check, so the inputs of a failed graph still get relations.
    // The method returns true only when an error code was recorded.
    if (SparkPushExtractorUtil.hasError(graph.getErrorCode())) {
      sparkOperationExecution.addErrorCode(graph.getErrorCode());
      return true;
    }
    return false;
  }

  private Map<SourceType, Pair<Set<String>, Long>> splitInputsBySourceType
      (SparkLineageGraph graph) throws SparkSourceNotYetExtractedException {
    Map<SourceType, Pair<Set<String>, Long>> srcTypeToRelMap = Maps.newHashMap();
    for (SparkInput sparkInput : graph.getInputs()) {
      // These inputs are skipped before any identity or source lookup.
      if (isLocalSourceType(sparkInput)) {
        continue;
      }
      Set<String> ids = Sets.newHashSet();
      SourceType inputSourceType = sparkInput.getDataSourceType();
      // The error code string is parsed as an int; a non-numeric code throws
      // NumberFormatException. With NO_ERROR and a non-empty field list, Hive inputs give one
      // identity per column; otherwise they give one table identity.
      ids.addAll(SparkPushExtractor.findIdentities(Integer.parseInt(graph.getErrorCode()),
          sparkInput, context));
      Pair<Set<String>, Long> inputIdsAndSrcId =
          srcTypeToRelMap.get(sparkInput.getDataSourceType());
      // The first input of a type starts an empty identity set with no source id yet.
      if (inputIdsAndSrcId == null) {
        inputIdsAndSrcId = new Pair<Set<String>, Long>(Sets.<String>newHashSet(), null);
      }
      inputIdsAndSrcId.getValue0().addAll(ids);
      // The source id is looked up only once per type; later inputs of the same type reuse the id
      // from the first input.
      if (inputIdsAndSrcId.getValue1() == null) {
        // setAt1 returns a new Pair and does not change this one, so the result must be
        // reassigned. The identity set inside is carried into the new pair.
        inputIdsAndSrcId = inputIdsAndSrcId.setAt1(
            SparkPushExtractorUtil.getSourceId(inputSourceType, sparkInput, context));
      }
      // Put is needed even for an existing type because a new pair may have replaced the old one.
      // For example, two HIVE inputs db.a and db.b without fields end up as HIVE mapped to both
      // table identities plus one Hive source id.
      srcTypeToRelMap.put(inputSourceType, inputIdsAndSrcId);
    }
    return srcTypeToRelMap;
  }

  /**
   * Create DataFlowRelation from the inputs of the Spark operation graph
   * to the Spark operation
   */
  private Collection<Relation> createDataFlowRelations(SparkLineageGraph graph,
                                                      SparkOperationExecution sparkOperationExecution)
      throws SparkSourceNotYetExtractedException {
    ImmutableList.Builder<Relation> relsToPersist = ImmutableList.builder();
    // Group input identities and source ids by source type
    Map<SourceType, Pair<Set<String>, Long>> srcTypeToRelMap = splitInputsBySourceType(graph);
    for (Map.Entry<SourceType, Pair<Set<String>, Long>> entry : srcTypeToRelMap.entrySet()) {
      // Keeps only identities that do not yet have an endpoint-1 relation to this execution, so
      // graphs that repeat inputs add no duplicate relations.
      Set<String> missingRelationsEp1Identities = getEp1IdentitiesForMissingRelations(entry
          .getValue().getValue0(), sparkOperationExecution.getId());
      if (!missingRelationsEp1Identities.isEmpty()) {
        // The target is the execution under the cluster's latest Spark source. If that source is
        // missing, getSourceId throws SparkSourceNotYetExtractedException and no relation is
        // built.
        DataFlowRelation df = DataFlowRelation.builder()
            .id(context.getSequenceGenerator().getNextRelationId())
            .unlinkedSourceIds(missingRelationsEp1Identities)
            .sourceSourceType(entry.getKey())
            .sourceSourceId(entry.getValue().getValue1())
            .target(sparkOperationExecution)
            .targetSourceType(SourceType.SPARK)
            .targetType(EntityType.OPERATION_EXECUTION)
            .targetSourceId(context.getSourceId(SourceType.SPARK, null,
                context.getClusterId()))
            .isUnlinked(true)
            .extractorRunId(context.getExtractorRunId())
            .build();
        relsToPersist.add(df);
      }
    }
    return relsToPersist.build();
  }

  /**
   * Returns the endpoint-1 identities that have no relation yet to the given endpoint-2 id.
   */
  @VisibleForTesting
  public Set<String> getEp1IdentitiesForMissingRelations(Collection<String> ep1Identities,
                                                         long ep2Id) {
    // Delegates to the base helper with the ENDPOINT1 role, so the given identities are checked as
    // relation sources against ep2Id as the target.
    return getEpIdentitiesForMissingRelations(ep1Identities, ep2Id,
        Relation.RelationshipRole.ENDPOINT1);
  }
}
