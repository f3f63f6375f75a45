/*
 * Searchable entity for one run of a Spark application. It adds no fields of its own: the full
 * constructor passes the start time and principal to the base class and then sets the extractor
 * run id and original name.
 */
package com.wellerix.nav.pushextractor.spark.model;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.SourceType;

import org.joda.time.Instant;

/**
 * An independent run of the spark application.
 */
@Searchable(type = "spark_operation_execution", logicalName = "SparkOperationExecution",
    sourceTypes = SourceType.SPARK,
    entityTypes = EntityType.OPERATION_EXECUTION,
    displayName = "Spark Operation Execution",
    description = "Represents an independent run of the Spark Application")
public class SparkOperationExecution extends OperationExecution {

  public SparkOperationExecution() {
    super();
  }

  /**
   * The started instant and principal are handled by the OperationExecution constructor; the
   * remaining two values are set here.
   */
  public SparkOperationExecution(String identity, Long id, Long sourceId, String originalName,
      Instant started, String principal, String extractorRunId) {
    super(identity, id, sourceId, started, principal);
    setExtractorRunId(extractorRunId);
    setOriginalName(originalName);
  }

}
