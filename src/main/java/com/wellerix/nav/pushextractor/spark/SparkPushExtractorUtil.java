/*
 * Static helpers that find or create the Spark operation and operation execution for a lineage
 * graph, link them with an instance-of relation, and resolve source ids for graph participants.
 * Operations are keyed by the application id hash and executions by the application execution id
 * hash. New entities draw their ids from the context's sequence generator. The find-or-create
 * methods return a pair whose first value is true only when the entity already existed; a newly
 * built entity is returned without being stored.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.model.SparkOperation;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.google.common.base.Optional;

import org.javatuples.Pair;

public class SparkPushExtractorUtil {

  /**
   * This field is static but not final, so any code in the package can change what counts as
   * success.
   */
  static int NO_ERROR = 0;

  /**
   * For example, "0" gives false and "3" gives true. A null or non-numeric code throws
   * NumberFormatException.
   */
  static boolean hasError(String errorCode) {
    return Integer.parseInt(errorCode) != NO_ERROR;
  }

  /**
   * The application id hash becomes the identity and the application id becomes the original name.
   * Each call consumes a new element id.
   */
  static SparkOperation createNewSparkOperation(SparkLineageGraph graph,
      SparkPushExtractorContext context) {
    return new SparkOperation(graph.getApplicationIdHash(),
        context.getSequenceGenerator().getNextElementId(), context.getSource().getId(),
        graph.getApplicationId(), context.getExtractorRunId());
  }

  /**
   * The operation is the template and the execution is the instance. Each call takes a fresh
   * relation id from the sequence generator.
   */
  static InstanceOfRelation createIORelBetweenOpAndOpExe(SparkPushExtractorContext context,
      SparkOperation operation, SparkOperationExecution operationExecution) {

    return InstanceOfRelation.builder()
        .id(context.getSequenceGenerator()
            .getNextRelationId())
        .templateId(operation.getId())
        .templateType(EntityType.OPERATION)
        .instanceId(operationExecution.getId())
        .instanceType(EntityType.OPERATION_EXECUTION)
        .sourceType(SourceType.SPARK)
        .extractorRunId(context.getExtractorRunId())
        .build();
  }

  /**
   * A found entity is cast to SparkOperation, so an entity of another type under the same hash
   * would throw ClassCastException.
   */
  static Pair<Boolean, SparkOperation> createOrFindSparkOperation(SparkLineageGraph graph,
      PushExtractorDao dao, SparkPushExtractorContext context) {
    SparkOperation sparkOperation;
    Optional<Entity> operation = dao.findById(graph.getApplicationIdHash());
    if (operation.isPresent()) {
      return new Pair<>(true, (SparkOperation) operation.get());
    } else {
      sparkOperation = createNewSparkOperation(graph, context);
      return new Pair<>(false, sparkOperation);
    }
  }

  static public int WAIT_MULTIPLE = 2;

  /**
   * For HDFS the participant's resource is passed as the url, and for HIVE its metastore location;
   * any other type passes a null url. The context resolves the id together with the cluster id and
   * may throw if the source has not been extracted yet.
   */
  static long getSourceId(SourceType sourceType,
      SparkParticipant sparkParticipant,
      SparkPushExtractorContext context)
      throws SparkSourceNotYetExtractedException {
    String url =
        sourceType.equals(SourceType.HDFS) ? sparkParticipant.getResource()
            : sourceType.equals(SourceType.HIVE) ? sparkParticipant.getHiveMetastoreLocation()
                : null;

    return context.getSourceId(sourceType, url, context.getClusterId());
  }

  /**
   * The execution takes its start time and user from the graph, and its original name comes from
   * the context.
   */
  static SparkOperationExecution createNewSparkOperationExecution(SparkLineageGraph graph,
      SparkPushExtractorContext context) {
    return new SparkOperationExecution(graph.getApplicationExecutionIdHash(),
        context.getSequenceGenerator().getNextElementId(), context.getSource().getId(), context
        .getOriginalName(graph),
        graph.getStartTimestamp(), graph.getUser(), context.getExtractorRunId());
  }

  /**
   * Unlike the operation lookup, this one goes through dao.getEm(). A found entity is cast to
   * SparkOperationExecution.
   */
  static Pair<Boolean, SparkOperationExecution> createOrFindSparkOperationExecution(
      SparkLineageGraph graph, PushExtractorDao dao, SparkPushExtractorContext context) {
    SparkOperationExecution sparkOperationExecution;
    Optional<Entity> operation = dao.getEm()
        .findById(graph.getApplicationExecutionIdHash());
    if (operation.isPresent()) {
      return new Pair<>(true, (SparkOperationExecution) operation.get());
    } else {
      sparkOperationExecution = createNewSparkOperationExecution(graph, context);
      return new Pair<>(false, sparkOperationExecution);
    }
  }
}
